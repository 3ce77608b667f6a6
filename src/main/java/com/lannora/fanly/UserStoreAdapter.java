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

    public UserStoreAdapter(Context c, List<UserStore> stores) {
        mContext = c;
        Stores = stores;
    }

    public int getCount() {
        return Stores != null ? Stores.size() : 0;
    }

    public Object getItem(int i) {
        return Stores.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View v, ViewGroup vg) {

        UserStore store = Stores.get(i);
        Store storeDetails = null;

        try {
            storeDetails = (Store) new Store().getObjectFromDb(mContext, "Id=" + store.Store_Id, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        if (v == null) {
            LayoutInflater inflater = ((MainActivity) mContext).getLayoutInflater();
            v = inflater.inflate(R.layout.storecell, null);
        }
        // a followed store that the sync has not stored yet is left empty
        if (storeDetails == null)
            return v;

        TextView lblStoreName = (TextView) v.findViewById(R.id.storeName);
        TextView lblStoreAddress = (TextView) v.findViewById(R.id.storeAddress);
        TextView lblStorePoints = (TextView) v.findViewById(R.id.storePoints);
        ImageView imgCategory = (ImageView) v.findViewById(R.id.storeImage);

        lblStoreName.setText(storeDetails.Name);
        lblStorePoints.setText(store.Points + "pt.");
        lblStoreAddress.setText(storeDetails.Address + " " + storeDetails.HousingNumber + (storeDetails.HousingNumberAddon != null ? storeDetails.HousingNumberAddon : "") + ", " + storeDetails.City);

        int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + storeDetails.ShopCategory_Id + "white", "drawable", MainActivity.getAppContext().getPackageName());
        imgCategory.setImageResource(id);

        return v;
    }
}
