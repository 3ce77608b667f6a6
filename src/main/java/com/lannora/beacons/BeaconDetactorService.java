/*
 * Short-lived Android service that turns a detected iBeacon into a store check-in. onCreate binds
 * the beacon manager, sets up the Restlet HTTP client and JSON converter, ensures the local
 * database file exists and schedules the service to stop itself after 10 seconds. Once the beacon
 * service connects, ranging results are matched against stored users and stores, and a match calls
 * CheckIn. Its background task posts the check-in, refreshes store, voucher and user data, and
 * fills shared fields. onPostExecute reads those fields on the main thread to choose between a
 * voucher notification and saving the store id in preferences.
 */
package com.lannora.beacons;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lannora.fanly.MainActivity;
import com.lannora.fanly.MyReceiver;
import com.lannora.fanly.R;
import com.lannora.generatedobjects.CheckIn;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.helpers.RestHelper;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;

public class BeaconDetactorService  extends Service implements IBeaconConsumer, RangeNotifier{

	
    /**
     * Obtained at field initialisation with this service as context; bound in onCreate and unbound
     * in onDestroy, and the callbacks set in onIBeaconServiceConnect depend on that binding.
     */
    private IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);
   /**
    * Set by the ranging callback from the saved Username preference; onPostExecute reads this
    * field, not the user fetched inside the background task, for the notification's first name.
    */
   User user;
    /**
     * Cleared after each check-in, so an empty ranging pass, where the loop does not run, cannot
     * check in again with the old store.
     */
    Store store;
    	LocalizableString local = new LocalizableString();
    	
    /**
     * The new voucher found by the last check-in; its Id goes into the voucher notification.
     */
    UserVoucher curUserVoucher;
    /**
     * Points from a check-in as text, also written to preferences under "userpoints".
     */
    String curUserPoints;
    boolean isHurray = false;// first checkin with a new voucher
    /**
     * Set true by either voucher branch in CheckIn; onPostExecute acts only when it is true.
     */
    boolean showCheck = false;
    /**
     * Alarm PendingIntent for the reminder broadcast; with request code 0 and the same intent,
     * each new alarm replaces the previous one.
     */
    PendingIntent reminderIntent;
	/**
	 * The ranging callback assigns this before it calls CheckIn, whose background task and
	 * onPostExecute write through it.
	 */
	SharedPreferences preferences;
	
	
 
 
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it runs only when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		      // START_STICKY asks the system to recreate the service if it is killed while
		      // started.
		      return Service.START_STICKY;
	}

	@Override
	    public void onCreate() {
	        super.onCreate();
			// Binding leads to onIBeaconServiceConnect once the beacon service is ready, which is
			// where ranging starts.
			iBeaconManager.bind(this);

			// Clearing first leaves the HTTP client helper added next as the only registered
			// client, and Jackson is added for JSON conversion of the REST objects.
			Engine.getInstance().getRegisteredClients().clear();
			Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(new Client(Protocol.HTTP)));
			Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
			// Copies the bundled database before any lookup in the ranging callback can open it.
			copyBundledDatabase(this);
		SQLiteDatabase.loadLibs(this);
		
		// stop the service after 10 seconds
		final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                    stopSelf();
            }
        };

        // 10000 ms: the service stops itself 10 seconds after creation whether or not a beacon was
        // found, and onDestroy then unbinds the manager.
        handler.postDelayed(runnable, 10000);
	    }



	@Override
	
	    public void onDestroy() {
		// Unbinding before super.onDestroy releases the beacon service connection held since
		// onCreate.
		iBeaconManager.unBind(this);
	    	 super.onDestroy();
	    }


	@Override
	public void onIBeaconServiceConnect() {
		
	       
		    // This anonymous notifier, not the service's own didRangeBeaconsInRegion, receives the
		    // ranging results.
		    iBeaconManager.setRangeNotifier(new RangeNotifier() {
		        @Override
		        public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                   		// The first beacon of a store ends the search.
                   		ArrayList<IBeacon> beaconsArray =new ArrayList<>();
                   		// Copied into a list so the beacons can be read by index.
                   		beaconsArray.addAll(iBeacons);
                   		preferences=getSharedPreferences("Fanly",MODE_PRIVATE);
		        	for(int i=0;i<beaconsArray.size();i++){
		        		String beaconUUID=beaconsArray.get(i).getProximityUuid();
		        		int beaconMajor=beaconsArray.get(i).getMajor();
		        		int beaconMinor=beaconsArray.get(i).getMinor();
		        			
		        			try {
								// Looks up the user whose EmailAddress equals the saved Username,
								// and the store whose upper-cased UUID, major and minor match this
								// beacon.
								user=new User().getObjectFromDb(BeaconDetactorService.this,"EmailAddress=?",new String[] {preferences.getString("Username","")});
								store=new Store().getObjectFromDb(BeaconDetactorService.this, "StoreUUID=? AND Major=? AND Minor=?", new String[] {beaconUUID.toUpperCase(), String.valueOf(beaconMajor), String.valueOf(beaconMinor)});
								
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InstantiationException e) {
								e.printStackTrace();
							}
		        			// Stops at the first beacon that maps to a store; the user from the
		        			// same pass is used with it.
		        			if(store!=null) break;
		        	}
		        		// A check-in needs both a known user and a matched store; a lookup that
		        		// throws leaves that field at its earlier value.
		        		if(user!=null && store!=null){
		        		CheckIn(user.Id, store.Id);
		        		
		        		store=null;
		        		
		        		}
		    }
		    });
		    iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
		      @Override
		      public void didEnterRegion(Region region) {
		      }

		      @Override
		      public void didExitRegion(Region region) {
		      }

		      @Override
		      public void didDetermineStateForRegion(int state, Region region) {
		    	  // Only logs the state; entering or leaving a region does nothing.
		    	  Log.e("BeaconDetactorService","didDetermineStateForRegion:"+state);
		      }
			

			

		    });

		    try {
		        // The region has null identifiers, which the library treats as matching any
		        // beacon, so monitoring and ranging cover every beacon it reports.
		        iBeaconManager.startMonitoringBeaconsInRegion(new Region("myMonitoringUniqueId", null, null, null));
		        iBeaconManager.startRangingBeaconsInRegion(new Region("myMonitoringUniqueId", null, null, null));
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    }
		
	}

	 /**
	  * Builds an auto-cancelling notification that opens MainActivity with the given action and
	  * the voucher id in the extra "ids".
	  */
	 private static void generateNotification(Context context, String message, String action, int voucherId) {
	        Intent notificationIntent = new Intent(context, MainActivity.class);
	        // bring an existing MainActivity to the front instead of stacking a new one
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        notificationIntent.setAction(action);
	        notificationIntent.putExtra("ids", voucherId);
	        
	        // The one pending intent of request code 0 takes this notification's extras.
	        PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        NotificationManager notificationManager = (NotificationManager) context
	                .getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new NotificationCompat.Builder(context)
	                .setWhen(System.currentTimeMillis())
	                .setSmallIcon(com.lannora.R.drawable.ic_launcher)
	                .setTicker(message)
	                .setContentTitle(  context.getString(com.lannora.R.string.app_name))
	                .setContentText(message).setContentIntent(intent)
	                .setAutoCancel(true)
	                .build();
	        
	        // Notification id 0: each new notification replaces the one still shown.
	        notificationManager.notify(0, notification);
	    }


	/**
	 * Posts a check-in for the user and store in the background, then updates local data and
	 * preferences from the server's reply; results reach onPostExecute through the service's
	 * fields.
	 */
	public void CheckIn(final int userid,final int storeid){
		final CheckIn check=new CheckIn();
		check.User_Id=userid;
		check.Store_Id=storeid;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground( Void... params ) {
				RestHelper rest=new RestHelper(BeaconDetactorService.this);
				CheckIn checkedin = null;

				try {
                    Log.e("got in the checkinnn","Checked IN without crash******"+ storeid + "**"+ userid);
                       // Posts with an empty path suffix; the returned object's SecondCheckin,
                       // NoNotify and Points steer everything below.
                       checkedin = rest.post( CheckIn.class, check, "");
                    
						Log.e("checkin ", "checkinresult="+checkedin.SecondCheckin+"!!!!!***************");
					
					
				} catch (Exception e) {
					// Marks the failure for onPostExecute, which then shows nothing and resets the
					// flag for the next check-in.
					checkinFailed = true;
					
					Log.e("checkin ", "got in the exception beacon detector!!!!!***************");
					try
					{
						// Reads the error body, when there is one, as JSON, and only logs whether
						// its ExceptionMessage contains "Excited"; nothing else changes.
						if ( rest.client.getResponseEntity() != null )
						{
							JSONObject jsonObj=null;
							String respEnt = rest.client.getResponseEntity().getText();
							jsonObj=new JSONObject(respEnt);
							String message=jsonObj.getString("ExceptionMessage");
							if ( message.contains("Excited") )
							{
								Log.e("checkin ", "Too EXCITED for fanly man!!!!!***************");

							}
						}
					}
					catch ( IOException ioException)
					{
						ioException.printStackTrace();
					}
					catch ( JSONException jsonException)
					{
						jsonException.printStackTrace();
					}


				}
				if ( checkedin != null ) {
					// A repeat check-in schedules a broadcast to MyReceiver unless the server says
					// not to notify.
					if ( checkedin.SecondCheckin == true && checkedin.NoNotify == false ) {
						Intent myIntent = new Intent( getApplicationContext(), MyReceiver.class );
						reminderIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, myIntent, 0 );
						// 300000 ms is five minutes on the elapsed-realtime clock, which keeps
						// counting during sleep; the WAKEUP type wakes the device to deliver the
						// broadcast.
						long futureInMillis = SystemClock.elapsedRealtime() + 300000;
						AlarmManager alarmManager = (AlarmManager) getSystemService( ALARM_SERVICE );
						alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, reminderIntent );
					}


				// Refreshes the user-store rows for this store and saves each one locally; a null
				// reply skips the saving.
				UserStore[] userstore=rest.get(UserStore[].class,"?StoreId="+check.Store_Id);
				
				if(userstore!=null){
					for(int i=0;i<userstore.length;i++){
						userstore[i].Save(BeaconDetactorService.this);
					}
				}

					UserVoucher[] uservouchers=rest.get(UserVoucher[].class);
					if(uservouchers!=null){
						UserVoucher newvoucher=null;
						// When several vouchers are new, the loop keeps the last one.
						for(UserVoucher userVoucher:uservouchers){
						if(userVoucher.IsNew==true){
							newvoucher=userVoucher;
						}
						}

						if ( newvoucher != null ) {
							final UserVoucher curNewVoucher = newvoucher;

							// Clears the server's IsNew flag on a separate thread-pool task, so
							// this task goes on without waiting for that request; the local copy
							// is cleared right after.
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground( Void... params ) {
									UserVoucher patchvoucher = new UserVoucher();
									patchvoucher.IsNew = false;
									rest.patch( UserVoucher.class, patchvoucher, "?ID=" + curNewVoucher.Id );
									return null;
								}
							}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

							newvoucher.IsNew = false;
							curUserVoucher = newvoucher;

							// Only a first check-in leads to the voucher notification: the id goes
							// to preferences and isHurray is set.
							if ( checkedin.SecondCheckin == false ) {
								preferences.edit().putInt( "VoucherId", newvoucher.Id ).commit();
								isHurray = true;
								showCheck = true;
							}
						}
						// Runs for a repeat check-in or when no new voucher came back. Example: a
						// repeat check-in with a new voucher passes through both blocks, so
						// isHurray ends false and the store-id path replaces the voucher
						// notification.
						if ( checkedin.SecondCheckin == true || newvoucher == null ) {

							UserStore userStore = null;
							try {
								userStore = new UserStore().getObjectFromDb( MainActivity.getAppContext(), "Store_Id=" + storeid, null );
							} catch ( IllegalAccessException e ) {
								e.printStackTrace();
							} catch ( InstantiationException e ) {
								e.printStackTrace();
							}


							isHurray = false;
							showCheck = true;
							// Points are stored as text, e.g. Points 120 becomes "120" under
							// "userpoints".
							curUserPoints = "" + checkedin.Points;
							preferences.edit().putString( "userpoints", curUserPoints ).commit();
						}
					}
				}
				
					// The refreshed user is saved even when the check-in failed, when it could be fetched.
					User user=rest.get(User.class);
					if (user != null) user.Save(MainActivity.getAppContext());

				return null;
			}

			@Override
			protected void onPostExecute( Void result ) {

				// Runs on the main thread after doInBackground, reading the fields it set.
				if ( !checkinFailed ) {
					if ( showCheck ) {
						if ( isHurray ) {
							if ( user != null ) {
								// The localized text marks the name's place with X; turning every
								// X into %s lets String.format insert the user's first name.
								String notifyMessage = local.LocalizedString( "CheckinNotify" ).replace( "X", "%s" );
								notifyMessage = String.format( notifyMessage, user.FirstName );
								// Uses the service's user field from the ranging callback and the
								// voucher kept in curUserVoucher.
								generateNotification( BeaconDetactorService.this, notifyMessage, MainActivity.ACTION_CHECKIN_VOUCHER, curUserVoucher.Id );
							}
						} else {
							// Without a new voucher to announce, the store of this check-in is
							// remembered in preferences instead.
							preferences.edit().putInt( "StoreId", check.Store_Id ).commit();
						}
					}
				} else {
					// Resets the failure so the next check-in's result is judged on its own.
					checkinFailed = false;
				}




			}
		}.execute();

	}

	/**
	 * Written by the background task, then read and reset in onPostExecute.
	 */
	private boolean checkinFailed = false;
	/**
	 * Left empty; ranging results go to the notifier set in onIBeaconServiceConnect.
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
		
	}


	/**
	 * Puts the bundled database in place, where DatabaseManager opens it, when it is missing.
	 */
	public static void copyBundledDatabase(Context context) {
		// Prefers the app's external files directory and falls back to internal storage when
		// getExternalFilesDir returns null because external storage is unavailable.
		File dbDir = context.getExternalFilesDir(null);
		if(dbDir == null)
			dbDir = context.getFilesDir();
		File db = new File(dbDir, "LannoraDataBase.db");
		// Copies only when the file is absent, so an existing database is not overwritten.
		if(!db.exists())
			try {
				db.createNewFile();

				
				InputStream myInput = context.getResources().openRawResource(R.raw.lannora);
				OutputStream myOutput = new FileOutputStream(db);

				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of stream, ending the copy; each pass writes only the
				// bytes actually read into the 1024-byte buffer.
				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}
				//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
