/*
 * Shows the user's vouchers as uservouchercell rows. Each row resolves two records in turn: first
 * the Voucher named by the UserVoucher's Voucher_Id, then the Store named by that voucher's
 * Store_Id. It then shows the store name, voucher title, store address and a category icon. The
 * Context must be a MainActivity, which is used to inflate rows.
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
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.generatedobjects.Voucher;

import java.util.List;

/**
 * Adapter for voucher screen
 */
public class UserVoucherAdapter extends BaseAdapter {

    int layoutResourceId;
    Context mContext;
    List<UserVoucher> Vouchers;

    public UserVoucherAdapter(Context c, List<UserVoucher> vouchers) {
        mContext = c;
        Vouchers = vouchers;
    }

    public int getCount() {
        // A null list counts as empty.
        return Vouchers != null ? Vouchers.size() : 0;
    }

    public Object getItem(int i) {
        return Vouchers.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View v, ViewGroup vg) {
        UserVoucher userVoucher = Vouchers.get(i);
        Voucher voucher = null;
        Store store = null;

        try {
            // Ids are quoted in these lookups, as in Voucher.Id='7'. The store lookup runs only
            // when a voucher was found, so otherwise store stays null.
            voucher = new Voucher().getObjectFromDb(mContext, "Voucher.Id='" + userVoucher.Voucher_Id + "'", null);
            if (voucher != null) {
                store = new Store().getObjectFromDb(mContext, "Store.Id='" + voucher.Store_Id + "'", null);
            }
        } catch (IllegalAccessException e) {
            // A reflection failure is only printed and leaves voucher or store null, which sends
            // the row down the blank path below.
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Because a fresh row is inflated whenever store is null, a row with missing data never
        // shows texts left over from a recycled view.
        if (v == null || store == null) {
            LayoutInflater inflater = ((MainActivity) mContext).getLayoutInflater();
            v = inflater.inflate(R.layout.uservouchercell, null);
        }
        // a voucher whose store the sync has not stored yet is left empty (a new row, not a recycled one's texts)
        if (voucher != null && store != null) {
            TextView lblStoreName = (TextView) v.findViewById(R.id.storeName);
            TextView lblVoucherTitle = (TextView) v.findViewById(R.id.voucherTitle);
            TextView lblStoreAddress = (TextView) v.findViewById(R.id.storeAddress);
            ImageView imgCategory = (ImageView) v.findViewById(R.id.storeImage);

            lblStoreName.setText(store.Name);
            lblVoucherTitle.setText(voucher.Title);
            // Same address format as the store list: Address, a space, HousingNumber, the addon if
            // present, a comma, then City.
            lblStoreAddress.setText(store.Address + " " + store.HousingNumber + (store.HousingNumberAddon != null ? store.HousingNumberAddon : "") + ", " + store.City);
            // ShopCategory_Id 5 resolves the drawable "shopcat5white"; the id is 0 when no such
            // drawable exists.
            int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + store.ShopCategory_Id + "white", "drawable", MainActivity.getAppContext().getPackageName());
            imgCategory.setImageResource(id);
        }

        return v;
    }
}
