/*
 * Singleton that follows the device's GPS position and compass heading and passes both to
 * registered listeners. startUpdating registers with ServerManager, asks the server to create a
 * TrackLog, and adds a LocationRoutine to LannoraService. That routine's startup fetches this
 * shared instance and requests GPS updates using the current minimum interval and distance. Fixes
 * are dropped until RequestReturned stores the new track log id. After that, each fix farther than
 * the configured distance from the last accepted one, and at least a second later, becomes a Log
 * sent to listeners. Separately, startSensor feeds orientation readings to onSensorChanged, which
 * reports heading changes of more than 5 degrees.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import com.lannora.baseobjects.Log;
import com.lannora.baseobjects.TrackLog;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.osmdroid.util.LocationUtils;

public class LocationManager implements SensorEventListener, ServerListener {

	/**
	 * Created by the first getSharedObject call; later calls return it whatever context they pass.
	 */
	private static LocationManager _instance;
	public final HashSet<LocationListener> listeners = new HashSet<LocationListener>();
	public final HashSet<CustomSensorListener> sensorlisteners = new HashSet<CustomSensorListener>();
	
	private LocationRoutine updateRoutine;
	/**
	 * Long.MIN_VALUE means no track log id has arrived yet; onLocationChanged ignores every fix
	 * while it holds.
	 */
	private long trackLogId = Long.MIN_VALUE;
	/**
	 * Metres, passed as the minimum distance to requestLocationUpdates.
	 */
	private int minimumDistance = 15;
	/**
	 * Milliseconds (60000, one minute), passed as the minimum time to requestLocationUpdates.
	 */
	private int minimumInterval = 1000 * 60;
	public Location lastLocation;
	/**
	 * Seconds since the epoch of the last accepted fix; 0 until one is accepted.
	 */
	public long lastTime;
	Context context;
	private SensorManager sensorManager;
	/**
	 * Whole degrees last reported to sensor listeners.
	 */
	int heading;
	
	public interface LocationListener {
		void LocationReturned(Log logEntry);
	}

	private LocationManager(Context aContext) {
		this.context = aContext;
		sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
		
		android.location.LocationManager locMan = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		
		// Seeds lastLocation so that the first real fix has a point to measure its distance from.
		lastLocation = LocationUtils.getLastKnownLocation(locMan);
		if (lastLocation == null) {
			// Fall back to a fixed position when no last known location is available
			lastLocation = new Location("");
			lastLocation.setLatitude(53.212925);
			lastLocation.setLongitude(5.809479);
		}
		System.out.println("LAST LOCATION : " + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
	}

	public static LocationManager getSharedObject(Context context) {
		if (_instance == null)
			_instance = new LocationManager(context);
		return _instance;
	}

	/**
	 * Does nothing while a routine exists, so repeated calls create no second track log. The
	 * manager joins ServerManager's listeners before the request is issued, so the reply can reach
	 * RequestReturned.
	 */
	public void startUpdating() {
		if (updateRoutine == null) {
			ServerManager.getSharedObject().listeners.add(this);
			TrackLog log = new TrackLog();
			
			if (SessionManager.getSharedObject().user != null) {
				log.UserId = SessionManager.getSharedObject().user.Id;
			}
			
			log.LogTypeId = SettingsManager.getSharedObject().TrackLogTypeId;
			log.LogTag = SettingsManager.getSharedObject().TrackLogTag;
			log.Description = SettingsManager.getSharedObject().TrackLogDescription;
			log.UnitTypeId = SettingsManager.getSharedObject().UnitTypeId;
			log.CreatedBy = "LannoraLocationManager";
			
			ArrayList<TrackLog> logList = new ArrayList<TrackLog>();
			logList.add(log);
			log.createTrackLogs(logList);

			updateRoutine = new LocationRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}

	public void stopUpdating() {
		if (updateRoutine != null) {
			// Locks the same routine object as setAccuracy, so a GPS restart there cannot
			// interleave with removal here.
			synchronized (updateRoutine) {
				LannoraService.removeRoutine(updateRoutine);
				updateRoutine = null;
			}
		}
	}
	
	public void startSensor(){
		Sensor s = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION);
		if (s != null){
			sensorManager.registerListener(this,s,SensorManager.SENSOR_DELAY_UI);
		}

	}
	
	public void stopSensor(){
		sensorManager.unregisterListener(this);
	}

	/**
	 * Stored values alone only take effect on the next startGPSUpdates; a running routine is
	 * re-registered at once so the new limits apply now.
	 */
	public void setAccuracy(int aMinimumDistance, int aMinimumInterval) {
		this.minimumDistance = aMinimumDistance;
		this.minimumInterval = aMinimumInterval;

		if (this.updateRoutine != null) {
			synchronized (updateRoutine) {
				updateRoutine.stopGPSUpdates();
				updateRoutine.startGPSUpdates();
			}
		}
	}

	public float getMinimumDistance() {
		return minimumDistance;
	}

	public long getTrackLogId() {
		return trackLogId;
	}

	public long getMinimumInterval() {
		return minimumInterval;
	}

	public void notifyListeners() {
		// Activity listeners get the callback posted to their UI thread; others are called on the
		// thread that delivered the sensor event.
		for (final CustomSensorListener listener : sensorlisteners) {
			if (listener instanceof Activity) {
				((Activity) listener).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.SensorReturned(heading);
					}
				});
			} else {
				listener.SensorReturned(heading);
			}
		}
	}

	/**
	 * Takes the Id of the first returned TrackLog as the active log, which lets onLocationChanged
	 * start accepting fixes. It then unregisters, since only this reply is needed. An empty result
	 * leaves the sentinel in place.
	 */
	public void RequestReturned(ServerRequest request) {
		if (request.objectName == "TrackLog") {
			if (request.methodName == "createTrackLogs") {

				ArrayList<TrackLog> arrayObjects = (ArrayList<TrackLog>) request.result;
				if (arrayObjects.size() > 0) {
					trackLogId = arrayObjects.get(0).Id;
				}
				ServerManager.getSharedObject().listeners.remove(this);
			}
		}
	}

	/**
	 * Without a track log no fix would ever be accepted, so the routine is stopped.
	 */
	public void RequestFailed(ServerRequest request) {
		if (request.objectName == "TrackLog") {
			if (request.methodName == "createTrackLogs") {
				stopUpdating();
				ServerManager.getSharedObject().listeners.remove(this);
			}
		}
	}

	public void RequestLoading() {
		// Do Nothing
	}

	
	private static class LocationRoutine extends LannoraRoutine implements
			android.location.LocationListener {

		private android.location.LocationManager deviceManager;
		private LocationManager locationManager;

		/**
		 * Example: with MinimumDistanceBeforeSendingLog 10 and a last accepted time of 1000 s, a
		 * fix 12 m away at 1000 s fails 1001 <= 1000 and is dropped; at 1001 s it is sent.
		 */
		public void onLocationChanged(Location location) {

			if (locationManager.trackLogId == Long.MIN_VALUE)
				return;

			final Log logEntry = new Log();

			if (locationManager.lastLocation != null)
				logEntry.DistancePreviousLog = location
						.distanceTo(locationManager.lastLocation);

			// Whole seconds, to compare with lastTime.
			long time = Calendar.getInstance().getTimeInMillis() / 1000;

			if (logEntry.DistancePreviousLog > SettingsManager
					.getSharedObject().MinimumDistanceBeforeSendingLog
					&& (locationManager.lastTime + 1) <= time) {

				logEntry.TrackLogId = locationManager.trackLogId;
				logEntry.Lat = location.getLatitude();
				logEntry.Lon = location.getLongitude();

				logEntry.HorizontalAccuracy = location.getAccuracy();
				logEntry.Speed = location.getSpeed();

				// Only accepted fixes move lastLocation, so distance is measured from the last
				// sent point, not the last raw fix.
				locationManager.lastLocation = location;
				locationManager.lastTime = time;

				// Runs on the thread that delivers location callbacks, hence the UI-thread posting
				// for Activities.
				for (final LocationListener listener : locationManager.listeners) {
					if (listener instanceof Activity) {
						((Activity) listener).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.LocationReturned(logEntry);
							}
						});
					} else
						listener.LocationReturned(logEntry);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			System.out.println("GPS PROVIDER TURNED OFF");
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void startup() {
			super.startup();

			// context comes from LannoraRoutine. Without it the routine stays idle and never
			// requests updates.
			if (context == null)
				return;

			// The routine reads the limits and track log id through this shared instance.
			this.locationManager = LocationManager.getSharedObject(context);

			this.deviceManager = (android.location.LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			startGPSUpdates();
		}

		@Override
		public void shutdown() {
			super.shutdown();

			stopGPSUpdates();
		}

		/**
		 * Only the GPS provider is used, and only if it is enabled at call time. onProviderEnabled
		 * is empty, so turning GPS on later needs another call, for example through setAccuracy.
		 */
		public void startGPSUpdates() {

			if (deviceManager == null) {
				return;
			}
			boolean gpsIsEnabled = this.deviceManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

			if (gpsIsEnabled) {
				deviceManager.requestLocationUpdates(
						android.location.LocationManager.GPS_PROVIDER,
						this.locationManager.getMinimumInterval(),
						this.locationManager.getMinimumDistance(), this);
			}
		}

		public void stopGPSUpdates() {

			// deviceManager is null when startup returned early for lack of a context.
			if (deviceManager != null)
				deviceManager.removeUpdates(this);
		}

	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Do nothing
	}

	/**
	 * For TYPE_ORIENTATION, values[0] is the azimuth in degrees. Example: with heading 90, a
	 * reading of 94.9 is ignored; 95.5 passes 90.5 > 90, so heading becomes 95 and listeners are
	 * told.
	 */
	public void onSensorChanged(SensorEvent event) {
		float head= event.values[0];
		if(head-5>heading || head+5<heading){
			heading = (int)head;
			notifyListeners();
		}
	}
	
	public interface CustomSensorListener {
		void SensorReturned(int heading);
	}


}
