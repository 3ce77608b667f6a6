/*
 * Lists vouchers in vouchercell rows, from a list that may mix Voucher and UserVoucher objects. A
 * Voucher row shows its title and its cost in points, and is dimmed when the point balance given
 * at construction falls short of that cost. Any other item is treated as a UserVoucher: its
 * Voucher is looked up by Voucher_Id and only its title is shown. Row views are inflated through
 * the MainActivity the adapter was built with.
 */
package com.lannora.fanly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannora.generatedobjects.UserVoucher;
import com.lannora.generatedobjects.Voucher;

import java.util.List;

/**
 * Adapter for voucher screen
 */
public class VoucherAdapter extends BaseAdapter {

    int layoutResourceId;
    Context mContext;
    List<Object> Vouchers;
    /**
     * The point balance that each Voucher's cost is compared against in getView.
     */
    int countPoints;

    public VoucherAdapter(Context c, List<Object> vouchers, int countPoints) {
        mContext = c;
        Vouchers = vouchers;
        this.countPoints = countPoints;
    }

    public int getCount() {
        // There is no null check here, so the list passed in must not be null.
        return Vouchers.size();
    }

    public Object getItem(int i) {
        // Every position yields null, so callers cannot fetch items through the adapter.
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View v, ViewGroup vg) {

        Object voucherObj = Vouchers.get(i);

        if (voucherObj instanceof Voucher) {
            Voucher voucher = (Voucher) voucherObj;
            if (v == null) {
                LayoutInflater inflater = ((MainActivity) mContext).getLayoutInflater();
                v = inflater.inflate(R.layout.vouchercell, null);
            }

            TextView lblVoucherTitle = (TextView) v.findViewById(R.id.voucherTitle);
            TextView lblVoucherPoints = (TextView) v.findViewById(R.id.voucherPoints);


            lblVoucherTitle.setText(voucher.Title);
            lblVoucherPoints.setText(voucher.Points + "pt");


            // With 50 points, an 80-point voucher is drawn at 20% opacity and a 50-point one at
            // full opacity. The else branch resets alpha because a recycled row may still be
            // dimmed.
            if (countPoints < voucher.Points) {
                lblVoucherTitle.setAlpha((float) 0.2);
                lblVoucherPoints.setAlpha((float) 0.2);
            } else {
                lblVoucherTitle.setAlpha(1);
                lblVoucherPoints.setAlpha(1);
            }
        } else {
            // Any item that is not a Voucher must be a UserVoucher, or this cast throws
            // ClassCastException.
            UserVoucher userVoucher = (UserVoucher) voucherObj;

            if (v == null) {
                LayoutInflater inflater = ((MainActivity) mContext).getLayoutInflater();
                v = inflater.inflate(R.layout.vouchercell, null);
            }

            TextView lblVoucherTitle = (TextView) v.findViewById(R.id.voucherTitle);

            Voucher sVoucher = null;
            try {
                // Unlike the other adapters' voucher lookup, the id goes in unquoted, as in Id=7,
                // and the application context is passed instead of mContext.
                sVoucher = new Voucher().getObjectFromDb(MainActivity.getAppContext(), "Id=" + userVoucher.Voucher_Id, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            // A failed lookup sets a null title, which TextView shows as empty.
            lblVoucherTitle.setText(sVoucher != null ? sVoucher.Title : null);
        }


        return v;
    }
}
