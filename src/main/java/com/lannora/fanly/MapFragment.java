/*
 * Shows the store map screen: the nested Google map is fetched lazily, and stores read from the
 * local database become clustered markers whose clicks and info-window clicks come back to this
 * fragment. The camera starts on a recent last known fix or waits for a single fresh update from
 * GPS and network, and a store position left in the Fanly preferences is applied once. An
 * autocomplete search field zooms to the chosen store and opens its info window. Buttons in the
 * hosting activity open vouchers, stores and a check-in dialog, and location updates are dropped
 * when the view is destroyed.
 */
package com.lannora.fanly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.UserStore;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class MapFragment extends BaseFragment implements ClusterManager.OnClusterClickListener<MyItem>, ClusterManager.OnClusterInfoWindowClickListener<MyItem>, ClusterManager.OnClusterItemClickListener<MyItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MyItem>, LocationListener {

	private GoogleMap mMap;
	
	private ClusterManager<MyItem> mClusterManager;
    
    /**
     * Only written by the search item handler, which sets it to false when the picked entry has no
     * name.
     */
    Boolean radiusOn = true;

	/**
	 * Filled once from the database in onViewCreated; it stays null if that load throws, and
	 * setItems then adds no markers.
	 */
	ArrayList<Store> storeList;

	Location currentLocation;
	LocalizableString local = new LocalizableString();

    AutoCompleteTextView actv;
    
    SearchAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map, container, false);
	}

    //basic prefs setup
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	

		actv = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView1);
		// The map is fetched first because the camera moves, the cluster manager and the listeners
		// below all need it.
		setUpMapIfNeeded();

        //GA
		// Get tracker.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Kaart");
		
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

        //compass button visible
        ImageButton compassButton = (ImageButton) getActivity().findViewById(R.id.btnCompassButton);
        compassButton.setVisibility(Button.VISIBLE);
        
        compassButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	centerMapOnMyLocation();
            }
        });
				
		//Map functie
		Button voucherButton = (Button) getActivity().findViewById(R.id.btnMyVouchers);
				
		voucherButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					mainActivity.setFragment(new MyVouchers());
				}
			});
        
        Button cameraButton = (Button) getActivity().findViewById(R.id.btnCamera);
		
        cameraButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
        		// A new check-in dialog is built on every tap; both of its buttons dismiss it,
        		// replace the content with a screen at position 3 and close the side menu.
        		LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		
        		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        		View dialogView = inflater.inflate(R.layout.diag_inchecken, null);
        		dialogBuilder.setView(dialogView);
        		final AlertDialog incheckendiag = dialogBuilder.create();
        		
        		TextView title = (TextView) dialogView.findViewById(R.id.tvLogin);
        		TextView desc = (TextView) dialogView.findViewById(R.id.sharesrtv);
        		
        		title.setText(local.LocalizedString("IncheckenTitle"));
        		desc.setText(local.LocalizedString("IncheckenDesc"));
        		
        		ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
        		crossBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	incheckendiag.dismiss();
                    }
        		});
        		
        		Button gotoqr = (Button) dialogView.findViewById(R.id.qrcheck);
        		gotoqr.setText(local.LocalizedString("IncheckenQR"));
        		
        		gotoqr.setOnClickListener(new View.OnClickListener(){
        	        public void onClick(View v) {
        	        	incheckendiag.dismiss();
        	        	mainActivity.setFragment(new QRScanner(), 3);
        	    		mainActivity.mAdapter.setmPrevActivePosition(3);
        	    		mainActivity.mMenuDrawer.closeMenu();
                    }
                });
        		
        		Button beac = (Button) dialogView.findViewById(R.id.beaconcheck);
        		beac.setText(local.LocalizedString("IncheckenAuto"));
        		
        		beac.setOnClickListener(new View.OnClickListener(){
        	        public void onClick(View v) {
        	        	incheckendiag.dismiss();
        	        	mainActivity.setFragment(new FragmentAutobeacon(), 3);
        	    		mainActivity.mAdapter.setmPrevActivePosition(3);
        	    		mainActivity.mMenuDrawer.closeMenu();
                    }
                });
        		
                incheckendiag.show();
            }
        });
        
        Button storeButton = (Button) getActivity().findViewById(R.id.btnMyStores);
		
		storeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					mainActivity.setFragment(new MyStores());
				}
			});	
		
		
		//setup map to center in current location if location was used less than 5 minutes before moving to this fragment, if not request location updates
		mLocationManager = (LocationManager) mainActivity.getSystemService(mainActivity.LOCATION_SERVICE);	
		
    	Location location = getGPS();
    	// 300000 ms is five minutes. A fix taken 4 minutes ago has a time greater than now minus
    	// 300000, so the map centers at zoom 12 and no updates are requested; a 6-minute-old fix,
    	// or none, takes the else branch.
    	if(location!=null&&location.getTime()>Calendar.getInstance().getTimeInMillis()-300000){//if location found and time was less then 5 minutes
    		getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 12));
    		LastLocation=location;
    	}else{//if no location use lists gps to locate
    		// A minTime and minDistance of 0 ask for every update; onLocationChanged unregisters
    		// after the first one, so whichever provider answers first wins.
    		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    			mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,0,0, this);
    		}
    		mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,0,0, this);
    	}
	
		// Created after the map exists and before setItems, which adds the markers and hooks this
		// manager's listeners to the map.
		mClusterManager = new ClusterManager<MyItem>(mainActivity, getMap(), R.drawable.shopssmall);
		getMap().setOnCameraChangeListener(mClusterManager);
		
		Store store = new Store();
		
		try {
			// Null selection and arguments load every store; on a reflection exception storeList
			// stays null.
			storeList = store.getFromDb(MainActivity.getAppContext(), null, null);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (java.lang.InstantiationException e1) {
			e1.printStackTrace();
		}				

		setItems();

        SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
        String la = preferences.getString("StoreLat", "");
        String lo = preferences.getString("StoreLon", "");

        // A store position left under StoreLat and StoreLon zooms the map to 25 and is then
        // cleared, so it acts once. Both values must be non-empty, and a value that is not a float
        // makes parseFloat throw NumberFormatException.
        if(!"".equals(la) && !"".equals(lo)){
            float Lat = Float.parseFloat(la);
            float Lon = Float.parseFloat(lo);
            preferences.edit().putString("StoreLat", "").commit();//remove location
            preferences.edit().putString("StoreLon", "").commit();
            LatLng storeLocation = new LatLng(Lat, Lon);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(storeLocation, 25));
        }
	}
	
	/**
	 * Turns on the my-location layer, then zooms to 12 on the last known fix from getGPS; with no
	 * fix the camera stays where it is.
	 */
	private void centerMapOnMyLocation() {
        mMap.setMyLocationEnabled(true);
        currentLocation = getGPS();

        if(currentLocation != null){
        	LatLng myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        	mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 12));
        }
	}
	
	/**
	 * Returns the last known fix of the enabled provider that comes latest in getProviders order
	 * and has one. It returns null when no enabled provider has a fix, including when the list is
	 * empty.
	 */
	private Location getGPS() {
		LocationManager lm = (LocationManager)mainActivity.getSystemService(Context.LOCATION_SERVICE); 
		List<String> providers = lm.getProviders(true); 

		/* Loop over the providers backwards, and break out of the loop at the first known location*/ 
		Location l = null; 

		for (int i=providers.size()-1; i>=0; i--) { 
			l = lm.getLastKnownLocation(providers.get(i)); 
			if (l != null) break; 
		}
		return l;
	}
	

    /**
     * Turns each stored shop into a MyItem with its position, category icon and id, and adds them
     * all to the cluster manager. It routes the map's camera, marker and info-window events
     * through the manager to this fragment's callbacks, and it also wires up the search field.
     */
    private void setItems() {
        List<MyItem> items = new ArrayList<MyItem>();

        if(storeList != null){
            for (int i=0;i<storeList.size();i++){    
            	Store s = storeList.get(i);
            	
            	//drawables ophalen
            	int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + s.ShopCategory_Id + "white", "drawable", MainActivity.getAppContext().getPackageName());
            	
                items.add(new MyItem(s.Lat,s.Lon, BitmapFactory.decodeResource(getResources(), id), s.Id));   
            }
        }

        mClusterManager.addItems(items);
        getMap().setOnCameraChangeListener(mClusterManager);
        getMap().setOnMarkerClickListener(mClusterManager);
        getMap().setOnInfoWindowClickListener(mClusterManager);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        
        // This adapter draws every info window on the map, including the ones opened from cluster
        // items.
        getMap().setInfoWindowAdapter(new StoreInfoWindowAdapter());
        //search
      
        
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
            	hideKeyboard();
        }});
        
        adapter = new SearchAdapter(mainActivity, R.layout.searchlist_item, storeList);
        
        actv.setAdapter(adapter);
        	
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				final Store s = (Store) parent.getItemAtPosition(position);
				
				// A picked entry with a name is treated as a real store; otherwise the list is
				// refreshed and reopened below.
				if(s.Name != null){
					
					// The wait starts only once the zoom-20 animation has finished; a cancelled
					// animation does nothing.
					getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(s.Lat,s.Lon), 20), new GoogleMap.CancelableCallback() {
						      @Override
						      public void onFinish() {
						    	
						          Handler handlerTimer = new Handler();
						    	  // The 200 ms delay leaves time for the cluster manager, which
						    	  // reacts to the camera change, to render markers before they are
						    	  // searched.
						    	  handlerTimer.postDelayed(new Runnable() {
						    	    public void run() {
						    	      
						    		  Collection<Marker> markers= mClusterManager.getMarkerCollection().getMarkers();
						    		  
						    		  System.out.println("Marker Count: "+markers.size() );
						    		  
						    		  for(Marker marker: markers){
						    			  System.out.println("Marker: "+marker.getTitle() );
						    			  System.out.println("Store: "+s.Id );
						    			  // Marker titles are parsed as store ids here, so a
						    			  // missing or non-numeric title makes parseInt throw; a
						    			  // matching marker opens its info window.
						    			  if(Integer.parseInt(marker.getTitle())==s.Id){
						    				  marker.showInfoWindow();
						    				  System.out.println("Markertje showe!" );
						    			    }
						    		  }
						    		  hideKeyboard();
						    	      }
						    	    }, 200);
						      }
									  @Override public void onCancel() { }
								} );
                    
                } else {
                	radiusOn = false;
                    // Setting the text to itself fires the text-changed listener again, and the
                    // dropdown is reopened 100 ms later.
                    actv.setText(actv.getText());
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                        	actv.showDropDown();

                        }
                    }, 100);
                }
			}
        	
        });
        // The listener gets this fragment and the same store list as the adapter.
        actv.addTextChangedListener(new CustomAutoCompleteTextChangedListener(mainActivity, this, storeList));
   }
       

	
	
	/**
	 * Hides the soft keyboard using the window token of whichever view has focus; it does nothing
	 * when no view is focused.
	 */
	public void hideKeyboard() {
	    InputMethodManager inputMethodManager =(InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focus = mainActivity.getCurrentFocus();
	    if (focus != null) {
	        inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	    }
	}
	

	@Override
	public boolean onClusterClick(Cluster<MyItem> cluster) {
		System.out.println("ONCLICKCLUSTER");
		hideKeyboard();
		// Returning true consumes the click, so the map neither moves nor opens a window for the
		// cluster.
		return true;
	}


	@Override
	public void onClusterInfoWindowClick(Cluster<MyItem> cluster) {
		System.out.println("ONCLICKINFOCLUSTER");
		hideKeyboard();
	}


	@Override
	public boolean onClusterItemClick(MyItem item) {
		System.out.println("ONCLICKITEM");
		hideKeyboard();
		// Returning false keeps the map's default handling, so it centers on the marker and shows
		// the info window built by StoreInfoWindowAdapter.
		return false;
	}


	@Override
	public void onClusterItemInfoWindowClick(MyItem item) {
		System.out.println("ONCLICKINFOITEM "+item.getId());
		hideKeyboard();
		
		SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
		// The chosen store id is handed on through the Fanly preferences under StoreId and
		// committed before StoreView is pushed.
		preferences.edit().putInt("StoreId", item.getId()).commit();
		mainActivity.pushFragment(new StoreView());	    				
	
		ImageButton compassButton = (ImageButton) getActivity().findViewById(R.id.btnCompassButton);
	    // The compass button belongs to the activity, so it is hidden here when leaving for the
	    // store screen.
	    compassButton.setVisibility(Button.INVISIBLE);
	}
	
    /**
     * Fetches the map from the nested fragment with id gmap on first use only, and turns off its
     * zoom controls at that point.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.gmap))
                    .getMap();
            
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }
    }
    
    /**
     * Initializes the map on demand before returning it, so callers never read the field before
     * setUpMapIfNeeded has run.
     */
    protected GoogleMap getMap() {
    	setUpMapIfNeeded();
    	return mMap;
    }
    
    @Override
    public void onDestroyView() {
        // A fix asked for in onViewCreated that has not come by now is no longer waited for.
        mLocationManager.removeUpdates(this);
        super.onDestroyView();
    }

    @Override
	public void onDetach() {
        // The nested map fragment is removed on detach so the gmap id is not left holding an old
        // map the next time this layout is inflated. A destroyed activity takes it along.
        SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.gmap);
        if (f != null && !getActivity().isDestroyed())
            getFragmentManager().beginTransaction().remove(f).commit();
        
        ImageButton compassButton = (ImageButton) getActivity().findViewById(R.id.btnCompassButton);
        compassButton.setVisibility(Button.INVISIBLE);
        super.onDetach();
    }
    
	/**
	 * One view is inflated per adapter and reused for every marker; each call rewrites its icon,
	 * name and points before returning it.
	 */
	class StoreInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mymarkerview=mainActivity.getLayoutInflater().inflate(R.layout.multi_profile, null);

		@Override
		public View getInfoWindow(Marker marker) {
			marker.setInfoWindowAnchor(2.25f, 1.05f);
			
			ImageView categoryImage=(ImageView) mymarkerview.findViewById(R.id.imageView1);
			Store s=null;
			UserStore us=null;
			
			try {
				// The marker title is taken as the store id: title 42 becomes the condition
				// Store.Id=42, and the user's row is then found by Store_Id.
				s = new Store().getObjectFromDb(MainActivity.getAppContext(), "Store.Id="+marker.getTitle() , null);
				us = new UserStore().getObjectFromDb(MainActivity.getAppContext(), "Store_Id="+s.Id, null);
				System.out.println("MARKER TITLE: "+marker.getTitle());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			}
			
			int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + s.ShopCategory_Id + "white", "drawable", MainActivity.getAppContext().getPackageName());
        	
			categoryImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), id));
			
			TextView name=(TextView) mymarkerview.findViewById(R.id.Name);
			name.setText(s.Name);
			
			TextView punten=(TextView) mymarkerview.findViewById(R.id.Points);
			// When the store has no UserStore row, the window shows 0 points.
			if(us!=null)
				punten.setText(""+us.Points+" " + local.LocalizedString("Points"));
			else
				punten.setText("0 " + local.LocalizedString("Points"));
			
			mymarkerview.setPadding(0, 0, 0, 0);
			render(marker,mymarkerview);
			return mymarkerview;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Returning null here works because getInfoWindow supplies a full view; the map only
			// asks for contents when that view is null.
			return null;
		}

		private void render(Marker marker, View view) {
			
		}

	}
	
	/**
	 * Set in onViewCreated, and used by onLocationChanged and onDestroyView to stop updates.
	 */
	LocationManager mLocationManager;
	/**
	 * Holds the fix the camera was last centered on, from onViewCreated or onLocationChanged.
	 */
	Location LastLocation;
	
	@Override
	public void onLocationChanged(Location location) {
		System.out.println("GOT Location "+location);
		if(location != null) {
			// The first fix moves the camera to zoom 10. Every update registered for this listener
			// is then removed, so only one update is acted on.
			getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 10));
			LastLocation = location;
			mLocationManager.removeUpdates(this);
		}
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	
}
