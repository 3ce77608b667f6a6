/*
 * Shows the user's saved vouchers newest first, lets the user redeem a code for a new voucher, and
 * offers QR or beacon check-in from a button in the activity. onViewCreated logs a screen view and
 * stores the local store count in the "Fanly" preferences. It then relabels the seven side-drawer
 * items with voucher and store counts, loads the list from the local database and wires every
 * button. A local broadcast named "VouchersUpdated" reloads the same list through
 * mMessageReceiver, which is registered in onViewCreated and must stay paired with the unregister
 * in onDestroyView. Redeeming a code saves the matching voucher, raises voucherPrefCount and
 * replaces this fragment with a fresh instance, which repeats the whole setup.
 */
package com.lannora.fanly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.fanly.MyApplication.TrackerName;
import com.lannora.generatedobjects.Gift;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyVouchers extends BaseFragment implements OnClickListener{
	
	private Button btnAddVoucher;
	/**
	 * True from the moment the add dialog is built until it is closed or a code succeeds; onClick
	 * reads it together with the dialog's isShowing to choose between opening and closing.
	 */
	private boolean insidePopup;
	private TextView tvMyVoucherTitle;
	PopupWindow pw;
	/**
	 * Shown while a code is being redeemed; it is built once per view creation and reused by every
	 * add attempt.
	 */
	ProgressDialog progress;
	/**
	 * Created in the task's onPreExecute, so it only exists once that task has been started.
	 */
	ProgressDialog pDialog;
	private AlertDialog addVoucherdiag;	
	private Button btnPopStore;
	private AlertDialog incheckendiag;
	private LocalizableString local;
	/**
	 * Activity reference kept for the broadcast receiver, which reaches the voucher list through
	 * it; assigned in onViewCreated.
	 */
	MainActivity tempMain;

	/**
	 * Elapsed-realtime stamp of the last accepted list tap; starting at 0 lets the first tap
	 * through.
	 */
	private long mLastClickTime = 0;

	
	
	// Our broadcast receiver
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    // The message extra is only logged; the list is rebuilt from the database with the same
	    // query and sort order as onViewCreated.
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        
	    	
	    	// Get extra data included in the Intent
	        String message = intent.getStringExtra("message");
	        System.out.println("Received the message from DataUpdater!: " + message);
	        // Reload the voucher list from the database
	         	
	     	ListView listview = (ListView) tempMain.findViewById(R.id.vouchersListView);
	     	
	     	// Null when the voucher list is not in the activity's current view tree, in which case
	     	// the broadcast is ignored.
	     	if(listview != null)
	     	{
	     		List<UserVoucher> uservoucherList = null;
	     		
	     		try {
	     			// A reflection failure is printed and leaves the list null, so the adapter
	     			// below is built with null.
	     			uservoucherList = new UserVoucher().getFromDb(MainActivity.getAppContext(), null, null);		
	     		} catch (IllegalAccessException e) {
	     			e.printStackTrace();
	     		} catch (java.lang.InstantiationException e) {
	     			e.printStackTrace();
	     		}
	     		if(uservoucherList != null)
	     		{
	     			Collections.sort(uservoucherList, new Comparator<UserVoucher>() {
	         			public int compare(UserVoucher data1, UserVoucher data2) {
	         				// Sorts descending by Id, so Ids 3, 7, 5 end up as 7, 5, 3; compareTo
	         				// avoids the overflow that subtracting two ints could cause.
	         				return Integer.valueOf(data2.Id).compareTo(Integer.valueOf(data1.Id));
	         			}
	         		});
	     		}
	     		
	     		// A new adapter replaces the old one rather than updating it in place.
	     		listview.setAdapter(new UserVoucherAdapter(tempMain, uservoucherList));

	     	}
	    }
	};
	
	
	 /**
	  * attachToRoot is false because the fragment framework adds the returned view to the
	  * container itself.
	  */
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
	        return inflater.inflate(R.layout.fragment_myvouchers, container, false);
	}
	
	 @Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// Reports a screen view to the app tracker under a fixed screen name on every view
			// creation.
			Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
				    TrackerName.APP_TRACKER);
				t.setScreenName("Mijn vouchers");
				t.send(new HitBuilders.ScreenViewBuilder().build());
			
			progress = new ProgressDialog(mainActivity);
			progress.setMessage("Loading...");
			progress.setCanceledOnTouchOutside(false);
			
			List<UserStore> userstoresList = null;
			try
			{
				userstoresList = new UserStore().getFromDb(MainActivity.getAppContext(), null, null);		
				
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (java.lang.InstantiationException e)
			{
				e.printStackTrace();
			}
			
			// Counts, the selected voucher Id and the drawer labels all rely on this one private
			// preferences file.
			SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
			Editor edito = preferences.edit();
			
			// A successful read stores the exact count; on a failed read the old count is kept,
			// and a missing key is written as 0.
			if(userstoresList != null)
			{
				edito.putInt("storePrefCount", userstoresList.size()).commit();
			}
			else
			{
				if(preferences.getInt("storePrefCount",0) == 0)
				{
					edito.putInt("storePrefCount", 0).commit();
				}
			}
			
			View v = mainActivity.mMenuDrawer.getMenuView();
			
			local = new LocalizableString();
			
			// When the first title is empty, an adapter with item 1 selected is attached before
			// the labels below are set.
			SideDrawerItem firstItem = mainActivity.items.get(0);
			if(firstItem.mTitle.equals("")){
				
				mainActivity.mAdapter = new MenuAdapter(mainActivity,mainActivity.items,mainActivity.selected, mainActivity.unSelected);
				mainActivity.mAdapter.setListener(mainActivity);
				mainActivity.setMenuItemSelected(1);
				((ListView) v.findViewById(R.id.menuListView)).setAdapter(mainActivity.mAdapter);
			
			}
			
			// Indices 0 to 6 must already exist in items, since set throws for any index past the
			// end.
			mainActivity.items.set(0, new SideDrawerItem(local.LocalizedString("MenuStoresNearbyAndroid"), R.drawable.fanlyradarwhite));
			if(preferences.getInt("voucherPrefCount",0) == 0)
			{
				mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers"),R.drawable.voucher_white));
			}
			else
			{
				// A count of 3 gives the localized title followed by " <b>(3)</b>"; a count of 0
				// leaves the bare title.
				mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers") + " <b>(" + preferences.getInt("voucherPrefCount",0) +")</b>",R.drawable.voucher_white));
			}
			
			if(preferences.getInt("storePrefCount",0) != 0)
			{		
				mainActivity.items.set(2, new SideDrawerItem(local.LocalizedString("MyStoresAndroid") + " <b>(" + preferences.getInt("storePrefCount",0) + ")</b>",R.drawable.storeico));
			}
			else {
				mainActivity.items.set(2, new SideDrawerItem(local.LocalizedString("MyStoresAndroid"),R.drawable.storeico));
				
			}
			
			mainActivity.items.set(3, new SideDrawerItem(local.LocalizedString("CheckScan"),R.drawable.marker_white));
			mainActivity.items.set(4, new SideDrawerItem(local.LocalizedString("MapAndroid"),R.drawable.kaartico));
			mainActivity.items.set(5, new SideDrawerItem(local.LocalizedString("Profile"),R.drawable.profile_white));
			mainActivity.items.set(6, new SideDrawerItem(local.LocalizedString("Howto"),R.drawable.howtoico));
			
			// A fresh adapter over the relabelled items, with the vouchers row (index 1) active.
			mainActivity.mAdapter = new MenuAdapter(mainActivity,mainActivity.items,mainActivity.selected, mainActivity.unSelected);
			mainActivity.mAdapter.setActivePosition(1);
			
			
			ListView lv = ((ListView) v.findViewById(R.id.menuListView));
			// getChildAt returns only rows laid out on screen, and null for others (e.g. before the
			// drawer's first layout); those are coloured by the adapter set below.
			if(lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null)
				lv.getChildAt(mainActivity.mAdapter.getmActivePosition()).setBackgroundColor(mainActivity.unSelected);
			// The previous position can be negative, and the check skips it before asking the list
			// for that row.
			if(mainActivity.mAdapter.getmPrevActivePosition() >= 0 && lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition()) != null)
			{
				lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition()).setBackgroundColor(mainActivity.selected);
			}	
			// Remembering the active row as previous lets the next menu switch recolour it.
			mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter.getmActivePosition());
			mainActivity.mAdapter.setListener(mainActivity);
			((ListView) v.findViewById(R.id.menuListView)).setAdapter(mainActivity.mAdapter);
			
			// doInBackground does no work, so the non-cancelable dialog is dismissed as soon as
			// onPostExecute runs on the main thread.
			new AsyncTask<Void, Void, Void>() {
			    @Override
			    protected void onPreExecute() {      
			        pDialog = new ProgressDialog(mainActivity);
			        pDialog.setMessage(Html.fromHtml("<b>Loading...</b>"));
			        pDialog.setIndeterminate(false);
			        pDialog.setCancelable(false);
			        pDialog.show();
			    }

			    @Override
			    protected Void doInBackground(Void... params) {

			    
			        return null;
			    }       

			    @Override
			    protected void onPostExecute(Void v) {
			        pDialog.dismiss();
			    }          
			}.execute();


			
			
			
			// All the actual Stuff for My vouchers fragment view creation
			local = new LocalizableString();
			// Reload the list whenever the vouchers are updated
			
			LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mMessageReceiver,
					  new IntentFilter("VouchersUpdated"));
			
			// Title and buttons are looked up through the activity's view tree, so they must be
			// present once this fragment's view is attached.
			tvMyVoucherTitle = (TextView)getActivity().findViewById(R.id.tvMyVoucherTitle);
			tvMyVoucherTitle.setText(local.LocalizedString("MyVouchers"));
			
			btnAddVoucher = (Button)getActivity().findViewById(R.id.addvoucher);
			btnAddVoucher.setOnClickListener(this);
			btnAddVoucher.setText(local.LocalizedString("AddVoucher"));

			
			// The check-in button is shown here and hidden again when a check-in option is picked,
			// a voucher is opened or the fragment detaches.
			btnPopStore = (Button)getActivity().findViewById(R.id.btnPopupShopcheck);
			btnPopStore.setText(local.LocalizedString("IncheckenBar"));
			btnPopStore.setVisibility(View.VISIBLE);
			btnPopStore.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0)
				{
					// A new dialog is built on each tap and kept in incheckendiag so the nested
					// listeners can dismiss it.
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					  
					  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
					  final View dialogView = inflater.inflate(R.layout.diag_inchecken, null);
					  dialogBuilder.setView(dialogView);
					  incheckendiag = dialogBuilder.create();
					  		
					  
					  
						TextView title = (TextView)dialogView.findViewById(R.id.tvLogin);	   	
				        TextView desc = (TextView)dialogView.findViewById(R.id.sharesrtv);
				        
				            title.setText("Inchecken?");
				            desc.setText("Kies hoe je wilt inchecken:");		
				        		
		            
				            // CANCEL BUTTON PRESS
							ImageButton crossBtn = (ImageButton)dialogView.findViewById(R.id.redcross);
							crossBtn.setOnClickListener(new OnClickListener(){

									@Override
									public void onClick(View v)
									{
										incheckendiag.dismiss();
									}

								});
							
							
							// QR CHECK-IN BUTTON PRESS
							final Button gotoqr = (Button)dialogView.findViewById(R.id.qrcheck);
							gotoqr.setText(local.LocalizedString("IncheckenQR"));
							gotoqr.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v)
								{
									incheckendiag.dismiss();
									mainActivity.setFragment(new QRScanner(), 3);
									// GONE frees the button's layout space, while the beacon path
									// below uses INVISIBLE, which keeps it.
									btnPopStore.setVisibility(View.GONE);
								}

							});
							
							// BEACON CHECK-IN BUTTON PRESS
							final Button beac = (Button)dialogView.findViewById(R.id.beaconcheck);
							beac.setText(local.LocalizedString("IncheckenAuto"));
							beac.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v)
								{
									mainActivity.pushFragment(new FragmentAutobeacon());	
									btnPopStore.setVisibility(View.INVISIBLE);
									incheckendiag.dismiss();
								}

							});
						
					 
			              
					  
					  incheckendiag.show();			
					
				}
				
			});
			
			// LISTVIEW
			tempMain = mainActivity;
			// Final so the item listener can read the tapped voucher from it.
			final ListView listview = (ListView) mainActivity.findViewById(R.id.vouchersListView);
			
			
			// Creating a userVoucher list to show in the listview
			List<UserVoucher> uservoucherList = null;
			
			
			//------------------ Creating snapshot of all Vouchers on device---------------------
     		try {
     			// Same load and sort as the broadcast receiver; a failure leaves the list null.
     			uservoucherList = new UserVoucher().getFromDb(MainActivity.getAppContext(), null, null);		
     		} catch (IllegalAccessException e) {
     			e.printStackTrace();
     		} catch (java.lang.InstantiationException e) {
     			e.printStackTrace();
     		}
     		//----------------------------------------------------------
     		
     		
     		// Sorting the List, newest first
     		if(uservoucherList != null)
     		{
         		Collections.sort(uservoucherList, new Comparator<UserVoucher>() {
         			public int compare(UserVoucher data1, UserVoucher data2) {
         				return Integer.valueOf(data2.Id).compareTo(Integer.valueOf(data1.Id));
         			}
         		});
     		}
         	listview.setAdapter(new UserVoucherAdapter(mainActivity, uservoucherList));
			listview.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
							// Ignore clicks within a second of the previous one
							if ( SystemClock.elapsedRealtime() - mLastClickTime < 1000){
							
							
								return;
							}
							// Only accepted taps move the stamp: taps at 0.0 s, 0.6 s and 1.2 s
							// open the first and third, since 1.2 − 0.0 is at least one second.
							mLastClickTime = SystemClock.elapsedRealtime();
							
								btnPopStore.setVisibility(View.INVISIBLE);
							
								// getItemAtPosition returns the adapter's item for this row, cast
								// to the voucher it was built from.
								UserVoucher listItem = (UserVoucher)listview.getItemAtPosition(position);
								
								SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
								// commit writes synchronously, so the Id is stored before the
								// voucher view is pushed.
								preferences.edit().putInt("VoucherId", listItem.Id).commit();
								
								mainActivity.pushFragment(new VoucherView());
								btnPopStore.setVisibility(View.INVISIBLE);
							}
							
						});
			
			// execute runs onPreExecute on the calling thread before returning, so pDialog is
			// already set when this line runs.
			pDialog.dismiss();
			
		
		}
	 
	 @Override
		public void onDestroyView()
		{
			super.onDestroyView();
			// Pairs with the register in onViewCreated; otherwise the manager keeps holding the
			// receiver, and through it this fragment.
			LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(mMessageReceiver);
		}
	 
	 @Override
		public void onDetach()
		{
			super.onDetach();
		
			// The check-in button belongs to the activity, so it is hidden when this fragment
			// leaves.
			btnPopStore.setVisibility(View.INVISIBLE);
		}

	/**
	 * The same handler serves the add button and the dialog's red cross; insidePopup, while the
	 * dialog still shows, decides whether to open or to close.
	 */
	@Override
	public void onClick(View v)
	{
		// Detect screen's dimensions in pixels
		DisplayMetrics metrics = new DisplayMetrics();
		// The metrics only size the popup window below.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// If adding a voucher , handle the popup opening and voucher retrieving and adding to list / database
		if(!insidePopup || !addVoucherdiag.isShowing()){	
			 				
			// Reached when no dialog is open; because !insidePopup is tested first, addVoucherdiag
			// is never read before it has been built.
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 
			// This popup is never shown.
			pw = new PopupWindow(inflater.inflate(R.layout.add_voucher_popup, null, false),metrics.widthPixels,metrics.heightPixels, true);
			
			
			
			  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
			  final View dialogView = inflater.inflate(R.layout.diag_addvoucher, null);
			  dialogBuilder.setView(dialogView);
			  addVoucherdiag = dialogBuilder.create();
			  
			  

			ImageButton crossBtn = (ImageButton)dialogView.findViewById(R.id.redcross);
			// The cross reuses this handler; with insidePopup true and the dialog showing, that
			// call takes the closing branch.
			crossBtn.setOnClickListener(this);
			insidePopup = true;
			
				
			TextView titleLogin = (TextView)dialogView.findViewById(R.id.tvLogin);
			titleLogin.setText( local.LocalizedString("EnterCode") );
			
			Button addBtn = (Button)dialogView.findViewById(R.id.btnAddVoucher);
			addBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// Runs on the thread pool so a redeem is not queued behind other AsyncTasks on
					// the serial executor.
					new AsyncTask<Void, Void, Boolean>() {
					    @Override
					    protected Boolean doInBackground(Void... params) {
					    	
					    	// doInBackground runs off the main thread, so showing the dialog is
					    	// posted to the UI thread.
					    	getActivity().runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					                progress.show();
					            }
					        });
							RestHelper Rest = new RestHelper(MainActivity.getAppContext());
							// The entered code is appended as the giftGuid query value; a null
							// result means no gift matched.
							Gift gift = Rest.get(Gift.class, "?giftGuid="+((EditText) dialogView.findViewById(R.id.edtCode)).getText().toString());
							if(gift != null)
							{
								// The gift only names a voucher Id, so all of the user's vouchers
								// are fetched and searched for that Id.
								UserVoucher[] uservouchers = Rest.get(UserVoucher[].class);
								for(int i = 0; uservouchers != null && i < uservouchers.length; i++)
								{
									if(uservouchers[i].Id == gift.UserVoucher_Id)
									{
										mainActivity.mMenuDrawer.getMenuView();
										SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
										
										// The count is read here and written one higher on the UI
										// thread, e.g. 2 becomes 3.
										final int newVoucherCount = preferences.getInt("voucherPrefCount", 0);
										mainActivity.runOnUiThread(new Runnable() {
									        @Override
									        public void run() {
									        	Editor edito = preferences.edit();
												edito.putInt("voucherPrefCount", newVoucherCount + 1).commit();
									        }
									    });
										// Saving the voucher locally is what lets the reloaded
										// fragment list it.
										uservouchers[i].Save(MainActivity.getAppContext());
										
										insidePopup = false;
										mainActivity.runOnUiThread(new Runnable() {
									        @Override
									        public void run() {
									        	addVoucherdiag.dismiss();
									        }
									    });
										return true;
									}
								}
								// True is returned whether or not a voucher matched, so only a
								// missing gift marks the code as wrong.
								return true;
							}
							else
							{
								return false;
							}
					    }

					    @Override
					    protected void onPostExecute(Boolean codeFound) {
					    	
					    	getActivity().runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					            	progress.dismiss();
					            }
					        });
					    	
							// If guid not available, give edittext a red background, if not dismiss this and reload the fragment so add can be seen
							if(!codeFound){
								// The red background and reduced alpha flag the code field while
								// the dialog stays open for another try.
								EditText alertET  = (EditText) dialogView.findViewById(R.id.edtCode);
		                  		alertET.setBackgroundDrawable(getResources().getDrawable(R.drawable.backtext));
		                  		alertET.setAlpha((float) 0.87);
		                  	    							
							}
							else
							{
								// A fresh instance reruns onViewCreated, refreshing the drawer
								// counts and the list from the database.
								mainActivity.setFragment(new MyVouchers());
							}
					    }    
					      
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}
				
			});
			
			addVoucherdiag.show();
		}
		else
		{
			
			// Reached from the cross while the dialog is showing.
			insidePopup = false;
			addVoucherdiag.dismiss();
		}
		
	}

}
