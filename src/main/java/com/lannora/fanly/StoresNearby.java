/*
 * Lists stores from the local database that the user has not linked yet, ordered by distance, and
 * lets the user tick several and add them in one go. onViewCreated loads the current user, wires
 * the add button and the list's tick toggling, starts a background load and then rebuilds the side
 * drawer labels. The load filters the stores, orders them by straight-line distance, then reorders
 * the nearest twenty by walking time from the Distance Matrix service. The add task reads
 * storesToAdd, which the list clicks fill, and ends in a summary dialog that leads to MyVouchers.
 */
package com.lannora.fanly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.generatedobjects.CheckIn;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Class StoresNearby.
 */
public class StoresNearby extends BaseFragment {

	
	/**
	 * Shared by both background tasks: each one creates a fresh dialog in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	ProgressDialog pDialog;

	
	private SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);

    /**
     * Stores the user has ticked in the list; the click handler adds each store at most once, and
     * the add task posts one check-in per entry.
     */
    ArrayList<Store> storesToAdd = new ArrayList<Store>();
    /**
     * Set by the load task to the filtered store list, before any distance ordering.
     */
    ArrayList<Store> storesnearuser = new ArrayList<Store>();
	User currentUser;
	/**
	 * Walking-time labels in the order of the reordered list, filled by the load task and passed
	 * to the adapter; it stays null when no walking times came back.
	 */
	String[] ditances;
	LocalizableString local = new LocalizableString();
	@Override
	/**
	 * This inflates the xml of this fragment.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		return	inflater.inflate(R.layout.fragment_storesnearby, container, false);
	}
	/**
	 * Here are all the Button clicked assigned
	 */
	@SuppressWarnings("unchecked")
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		Tracker t =  ((MyApplication)getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Locaties in de buurt");
        t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The user is looked up by the first name saved in preferences; on a reflection error
		// currentUser stays null.
		try {
			// Quotes are doubled so the name stays a single SQL string literal
			currentUser = new User().getObjectFromDb(mainActivity.getApplicationContext(), "FirstName='" + preferences.getString("FirstName", "").replace("'", "''") + "'", null);
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
		} catch (java.lang.InstantiationException e2) {
			e2.printStackTrace();
		}
		
		
			TextView screenTitle = (TextView) view.findViewById(R.id.tvMyStoresTitle);
			screenTitle.setText(local.LocalizedString("TitleStoresNearby"));
			
			TextView screenDetail = (TextView) view.findViewById(R.id.tvDetailTitle);
			screenDetail.setText(local.LocalizedString("TextStoresNearby"));
			
			Button btnAddStores = (Button) view.findViewById(R.id.addNearbyStores);
			btnAddStores.setText(local.LocalizedString("ButtonStoresNearby"));
			btnAddStores.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					System.out.println("Pressed DA button! :S");
					// Per-run counters for the summary dialog: added counts successful check-ins,
					// unlocked counts stores that exposed a new voucher.
					new AsyncTask<Void, Void, Void>() {
						int unlocked = 0, added = 0;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							pDialog = new ProgressDialog(mainActivity);
							pDialog.setMessage(Html.fromHtml("<b>Loading...</b>"));
							pDialog.setIndeterminate(false);
							pDialog.setCancelable(false);
						    pDialog.show();
						}

						@Override
						protected Void doInBackground(Void... params) {
					        // Without a fix the check-ins are sent with "0.0" for both
					        // coordinates.
					        Location currentLocation = getGPS();
					String longi = "0.0", lati = "0.0";
					
				    if(currentLocation!=null){
					    longi = String.valueOf(currentLocation.getLongitude());
					    lati = String.valueOf(currentLocation.getLatitude());
				    }
				    
				    
					for (int i = 0; i < storesToAdd.size(); i++){
			    	Store curStore = storesToAdd.get(i);
			    	CheckIn check = new CheckIn();
			    	check.User_Id = currentUser.Id;
					check.Store_Id = curStore.Id;
					check.Lon = longi;
					check.Lat = lati;
					
				            RestHelper Rest = new RestHelper(MainActivity.getAppContext());
							
							CheckIn checkedin = null;
							try {
								// The JustAddStore query is sent with the check-in; any exception
								// leaves checkedin null, so that store is neither counted nor
								// followed by the store and voucher refresh.
								checkedin = Rest.post(CheckIn.class, check,"?JustAddStore=true");
								
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
							if (checkedin != null){
								added++;
								// The user-store records for this store are fetched and saved
								// locally, which is what the load task later uses to leave linked
								// stores out.
								UserStore[] userstore = Rest.get(UserStore[].class ,"?StoreId="+check.Store_Id);
								if (userstore != null){
									for (int j = 0; j < userstore.length ; j++)
									{	
										userstore[j].Save(MainActivity.getAppContext());
									}
								}
							
								UserVoucher[] uservouchers = Rest.get(UserVoucher[].class);
								if (uservouchers != null){
									
									UserVoucher newvoucher = null;
									// If several vouchers are flagged new, the last one in the
									// array wins, so at most one voucher is counted per store.
									for (UserVoucher usvouch : uservouchers) {
										if (usvouch.IsNew) {
											newvoucher = usvouch;
										}
									}
									if (newvoucher != null) {
										unlocked++;
										UserVoucher patchvoucher = new UserVoucher();
										patchvoucher.IsNew = false;
										patchvoucher.IsPublished = true;
										// The patch clears the new flag and publishes the voucher
										// on the server, so the next store's fetch does not pick
										// up the same voucher.
										Rest.patch(UserVoucher.class, patchvoucher, "?ID="+newvoucher.Id);
										
										newvoucher.Save(MainActivity.getAppContext());
										mainActivity.mMenuDrawer.getMenuView();
												final SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
												// The count is read here, and the write is queued on
												// the UI thread. Example: a stored 2 is read, and 3
												// is committed.
												final int newVoucherCount = preferences.getInt("voucherPrefCount", 0);



												mainActivity.runOnUiThread(new Runnable() {
									                  public void run() {
									                	  SharedPreferences.Editor editor = preferences.edit();
														  editor.putInt("voucherPrefCount", newVoucherCount + 1).commit();
									                  }
									             });
												
												if (!checkedin.SecondCheckin) {
													
												}
									}
								}
							}
							
							// The user is fetched and saved once per store, even when that store's
							// post failed. A failed fetch gives null, and nothing is saved then.
							User user = Rest.get(User.class);
							if (user != null)
								user.Save(MainActivity.getAppContext());
				    	
					}
							
							
							return null;
						}

						@SuppressLint("DefaultLocale")
						@Override
						protected void onPostExecute(Void v){
														
							pDialog.dismiss();
							
							// Example: with added 3 and unlocked 1 the dialog shows the store line
							// with 3 and the voucher line with 1, joined by a line break.
							String firstPartMessage = (String
									.format("Er zijn %d winkels toegevoegd aan 'mijn winkels'", added));
							
					
							String secondPartMessage = (String.
									format("Je hebt %d vouchers vrijgespeeld!", unlocked));

							
							String fullMessage =firstPartMessage + "\n" + secondPartMessage;
							LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
							View dialogView = inflater.inflate(R.layout.diag_redeemvouchconfirm,null);
							dialogBuilder.setView(dialogView);
							final AlertDialog followsuccess = dialogBuilder.create();
							
							TextView titletv = (TextView)dialogView.findViewById(R.id.redeemttl);
							TextView tv = (TextView)dialogView.findViewById(R.id.redeemdesc);
							
							titletv.setText(local.LocalizedString("Hurray"));
							tv.setText(fullMessage);
							
							ImageButton crossBtn = (ImageButton)dialogView.findViewById(R.id.redcross);
							// Both the cross and the confirm button close the dialog and open
							// MyVouchers.
							crossBtn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									mainActivity.setFragment(new MyVouchers());
									followsuccess.dismiss();
								}
							});

