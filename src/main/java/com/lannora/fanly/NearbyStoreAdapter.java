/*
 * Lists nearby stores with name, address, category icon, an optional walking distance and a plus
 * or tick marker. The checkedstores array holds one state per store. getItem flips that state and
 * getView draws the marker from it, sometimes resetting it. As a result, any call to getItem,
 * including through getItemAtPosition, changes what the row shows next.
 */
package com.lannora.fanly;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;

import java.util.List;

public class NearbyStoreAdapter extends BaseAdapter {
	
	Context mContext;

	int layoutResourceId;
	List<Store> Stores;
	/**
	 * Indexed like Stores; only the first 20 positions are read.
	 */
	String[] distances;
	String[] checkedstores;
	
	LocalizableString local;
	
	public NearbyStoreAdapter(Context mContext, List<Store> objects, String[] distances) {
		    
		this.mContext = mContext;
		this.Stores = objects;
		this.distances = distances;
		
		// Sized once from objects, so objects must be non-null here even though getCount tolerates
		// a null list; every state starts as null.
		this.checkedstores = new String[objects.size()];
		
		this.local = new LocalizableString();
	
	}	
	
	@Override
    public int getCount() {
        return Stores != null ? Stores.size() : 0;
    }
	
	 @Override
	    public Object getItem(int position) {
		 // null or "no" becomes "yes" and "yes" becomes null, so two calls restore the state.
		 if(checkedstores[position] == null || checkedstores[position].equals("no"))
		 {
			 checkedstores[position] = "yes";
		 }
		 else
		 {
			 checkedstores[position] = null;
		 }
	    	
	        return Stores.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) { 
    	
    	
    	String walking = "";
    	
    	
    	Store store = Stores.get(position);
    	
    	// UGLY HACK TO GET DISTANCE IN WALKING
    	if(distances != null && position < 20)
    	{
    		// Builds the distance text from the entry at the same index as the store, followed by
    		// a space and the localized walking suffix.
    		walking = distances[position];
    		walking += " " + local.LocalizedString("nearbyWalk");
    	}
    	
        if (convertView == null) {
            convertView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.nearbystorecell, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.storeName);
        TextView details = (TextView) convertView.findViewById(R.id.storeAddress);
        ImageView cat = (ImageView) convertView.findViewById(R.id.storeImage);

        title.setText(store.Name);
        
        // handling the extra walking distance value
        
        TextView walkingdist = (TextView) convertView.findViewById(R.id.storedistance);
        // The identity comparison holds because walking stays the literal "" unless a distance was
        // appended, and that concatenation always yields a new string.
        if(walking == "")
        {
        	walkingdist.setVisibility(View.GONE);
        }
        else
        {
        	walkingdist.setText(walking);
        	walkingdist.setVisibility(View.VISIBLE);
        	
        }
        
        
        details.setText(store.Address + " " + store.HousingNumber + (store.HousingNumberAddon != null ? store.HousingNumberAddon : "")  + ", " + store.City);
        
        // Resolves a drawable named after the category, e.g. category 4 gives shopcat4white;
        // getIdentifier returns 0 when no such drawable exists.
        int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + store.ShopCategory_Id +"white", "drawable", MainActivity.getAppContext().getPackageName());
        cat.setImageResource(id);
        
        // Show a tick or a plus depending on the checked state of the store
        ImageView addimg = (ImageView) convertView.findViewById(R.id.storeplus);
				
        String imageName = (String) addimg.getTag();
        if(checkedstores[position] == null)
        {
        	addimg.setImageResource(R.drawable.plusmarker);
        }
        else
        {
        	// A tick needs both the "yes" state and the "btnStoreChecked" tag; otherwise the plus
        	// is shown and the state becomes "no", which the next getItem turns back into "yes".
        	if(checkedstores[position].equals("yes") && imageName.equals("btnStoreChecked"))
        	{
        		addimg.setImageResource(R.drawable.tickmarker);
        	}
        	else
        	{
        		addimg.setImageResource(R.drawable.plusmarker);
        		checkedstores[position] = "no";
        	}
        }  
        
        return convertView;
    }

	
}
