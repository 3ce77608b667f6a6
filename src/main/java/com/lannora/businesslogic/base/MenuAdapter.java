package com.lannora.businesslogic.base;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannora.R;

import java.util.List;

/**
 * Rows of the side menu: icon and (HTML) title; the active row gets the unSelected colour and a
 * black label, the others the selected colour and a white label.
 */
public class MenuAdapter extends BaseAdapter {

    public interface MenuListener {
        void onActiveViewChanged(View v);
    }

    private final Context context;
    private final List<SideDrawerItem> items;
    private final int selected;
    private final int unSelected;
    private MenuListener mListener;
    private int mActivePosition = -1;
    private int mPrevActivePosition = -1;

    public MenuAdapter(Context context, List<SideDrawerItem> items, int selected, int unSelected) {
        this.context = context;
        this.items = items;
        this.selected = selected;
        this.unSelected = unSelected;
    }

    public void setListener(MenuListener listener) {
        mListener = listener;
    }

    public void setActivePosition(int activePosition) {
        mActivePosition = activePosition;
        notifyDataSetChanged();
    }

    public int getmActivePosition() {
        return mActivePosition;
    }

    public int getmPrevActivePosition() {
        return mPrevActivePosition;
    }

    public void setmPrevActivePosition(int prevActivePosition) {
        mPrevActivePosition = prevActivePosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            float dp = context.getResources().getDisplayMetrics().density;
            int pad = (int) (10 * dp);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(context);
            icon.setId(R.id.menuImage);
            row.addView(icon, new LinearLayout.LayoutParams((int) (28 * dp), (int) (28 * dp)));
            TextView label = new TextView(context);
            label.setId(R.id.menuLabel);
            label.setPadding(pad, 0, 0, 0);
            label.setTextSize(16);
            row.addView(label);
            v = row;
        }
        SideDrawerItem item = items.get(position);
        boolean active = position == mActivePosition;
        ((ImageView) v.findViewById(R.id.menuImage)).setImageResource(item.mIconRes);
        TextView label = (TextView) v.findViewById(R.id.menuLabel);
        label.setText(Html.fromHtml(item.mTitle));
        label.setTextColor(active ? Color.BLACK : Color.WHITE);
        v.setBackgroundColor(active ? unSelected : selected);
        v.setTag(R.id.mdActiveViewPosition, position);
        if (active && mListener != null) {
            mListener.onActiveViewChanged(v);
        }
        return v;
    }
}