							Button confirmuse = (Button)dialogView.findViewById(R.id.redeemconfirm);
							confirmuse.setText(local.LocalizedString("StoresContinue"));
							confirmuse.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									followsuccess.dismiss();
									mainActivity.setFragment(new MyVouchers());
								}
							});
							followsuccess.show();
						}
						
						
						
						
						
						
					}.execute();
				}
			});
	
			

		// The list is looked up through the activity, not through the fragment's own view.
		final ListView listview = (ListView) mainActivity.findViewById(R.id.storesNearbyListView);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Store currentStore = (Store) listview.getItemAtPosition(position);			

				final ImageView addimg = (ImageView) view.findViewById(R.id.storeplus);
				// The image tag holds the tick state of the row: the ticked state switches back to
				// the plus icon and drops the store, and any other tag switches to the tick and
				// adds it.
				if (((String)addimg.getTag()).equals("btnStoreChecked")) {
					addimg.setTag("btnStorePlus");
					addimg.setImageResource(R.drawable.plusmarker);
					
					if (storesToAdd.contains(currentStore)) {
						storesToAdd.remove(currentStore);
					}
					
					
				} else {
					addimg.setTag("btnStoreChecked");
					addimg.setImageResource(R.drawable.tickmarker);
					
					if (storesToAdd == null){
						storesToAdd.add(currentStore);
					}else{
						if (!storesToAdd.contains(currentStore)){
							storesToAdd.add(currentStore);
						}
					}
				}					
				
				}	
			});
		
		
		
         // Builds the list contents off the UI thread: filter, straight-line sort, walking-time
         // reordering of the nearest twenty, then the remaining stores appended.
         AsyncTask<Void, Void, ArrayList<Store>> loadingData = new AsyncTask<Void, Void, ArrayList<Store>>(){
			
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				pDialog = new ProgressDialog(mainActivity);
				pDialog.setMessage(Html.fromHtml("<b>Loading...</b>"));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				if(!pDialog.isShowing()){
					pDialog.show();
				}
			}
			
			@Override
			protected ArrayList<Store> doInBackground(Void... aVoid) {
				
				ArrayList<Store> storesnearbylist = null;
				ArrayList<UserStore> userstoreslist = null;
				
				ArrayList<Store> storestodelete = new ArrayList<Store>();
				
				try {
					storesnearbylist = new Store().getFromDb(MainActivity.getAppContext(), null, null);
					userstoreslist = new UserStore().getFromDb(MainActivity.getAppContext(), null, null);
					
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				}
				// Filtering runs only inside the user-store loop, so with no user stores nothing
				// is removed. A store matching any user store, or with a longitude of 0, is
				// collected, possibly several times, and removeAll drops every copy. Example: 10
				// stores, 2 linked and 1 at longitude 0, leave 7.
				if (userstoreslist != null){
					for (int i = 0; i < userstoreslist.size(); i++){
						
						for (int j = 0; j < storesnearbylist.size(); j++){
							int storeID = storesnearbylist.get(j).Id;
							int userStoreID = userstoreslist.get(i).Store_Id;
							if (storeID == userStoreID) {
								storestodelete.add(storesnearbylist.get(j));
							} else if (storesnearbylist.get(j).Lon == 0) {
								storestodelete.add(storesnearbylist.get(j));
							} else {
								System.out.println("Name of store: " + storesnearbylist.get(j).Name);
							}
						}
					}
					storesnearbylist.removeAll(storestodelete);
				}
				// The straight-line distance is in metres, truncated to int, or 0 for every store
				// without a fix; indexList keeps each store's position so the sort can be mapped
				// back.
				StoreDistance[] linearDistance = new StoreDistance[storesnearbylist.size()];
				storesnearuser = storesnearbylist;
				
				for (int i = 0; i < storesnearbylist.size(); i++){
					Location locationA = new Location("point A");
					locationA.setLatitude(storesnearbylist.get(i).Lat);
					locationA.setLongitude(storesnearbylist.get(i).Lon);
					StoreDistance distanceOfStore = new StoreDistance();
					if (getGPS() != null) {
						distanceOfStore.distVal = (int) locationA.distanceTo(getGPS());
					} else {
						distanceOfStore.distVal = 0;
					}
					distanceOfStore.indexList = i;
					linearDistance[i] = distanceOfStore;

				}
				
				Arrays.sort(linearDistance, new StoreNearbyComparator());
				
				ArrayList<Store> linearStoresList = new ArrayList<Store>();
				ArrayList<Store> restStoresList = new ArrayList<Store>();
				Store curNewStore;
				StoreDistance curDistance;
				// The sorted entries are split: the first 20 go to the group sent for walking
				// times and the rest are kept aside. Example: 25 stores give 20 and 5.
				for (int i = 0; i < linearDistance.length; i++) {
					curDistance = linearDistance[i];
					if (curDistance != null){
						curNewStore = storesnearbylist.get(curDistance.getIndexList());
						if (i < 20){
							linearStoresList.add(curNewStore);
						} else {
							restStoresList.add(curNewStore);
						}
					}
				}
				
				// Builds the destinations as "lat,lon|lat,lon|..." in the same order as
				// linearStoresList, so each reply element index matches a list position.
				StringBuilder destistring = new StringBuilder();
				for (int i = 0; i < linearStoresList.size(); i++) {
					Store str = linearStoresList.get(i);
					destistring.append(str.Lat);
					destistring.append(",");
					destistring.append(str.Lon);
					destistring.append("|");
				}
				
				// Drop the trailing separator
				if (destistring.length() > 0) {
					destistring.delete(destistring.length() - 1, destistring.length());
				}
				
				Integer lenght = linearStoresList.size();

				String destinations = destistring.toString();
				
				StoreDistance[] allDistances = null;
				// Walking times are requested only when a location fix exists, because GetDistance
				// reads the coordinates of the fix directly.
				if (getGPS() != null) {
					allDistances = GetDistance(destinations,lenght);
				}
				
				ArrayList<Store> newStoresList=new ArrayList<Store>();
				
				// The reply indexes point into linearStoresList, not into storesnearbylist.
				// Entries without a route get an empty label and add no store, so such stores are
				// left out of the reordered list.
				if (allDistances != null && allDistances.length > 0 && allDistances[0] != null) {
					Arrays.sort(allDistances,new StoreNearbyComparator());
					  
			           ditances = new String[allDistances.length];
					  for (int i = 0; i < allDistances.length; i++) {
						  curDistance = allDistances[i];
						  if ( curDistance != null) {
							  ditances[i]=curDistance.getDistString();
						      curNewStore = linearStoresList.get(curDistance.getIndexList());
							  newStoresList.add(curNewStore);
						  } else {
							  ditances[i] = "";
						  }
					  }
				}
				 // With no reordered stores, the filtered list is returned in database order.
				 // Otherwise the stores beyond the first twenty follow in straight-line order.
				 if (newStoresList.size() > 0) {
					newStoresList.addAll(restStoresList);
				 } else {
					 newStoresList = storesnearbylist;
				 }
			  
			return newStoresList;	  
		  
			}
			
			@Override
			protected void onPostExecute(ArrayList<Store> newStoresList){
				pDialog.dismiss();
				NearbyStoreAdapter storesAdapter = new NearbyStoreAdapter(mainActivity, newStoresList, ditances);
				listview.setAdapter(storesAdapter);
			}
		};
		loadingData.execute();
		
		
		
		// Rebuilds the seven drawer entries with localized titles; the voucher and store counts
		// are appended in bold only when they are not zero.
		View v = mainActivity.mMenuDrawer.getMenuView();
	    local = new LocalizableString();
	    SideDrawerItem firstItem = mainActivity.items.get(0);
		SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
		preferences.edit();
		// An empty first title means the drawer adapter is not set up yet, so it is created and
		// selects entry 0 before the labels are replaced.
		if (firstItem.mTitle.equals("")){
			mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items, mainActivity.selected,mainActivity.unSelected);
			mainActivity.mAdapter.setListener(mainActivity);
			mainActivity.setMenuItemSelected(0);
			((ListView) v.findViewById(R.id.menuListView)).setAdapter(mainActivity.mAdapter);
		}	
		
		mainActivity.items.set(0, new SideDrawerItem(local.LocalizedString("MenuStoresNearbyAndroid"),R.drawable.fanlyradarwhite));
		if(preferences.getInt("voucherPrefCount", 0) == 0){
			mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers"),R.drawable.voucher_white));	
		} else {
			mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers") + " <b>("+preferences.getInt("voucherPrefCount", 0) +")</b>",R.drawable.voucher_white));	
		}
		if(preferences.getInt("storePrefCount", 0) != 0){
			mainActivity.items.set(2, new SideDrawerItem(local.LocalizedString("MyStoresAndroid") + " <b>("+ preferences.getInt("storePrefCount", 0) +")</b>",R.drawable.storeico));
		} else {
			mainActivity.items.set(2, new SideDrawerItem(local.LocalizedString("MyStoresAndroid"),R.drawable.storeico));
		}
		mainActivity.items.set(3, new SideDrawerItem(local.LocalizedString("CheckScan"),R.drawable.marker_white));
		mainActivity.items.set(4, new SideDrawerItem(local.LocalizedString("MapAndroid"),R.drawable.kaartico));
		mainActivity.items.set(5, new SideDrawerItem(local.LocalizedString("Profile"),R.drawable.profile_white));
		mainActivity.items.set(6, new SideDrawerItem(local.LocalizedString("Howto"),R.drawable.howtoico));
		mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items, mainActivity.selected,mainActivity.unSelected);
		mainActivity.mAdapter.setActivePosition(0);
		ListView lv =(ListView)v.findViewById(R.id.menuListView);
		// getChildAt returns only the rows laid out on screen; one not laid out yet is coloured
		// by the adapter set below.
		if (lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null)
			lv.getChildAt(mainActivity.mAdapter.getmActivePosition()).setBackgroundColor(mainActivity.unSelected);
		if (mainActivity.mAdapter.getmPrevActivePosition()  >=  0){
			lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition()).setBackgroundColor(mainActivity.selected);
		}
		// Recording the active entry as the previous one lets the next screen recolour this row.
		mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter.getmActivePosition());
		mainActivity.mAdapter.setListener(mainActivity);
		((ListView) v.findViewById(R.id.menuListView)).setAdapter(mainActivity.mAdapter);
	
		
	
	
}
	

	/**
	 * Gets the gPS.
	 *
	 * @return the gPS
	 */
	private Location getGPS(){
		// Delegates to the activity, which may return null when no fix is known; callers check for
		// that before reading coordinates.
		return mainActivity.getGPS();
	}
	
	
	
	/**
	 * Gets the distance.
	 *
	 * @param dest the dest
	 * @param lenght the number of destinations
	 * @return the distance
	 */
	private StoreDistance[] GetDistance(String dest, Integer lenght){
	    	
	    	
	    	   // Expects a non-null fix; the only caller ensures this. The reply language follows
	    	   // the device locale, and the base URL can be overridden by a system property.
	    	   Location currentLocation = getGPS();
	   	    String lat = Double.toString(currentLocation.getLatitude());
	   	    String lon = Double.toString(currentLocation.getLongitude());
	   	    Locale current = getResources().getConfiguration().locale;
	   	    String lang = current.getLanguage().toString();
	   	    	
	   	    String[] matrixurl = new String[1];
	   	    matrixurl[0] = System.getProperty("fanly.distancematrix.url", "https://maps.googleapis.com/maps/api/distancematrix/json") + "?" +
	   	    		"origins="+ lat +","+ lon +"&destinations="+ dest +"&mode=walking&sensor=true&language="+ lang +"";     
	   	    
	   	    return googlematrixcalculator(matrixurl,lenght);
	   }	

	/**
	 * Googlematrixcalculator.
	 *
	 * @param gurl the gurl
	 * @param lenght the number of destinations
	 * @return the store distances
	 */
	private StoreDistance[] googlematrixcalculator(String[] gurl,Integer lenght){
		// Sized to the destination count as a fallback; an OK reply replaces it with an array
		// sized to the number of elements returned.
		StoreDistance[] distances =  new StoreDistance[lenght];
		try {
			URL url = new URL(gurl[0]);

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			// Output stays off: on Android it would turn the GET into a POST.
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			// Read input from stream
			InputStream inStream = urlConnection.getInputStream();
			// create json object from content
			BufferedReader bReader = new BufferedReader(
					new InputStreamReader(inStream));
			String response = "", temp;

			while ((temp = bReader.readLine()) != null) {
				response += temp;
			}
			bReader.close();
			inStream.close();
			urlConnection.disconnect();
			JSONObject object = (JSONObject) new JSONTokener(response)
					.nextValue();
			String status = object.getString("status").toString();
			// The top-level status is compared case-insensitively; any other value leaves every
			// entry null, which makes the caller skip the reordering.
			if (status.toUpperCase().equals("OK")) {
				// Read the json object and extract the time

				JSONArray array = object.getJSONArray("rows").getJSONObject(0).getJSONArray("elements");
				distances = new StoreDistance[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject routes = array.getJSONObject(i);
					if (routes.getString("status").equals("OK")){
					// The duration value, in seconds, is used for sorting, and its text form
					// becomes the label shown in the list.
					int duration = routes.getJSONObject("duration").getInt("value");
					String durationtext = routes.getJSONObject("duration").getString("text");
					StoreDistance currentStoreDistance = new StoreDistance();
					currentStoreDistance.setDistString(durationtext);
					currentStoreDistance.setDistVal(duration);
					currentStoreDistance.setIndexList(i);
					distances[i] = currentStoreDistance;
					} else {
						distances[i] = null;
					}
				}
			} else {
				for(int i = 0; i < lenght ; i++) {
					distances[i] = null;
				}
			}
		} catch (MalformedURLException e) {
			
			Log.e("Tagggggg", "Error processing Distance Matrix API URL");
			// On any URL, connection or parsing error the method returns null, and the caller
			// falls back to the unranked list.
			distances = null;
		} catch (IOException e) {
			
			System.out.println("Error connecting to Distance Matrix");
			distances = null;
		} catch (JSONException e) {
			
			System.out.println("Error JsonParsing the Distance Matrix");
			e.printStackTrace();
			distances = null;
		}

		return distances;
	}

	
	
	

}
