/*
 * Turns an alarm broadcast into a start of MyAlarmService, copying an int VoucherId extra across
 * when one is present.
 */
package com.lannora.fanly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("Entered On Reveive of Alarm!");
		Intent serviceIntent = new Intent(context, MyAlarmService.class);
		
		Bundle intent_extras = intent.getExtras();
		// Without extras, or without that key, the service starts with no VoucherId.
		if(intent_extras != null && intent_extras.containsKey("VoucherId")){
			serviceIntent.putExtra("VoucherId", intent_extras.getInt("VoucherId"));
		}
		context.startService(serviceIntent);

	}
}
