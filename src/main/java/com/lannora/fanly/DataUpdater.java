/*
 * Refreshes the app's local data from a REST service. doUpdate first commits login and base-URL
 * settings to the "Restlet" preferences and fills in a default updatedsince query for every
 * missing timestamp in the "Fanly" preferences. It then starts up to seven AsyncTasks on the
 * thread pool executor; each fetches one kind of object through its own RestHelper using its
 * stored query, saves what it gets, and stores the start time of this run as its next query. The
 * tasks run concurrently with no order between them, and several announce completion through
 * sendMessage's local broadcasts.
 */
package com.lannora.fanly;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.ShopCategory;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.generatedobjects.Voucher;
import com.lannora.generatedobjects.VoucherStatus;
import com.lannora.helpers.Helper;
import com.lannora.helpers.RestHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUpdater {
	/**
	 * Static, so it is shared by every DataUpdater; only the user-voucher task flips it, so
	 * successive runs alternate between counting and not counting new vouchers.
	 */
	private static boolean insideUpdate = false;
	/**
	 * Only prints a notice when the network is down; it returns nothing, so it cannot stop a
	 * caller from going on.
	 */
	private void checkInternetConnection(){
		if(!Helper.isNetworkAvailable(MainActivity.getAppContext())){
			System.out.println("No internetconnection available!!");	
		}
	}
	/**
	 * The broadcast stays inside this app through LocalBroadcastManager; the "message" extra is
	 * fixed text, so receivers can only tell events apart by the action string.
	 */
	private void sendMessage(String intentString) {
	    Log.d("sender", "Broadcasting message");
	    Intent intent = new Intent(intentString);
	    intent.putExtra("message", "This is my message!");
	    LocalBroadcastManager.getInstance(MainActivity.getAppContext()).sendBroadcast(intent);
	  }
	
    /**
     * executeOnExecutor, used for every task below, needs a newer API level than the app's
     * minimum, which is why the lint check is suppressed.
     */
    @SuppressLint("NewApi")
	public void doUpdate(final FragmentActivity fragActivity){
    	// Without a network nothing is fetched and neither preference file is touched.
    	if(!Helper.isNetworkAvailable(MainActivity.getAppContext())){
			System.out.println("No internetconnection available!!");	
		} else {
	    	SharedPreferences restpreferences = MainActivity.getAppContext().getSharedPreferences("Restlet", Context.MODE_PRIVATE);
	    	// Throws ClassCastException unless the caller passes a MainActivity.
	    	final MainActivity activity = (MainActivity)fragActivity;
	        final SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = restpreferences.edit();
		        // An empty stored password selects the fixed fallback credentials; otherwise the
		        // saved username and the decrypted saved password are used, because "Fanly" keeps
		        // the password encrypted.
		        if(preferences.getString("Password", "").equals("")){

		        	edit.putString("Username", "YOUR_USERNAME");
		        	edit.putString("Password", "YOUR_PASSWORD");

		        } else {
		        	edit.putString("Username", preferences.getString("Username", ""));

		        	edit.putString("Password", Helper.decryptString(preferences.getString("Password", "")));
		        }
			// The base URL can be overridden through the "fanly.api.url" system property;
			// otherwise the built-in default is used.
			edit.putString("BaseURL", System.getProperty("fanly.api.url", "https://api.vouchers.example/api/"));
			// commit writes synchronously, so these values are in place before any task below is
			// started.
			edit.commit();
			
	        // From here on, edit writes to "Fanly", and the defaults below go through it.
	        edit = preferences.edit();
	        edit.commit();
	        Date dt = new Date();
	        // %20 is the URL-encoded space used in the query string
	    	SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd%20HH:mm");
	    	// Taken once, before any task starts, so every task stores the same stamp; with minute
	    	// precision, a run at 14:07 stores a query ending in "%2014:07", and anything changed
	    	// after that is asked for again next time.
	    	final String updatingTime = dateFormat.format(dt);
	        

        // Stores and vouchers also fall back to the default query while their marker key is empty;
        // the markers are only written at the end of the store and voucher tasks, so a full fetch
        // repeats until those tasks have finished once.
        if(preferences.getString("lastUpdateStore", "").equals("") || preferences.getString("storefanly20livenew", "").equals("")){
        	edit.putString("lastUpdateStore", "?updatedsince=2013-03-16%2016:34");
        }
        if(preferences.getString("lastUpdateVoucher", "").equals("") || preferences.getString("voucherfanly20livenew", "").equals("")){
        	edit.putString("lastUpdateVoucher", "?updatedsince=2013-03-16%2016:34");
        }
        // The remaining kinds get the default only when no timestamp has been stored yet.
        if(preferences.getString("lastUpdateUserVoucher", "").equals("")){ 
        	edit.putString("lastUpdateUserVoucher", "?updatedsince=2013-03-16%2016:34");
        }
        if(preferences.getString("lastUpdateUserStore", "").equals("")){
        	edit.putString("lastUpdateUserStore", "?updatedsince=2013-03-16%2016:34");
        	
        }
        if(preferences.getString("lastUpdateVoucherStatus", "").equals("")){
        	edit.putString("lastUpdateVoucherStatus", "?updatedsince=2013-03-16%2016:34");
        }
        if(preferences.getString("lastUpdateLocalString", "").equals("")){
        	edit.putString("lastUpdateLocalString", "?updatedsince=2013-03-16%2016:34");
        }
        if(preferences.getString("lastUpdateShopCat", "").equals("")){
        	edit.putString("lastUpdateShopCat", "?updatedsince=2013-03-16%2016:34");
        }
        // Must be committed before the tasks read these keys through getString.
        edit.commit();

        
        // The user and user-voucher fetches start only when a password has been saved, not when
        // the fallback credentials are in use.
        if(!preferences.getString("Password", "").equals("")){
	        new AsyncTask<Void,Void,Void>() {
	        	@Override
	        	protected Void doInBackground(Void... params) {
	        		RestHelper Rest = new RestHelper(MainActivity.getAppContext());
	        		// Like the other fetches, a failed or empty one gives null and saves nothing.
	        		User user = Rest.get(User.class);
	        		if(user != null){
	        			user.Save(MainActivity.getAppContext());
	        		}
	        		System.out.println("USERSTORE GETTING");
	        		// The stored query, e.g. "?updatedsince=...", limits the fetch to records
	        		// changed since the last run.
	        		UserStore[] userstores = Rest.get(UserStore[].class, preferences.getString("lastUpdateUserStore",""));
	        		System.out.println("USERSTORE GETTING DONE");
	        		if(userstores != null){
	        			for (UserStore usstore : userstores) {
	        				// Hidden user stores are skipped and not saved.
	        				if(!usstore.IsHidden){
	        					usstore.Save(MainActivity.getAppContext());
	        				}
	        			}
	        		}
	        		// The store task also sends "StoresUpdated", so receivers may get it twice per
	        		// run, in either order.
	        		sendMessage("StoresUpdated");
	        		// Written whether or not userstores was null, so the next run asks only for
	        		// changes after this run's start time.
	        		preferences.edit().putString("lastUpdateUserStore", "?updatedsince=" + updatingTime).commit();
	        			return null;
	        		}
	        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        new AsyncTask<Void,Void,Void>() {
	        	@Override
	        	protected Void doInBackground(Void... params) {
	        	RestHelper Rest = new RestHelper(MainActivity.getAppContext());
	        	System.out.println("USERVOUCHER GETTING");
	        	String updatedSince = preferences.getString("lastUpdateUserVoucher","");
	        	System.out.println("Updated Since: " + updatedSince);
	        	// The same null rule as the other fetches applies: when the result is null,
	        	// nothing is saved and the count stays 0.
	        	UserVoucher[] uservouchers = Rest.get(UserVoucher[].class, updatedSince);
	        	System.out.println("USERVOUCHER GETTING DONE");	
	        			int strippedVoucherCount = 0;
	        			if(uservouchers != null){
		        			for (UserVoucher usvouch : uservouchers) {
		        				// IsPublished is a Boolean object: null counts as published and is
		        				// saved, and only an explicit false is skipped;
		        				// strippedVoucherCount counts the saved ones.
		        				if(usvouch.IsPublished == null) {
		        					strippedVoucherCount++;
		        					usvouch.Save(MainActivity.getAppContext());
		        				} else 
		        					if(usvouch.IsPublished){
				        				strippedVoucherCount++;
				        				usvouch.Save(MainActivity.getAppContext()); 
			        			}
		        			}
	        			}
	        			sendMessage("VouchersUpdated");
	        			MainActivity mainActivity = (MainActivity)fragActivity;
	        			mainActivity.mMenuDrawer.getMenuView();

	        			int tempVoucherCount = 0;
	        			// voucherPrefCount is a running total kept across runs in "Fanly".
	        			int voucherPrefCount = preferences.getInt("voucherPrefCount", 0);
	        			// only the first of two consecutive updates counts the new vouchers
	        			if(!insideUpdate){
	        				tempVoucherCount = strippedVoucherCount;
	        				insideUpdate = true;
	        			} else {
	        				insideUpdate = false;
	        			}
	        			// For example, with 3 stored and 4 saved now while insideUpdate is false,
	        			// the total becomes 7 and the flag turns true; on the next run with 2
	        			// saved, the total stays 7 and the flag turns false again.
	        			voucherPrefCount = voucherPrefCount + tempVoucherCount;
	        			
  					preferences.edit().putInt("voucherPrefCount", voucherPrefCount).commit();
	        			
	        			// Written after the count, whatever the fetch returned.
	        			preferences.edit().putString("lastUpdateUserVoucher", "?updatedsince=" + updatingTime).commit();
	        			return null;
	        		}
	        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        		}   
            
            // This task and the ones below run whether or not a password is saved.
            new AsyncTask<Void,Void,Void>() {
        	@Override
        	protected Void doInBackground(Void... params) {
        			RestHelper Rest = new RestHelper(MainActivity.getAppContext());
        			System.out.println("LOCALSTRINGS GETTING");
        			// Localizable strings are saved without any filter.
        			LocalizableString[] locals = Rest.get(LocalizableString[].class, preferences.getString("lastUpdateLocalString",""));
        			System.out.println("LOCALSTRINGS GETTING DONE!");
        			// Store in database.
        			if(locals != null){
        				for (LocalizableString loc : locals) {
        					loc.Save(MainActivity.getAppContext());
        				}
        			}
        			// The timestamp is stored before "LocalizableStringsDone" goes out, so a
        			// receiver that triggers a new update already sees the advanced query.
        			preferences.edit().putString("lastUpdateLocalString", "?updatedsince=" + updatingTime).commit();
        			
        			sendMessage("LocalizableStringsDone");
        			return null;
        		}
        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncTask<Void,Void,Void>() {
        	@Override
        	protected Void doInBackground(Void... params) {
	        		RestHelper Rest = new RestHelper(MainActivity.getAppContext());
	        		System.out.println("STORES GETTING");
	        		Store[] stores = Rest.get(Store[].class, preferences.getString("lastUpdateStore",""));
	        		System.out.println("STORES GETTING DONE!");
	        			// Store in database.
	        		if(stores != null){
	        			for (Store stor : stores) {
	        				// Stores marked deleted are not saved.
	        				if(!stor.IsDeleted)		{
	        					stor.Save(MainActivity.getAppContext()); 
	        				}
	        			}
	        		}
	        		// The user's stores shown before their stores arrived are filled in now.
	        		sendMessage("StoresUpdated");
	        		preferences.edit().putString("lastUpdateStore", "?updatedsince=" + updatingTime).commit();	
	        		
	        		// Setting this marker stops the check before the tasks from forcing a full
	        		// store fetch on later runs.
	        		preferences.edit().putString("storefanly20livenew", "Welcometo Fanly 2 0").commit();
	        		return null;
	        	}
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncTask<Void,Void,Void>() {
        	@Override
        	protected Void doInBackground(Void... params) {
        		RestHelper Rest = new RestHelper(MainActivity.getAppContext());
        		System.out.println("VOUCHERS GETTING");
        		// Uses the voucher query, which falls back to the default while its marker is
        		// empty.
        		Voucher[] vouchers = Rest.get(Voucher[].class, preferences.getString("lastUpdateVoucher",""));
        		System.out.println("VOUCHERS GETTING DONE!");
	        			// Store in database.
	        		if(vouchers != null){
	        			for (Voucher vouch : vouchers) 	{
	        				// Vouchers marked deleted are skipped; the task sends no broadcast
	        				// when it is done.
	        				if(!vouch.IsDeleted){
	        					vouch.Save(MainActivity.getAppContext());
	        				}
	        			}
	        		}
	        			preferences.edit().putString("lastUpdateVoucher", "?updatedsince=" + updatingTime).commit();
	        			// Sets the voucher marker checked before the tasks, so later runs fetch
	        			// only changes.
	        			preferences.edit().putString("voucherfanly20livenew", "welcome to fanly20").commit();

	        			return null;
	        	}
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                new AsyncTask<Void,Void,Void>() {
            	@Override
            	protected Void doInBackground(Void... params) {
            	RestHelper Rest = new RestHelper(MainActivity.getAppContext());
            	System.out.println("VOUCHERSTATUSSES GETTING");
            	// Every returned status is saved, with no filter on its fields.
            	VoucherStatus[] voucherStatuses = Rest.get(VoucherStatus[].class, preferences.getString("lastUpdateVoucherStatus",""));
            	System.out.println("VOUCHERSTATUSSES GETTING DONE!!");
            		if(voucherStatuses != null){
	            			for (VoucherStatus vouchstat : voucherStatuses) 	{
	            					vouchstat.Save(MainActivity.getAppContext());
	        				}
            		}
	            			preferences.edit().putString("lastUpdateVoucherStatus", "?updatedsince=" + updatingTime).commit();
	            			return null;
            		}
            	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                new AsyncTask<Void,Void,Void>() {
            	@Override
            	protected Void doInBackground(Void... params) {
            	RestHelper Rest = new RestHelper(MainActivity.getAppContext());
            	System.out.println("SHOPCATEGORIES GETTING");
            	// Every returned shop category is saved unfiltered, and the timestamp then
            	// advances as in the other tasks.
            	ShopCategory[] shopCategories = Rest.get(ShopCategory[].class, preferences.getString("lastUpdateShopCat",""));
            	System.out.println("SHOPCATEGORIES GETTING DONE!!");
	            		if(shopCategories != null){
	            			for (ShopCategory shopcat : shopCategories) 	{
	            					shopcat.Save(MainActivity.getAppContext());
	        				}
	            		}
	            		preferences.edit().putString("lastUpdateShopCat", "?updatedsince=" + updatingTime).commit();
	            		return null;
            		}
            	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	
            // Runs right after the tasks are started, not after they finish, so "lastUpdate" is
            // written while fetches may still be in progress.
            System.out.println("done updating");
            preferences.edit().putString("lastUpdate", "?updatedsince=" + updatingTime).commit();

		}

    }
}
