package com.lannora.businesslogic.base;

import android.content.Context;

/**
 * A background job of the LannoraService. The service gives it its context and calls startup when
 * it is added, run whenever updateTime has come, and shutdown when it is removed. Each run
 * schedules the next one tickRate seconds ahead, stretched while polls come back empty.
 */
public abstract class LannoraRoutine implements Runnable {
	public Context context;
	public volatile long updateTime;
	protected int tickRate;
	protected int noObjectCount;

	public void startup() {
		if (tickRate <= 0)
			tickRate = 5;
		updateTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		updateTime = System.currentTimeMillis() + tickRate * 1000L * (1 + Math.min(noObjectCount, 5));
	}

	public void shutdown() {
	}

	public void wakeUp() {
		noObjectCount = 0;
		updateTime = System.currentTimeMillis();
	}
}
