/*
 * Runs once per start: it builds a voucher notification that reopens MainActivity with NotifyType
 * set to NewRandomVoucher, plus the VoucherId when the starting intent carried one. It posts the
 * notification and then stops itself. MyReceiver starts it and passes on the alarm's VoucherId.
 */
package com.lannora.fanly;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MyAlarmService extends Service {

	private NotificationManager mManager;

	/**
	 * No binding is offered; the service is only ever started.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		System.out.println("On Create Alarm Service");
	}

	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        System.out.println("On Start AlarmService");

	      mManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	     Intent notificationIntent = new Intent(this.getApplicationContext(),MainActivity.class);
	     Notification notification = new Notification(R.drawable.ic_launcher,"You got a new voucher!" ,System.currentTimeMillis());
	     // CLEAR_TOP together with SINGLE_TOP lets an existing MainActivity receive the intent
	     // instead of a new copy being stacked.
	     notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     notificationIntent.putExtra("NotifyType", "NewRandomVoucher");
	     
	     Bundle intent_extras = intent.getExtras();
	     if(intent_extras != null && intent_extras.containsKey("VoucherId")){
	    	 notificationIntent.putExtra("VoucherId", intent_extras.getInt("VoucherId"));
	     }
	     
	     // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
	     // extras, so a tap opens the voucher id of the latest notification.
	     PendingIntent pendingNotificationIntent = PendingIntent.getActivity( this.getApplicationContext(),0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	     notification.flags |= Notification.FLAG_AUTO_CANCEL;
	     notification = new Notification.Builder(this.getApplicationContext()).setSmallIcon(R.drawable.ic_launcher).setTicker("You got a new voucher!").setContentTitle("Fanly").setContentText("You got a new voucher!").setContentIntent(pendingNotificationIntent).setAutoCancel(true).build();
	     // Because the id is fixed at 0, each new voucher notification replaces the previous one.
	     mManager.notify(0, notification);

		
		System.out.println("Notification has been send! Stop the service!");

		// Stop the service ---- We don't need it anymore
		stopSelf();

	}

	public void onDestroy() {
		System.out.println("Destroy Service!");
		super.onDestroy();
	}

}
