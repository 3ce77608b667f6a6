/*
 * Feeds a list of UserStore rows into a list view, one storecell row per followed store. For each
 * row getView asks getObjectFromDb for the Store whose Id matches the row's Store_Id. It then
 * fills in the store name, address, the row's own points and a category icon picked by resource
 * name. The Context given to the constructor must be a MainActivity, whose inflater builds new
 * rows, while MainActivity.getAppContext() supplies the resources for the icon.
 */
package com.lannora.fanly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.UserStore;

import java.util.List;

/**
 * Adapter for userstore list
 */
public class UserStoreAdapter extends BaseAdapter {

    Context mContext;
    List<UserStore> Stores;
    int layoutResourceId;

    public UserStoreAdapter(Context context, List<UserStore> stores) {
        mContext = context;
        Stores = stores;
    }

    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return Stores != null ? Stores.size() : 0;
    }

    public Object getItem(int position) {
        return Stores.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        UserStore store = Stores.get(position);
        Store storeDetails = null;

        try {
            // Either reflection exception is only printed, leaving storeDetails null so the row
            // takes the early return below.
            storeDetails = new Store().getObjectFromDb(mContext, "Id=" + store.Store_Id, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        if (convertView == null) {
            // Throws ClassCastException if the adapter was built with any Context other than a
            // MainActivity.
            LayoutInflater inflater = ((MainActivity) mContext).getLayoutInflater();
            convertView = inflater.inflate(R.layout.storecell, null);
        }
        // a followed store that the sync has not stored yet is left empty
        if (storeDetails == null)
            return convertView;

        TextView lblStoreName = (TextView) convertView.findViewById(R.id.storeName);
        TextView lblStoreAddress = (TextView) convertView.findViewById(R.id.storeAddress);
        TextView lblStorePoints = (TextView) convertView.findViewById(R.id.storePoints);
        ImageView imgCategory = (ImageView) convertView.findViewById(R.id.storeImage);

        lblStoreName.setText(storeDetails.Name);
        // Points come from the UserStore link, not from the Store, so 40 shows as "40pt.".
        lblStorePoints.setText(store.Points + "pt.");
        // A null addon becomes an empty string: Address "Main St", number 12, addon "b", City
        // "Town" gives "Main St 12b, Town", and with no addon "Main St 12, Town".
        lblStoreAddress.setText(storeDetails.Address + " " + storeDetails.HousingNumber + (storeDetails.HousingNumberAddon != null ? storeDetails.HousingNumberAddon : "") + ", " + storeDetails.City);

        // The drawable is found by name, so ShopCategory_Id 3 looks up "shopcat3white";
        // getIdentifier returns 0 when no drawable has that name.
        int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + storeDetails.ShopCategory_Id + "white", "drawable", MainActivity.getAppContext().getPackageName());
        imgCategory.setImageResource(id);

        return convertView;
    }
}
