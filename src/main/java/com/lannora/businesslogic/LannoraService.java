package com.lannora.businesslogic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lannora.businesslogic.base.LannoraRoutine;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the routines in the background. A routine added while the service is not running waits
 * for it; the service gives each routine its context and calls startup, then runs every routine
 * whose updateTime has come, and calls shutdown when a routine is removed or the service stops.
 */
public class LannoraService extends Service {
	private static final List<LannoraRoutine> routines = new CopyOnWriteArrayList<LannoraRoutine>();
	private static LannoraService running;
	private Timer timer;

	public static synchronized void addRoutine(LannoraRoutine routine) {
		routines.add(routine);
		if (running != null)
			start(routine, running);
	}

	public static synchronized void removeRoutine(LannoraRoutine routine) {
		if (routines.remove(routine) && routine.context != null)
			routine.shutdown();
	}

	private static void start(LannoraRoutine routine, Context context) {
		routine.context = context;
		routine.startup();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (LannoraService.class) {
			running = this;
			for (LannoraRoutine routine : routines)
				start(routine, this);
		}
		timer = new Timer("LannoraService", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (LannoraRoutine routine : routines) {
					try {
						if (routine.context != null && System.currentTimeMillis() >= routine.updateTime)
							routine.run();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, 250);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		synchronized (LannoraService.class) {
			running = null;
			for (LannoraRoutine routine : routines) {
				routine.shutdown();
				routine.context = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
