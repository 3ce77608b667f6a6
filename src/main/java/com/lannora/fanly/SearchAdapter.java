/*
 * Adapter for store search results that shows each store's name, its full address with postcode,
 * and its category icon. Its filter keeps the list exactly as supplied, so whoever fills the list
 * decides the order and contents. A store with a null name renders as a fixed message row instead
 * of a store.
 */
package com.lannora.fanly;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannora.generatedobjects.Store;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<Store> {
	Context mContext;
	int layoutResourceId;
	List<Store> Stores;

	public SearchAdapter(Context mContext, int layoutResourceId, List<Store> objects) {
		    super(mContext, layoutResourceId, objects);
		    this.layoutResourceId = layoutResourceId;
		    this.mContext = mContext;
		    this.Stores = objects;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        // Reads the same list handed to the superclass, so changes to that list show after
        // notifyDataSetChanged.
        Store store = Stores.get(position);

        if (convertView == null) {
            convertView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.searchlist_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.storeName);
        TextView details = (TextView) convertView.findViewById(R.id.details);
        ImageView cat = (ImageView) convertView.findViewById(R.id.imageView1);
        
        // With a null name, the row shows fixed hint texts and the icon is cleared with resource
        // 0.
        if(store.Name != null){
	        title.setText(store.Name);
	        details.setText(store.Address + " " + store.HousingNumber + (store.HousingNumberAddon != null ? store.HousingNumberAddon : "") + ", " + store.Zipcode + " " + store.City);
	        int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + store.ShopCategory_Id +"white", "drawable", MainActivity.getAppContext().getPackageName());
	        cat.setImageResource(id);
        }
        else{
        	title.setText("Niet meer resultaten binnen 20 km");
        	details.setText("Tik hier om het filter op te heffen");
        	cat.setImageResource(0);
        }
        return convertView;
    }

    // The text listener has already ranked the stores; ArrayAdapter's own filter would match
    // their toString() and drop them all.
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Only the current size is reported and no values are set; this runs on the
                // filter's worker thread.
                FilterResults results = new FilterResults();
                results.count = Stores.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Just redraws from Stores, whatever the constraint was.
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The store's name is the text used for a chosen result.
                return ((Store) resultValue).Name;
            }
        };
    }
}
