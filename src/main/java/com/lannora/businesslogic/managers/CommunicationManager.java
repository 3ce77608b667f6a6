/*
 * Collects location logs into a shared queue and sends them in bundles from a repeating background
 * routine. The routine registers the shared manager as a location listener in startup and removes
 * it in shutdown, so LocationReturned only fills the queue while the routine is running. On each
 * run, the routine passes any queued logs to one LogDataCom request and then empties the queue
 * while holding the queue's lock. startUpdating and stopUpdating add the routine to the service or
 * remove it, and the updateRoutine check stops it being added twice.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannora.baseobjects.Log;
import com.lannora.baseobjects.LogDataCom;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.XMLObject;

import java.util.Collection;
import java.util.Vector;

public class CommunicationManager implements LocationManager.LocationListener {

	 
	// static shared instance
    private static CommunicationManager _instance = null;
    /**
     * Lazily creates the instance on the first call and returns that same instance on every later
     * call.
     */
    public static CommunicationManager getSharedObject() {
        if (_instance == null) {
            _instance = new CommunicationManager();
        }
        return _instance;
    }
	
    /**
     * Returns true only when a connectivity service exists and reports an active network that is
     * connected.
     */
    public static boolean isOnline(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
	}
    
    /**
     * Checks the Wi-Fi network specifically, and returns false when no connectivity service is
     * available.
     */
    public static boolean isWifiConnected(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean conn = false;
	    if (cm != null) {
	        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        conn = mWifi.isConnected();
	    }
	    return conn;
	}
    
	/**
	 * Non-null exactly while a routine has been handed to the service, which lets start and stop
	 * act only once each.
	 */
	private CommunicationRoutine updateRoutine;

	/*
	 * Communication Queue
	 */
	
	public CommunicationManager() {}
	
	// communication queue for logs
	public final Collection<XMLObject> logs = new Vector<XMLObject>();

	public void startUpdating() {
		if (updateRoutine == null) {
			// start the permanent communication routine
			updateRoutine = new CommunicationRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}
	
	public void stopUpdating() {
		if (updateRoutine != null) {
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	
	@Override
	public void LocationReturned(Log log) {
		// Vector synchronizes each add on the queue itself, the same lock that run holds while it
		// drains the queue.
		logs.add(log);
	}
	
	private static class CommunicationRoutine extends LannoraRoutine implements Runnable {
		
		private CommunicationManager communicationManager;
		
		public CommunicationRoutine() {
			communicationManager = CommunicationManager.getSharedObject();
		}
		
		@Override
		public void run() {
			super.run();
			// send queued logs as one bundle
			if (communicationManager.logs.size() > 0) {
				System.out.println("SENDING LOGS");
				LogDataCom request = new LogDataCom();
				// Storing and clearing under the queue's lock keeps a log that arrives between the
				// two calls from being cleared without being sent.
				synchronized (communicationManager.logs) {
					request.storeLogBundle(communicationManager.logs);
					communicationManager.logs.clear();
				}
			}
		}
		
		@Override
		public void startup() {
			super.startup();
			// Uses the context inherited from the routine base class to reach the location
			// manager, so location results start feeding the queue.
			LocationManager.getSharedObject(context).listeners.add(communicationManager);
		}
		
		@Override
		public void shutdown() {
			super.shutdown();
			LocationManager.getSharedObject(context).listeners.remove(communicationManager);
		}
		
	}
	
}
