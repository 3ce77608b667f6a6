/*
 * Explains the app on a swipeable pager, reports a screen view to the analytics tracker, and
 * rebuilds the side menu with the Howto row active. The pager is found through the activity while
 * the page indicator comes from this fragment's own view, and setViewPager links the two. The
 * button sends the user to MyStores and opens the side menu. The menu rebuild follows the same
 * steps as FragmentAutobeacon's resetmenu, but it uses position 6 and reads the store count as
 * stored, without refreshing it from the database.
 */
package com.lannora.fanly;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.generatedobjects.LocalizableString;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

public class HowTo extends BaseFragment {
    private LocalizableString local;
    ViewPager mViewPager;
    Button startFanly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_howto, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get tracker.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Hoe werkt het?");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());



        // Built with the main activity as its context, as Intro does.
        SlidePageAdapter mSlidePageAdapter = new SlidePageAdapter(mainActivity);


        //get strings
        local=new LocalizableString();

        // Looked up in the activity's views, not in the inflated view, so the pager must be
        // attached there.
        mViewPager = (ViewPager) mainActivity.findViewById(R.id.pager);


        //Set slidepageadapter to view pager
        mViewPager.setAdapter(mSlidePageAdapter);


        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.titles);
        // Fill and stroke get the same colour, so the current dot differs from the others only by
        // being filled.
        titleIndicator.setFillColor(0xff3d3d3d);
        titleIndicator.setStrokeColor(0xff3d3d3d);

        //set pages to slider
        titleIndicator.setViewPager(mViewPager);

        //button that goes to the my stores fragment
        startFanly = (Button) view.findViewById(R.id.btnstartFanly);
        startFanly.setText(local.LocalizedString("gotoscaniOS"));
        // setTextSize with a float alone takes scaled pixels.
        startFanly.setTextSize(12);

        startFanly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                MyStores mystoresfrag = new MyStores();

                // The menu is opened before the fragment is replaced.
                mainActivity.mMenuDrawer.openMenu();
                mainActivity.setFragment(mystoresfrag);


            }
        });



        //SET ICONS IN THE SIDEMENU ACCORDING TO WHICH VOUCHERS OR STORES THE USER HAS IN ITS LOCAL DB
        //GET THE VALUES TO SEE IF 1ST TIME STARTUP
        //if voucher count>0 show Vouchers(...)
        //if store count >0 show your stores (...)

        View v = mainActivity.mMenuDrawer.getMenuView();


        local = new LocalizableString();
        final SideDrawerItem firstItem = mainActivity.items.get(0);
        final SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // An empty first title is treated as an unfilled menu. An adapter over the current items
        // is installed with row 6 selected before the titles are written.
        if (firstItem.mTitle.equals("")) {

            mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items,
                    mainActivity.selected, mainActivity.unSelected);

            mainActivity.mAdapter.setListener(mainActivity);
            mainActivity.setMenuItemSelected(6);
            final ListView lv = (ListView) v.findViewById(R.id.menuListView);
            lv.setAdapter(mainActivity.mAdapter);

        }

        // Rows 0 to 6 are replaced in place, so items needs at least seven entries.
        mainActivity.items.set(0, new SideDrawerItem(local.LocalizedString("MenuStoresNearbyAndroid"), R.drawable.fanlyradarwhite));

        if (preferences.getInt("voucherPrefCount", 0) == 0) {
            mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers"), R.drawable.voucher_white));
        } else {
            mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers") + " <b>(" + preferences.getInt("voucherPrefCount", 0) + ")</b>", R.drawable.voucher_white));

        }
        // A non-zero count adds bold markup and the store_white icon. A storePrefCount of 2 gives
        // the MyStoresAndroid title plus " <b>(2)</b>", while zero keeps the plain title with
        // storeico.
        if (preferences.getInt("storePrefCount", 0) != 0) {

            mainActivity.items.set(2, new SideDrawerItem(local.LocalizedString("MyStoresAndroid") + " <b>(" + preferences.getInt("storePrefCount", 0) + ")</b>", R.drawable.store_white));

        } else {
            mainActivity.items.set(2, new SideDrawerItem(local.LocalizedString("MyStoresAndroid"), R.drawable.storeico));

        }
        mainActivity.items.set(3, new SideDrawerItem(local.LocalizedString("CheckScan"), R.drawable.marker_white));
        mainActivity.items.set(4, new SideDrawerItem(local.LocalizedString("MapAndroid"), R.drawable.kaartico));
        mainActivity.items.set(5, new SideDrawerItem(local.LocalizedString("Profile"), R.drawable.profile_white));
        // The Howto row gets the bulb icon here, not the howtoico used by FragmentAutobeacon.
        mainActivity.items.set(6, new SideDrawerItem(local.LocalizedString("Howto"), R.drawable.bulb));


        //SHOW ORIGINAL PREFERENCES

        mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items,
                mainActivity.selected, mainActivity.unSelected);

        // Row 6, Howto, becomes the active position.
        mainActivity.mAdapter.setActivePosition(6);

        final ListView lv = (ListView) v.findViewById(R.id.menuListView);
        // getChildAt counts only the rows laid out on screen; one not laid out yet is coloured by
        // the adapter set below.
        if (lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null) {
            // The active row is coloured unSelected and, below, the previous row selected, using
            // the adapter fields as they are named.
            lv.getChildAt(mainActivity.mAdapter.getmActivePosition()).setBackgroundColor(mainActivity.unSelected);
        }
        // The previous position is read from the adapter just created, not from the one it
        // replaced.
        if (mainActivity.mAdapter.getmPrevActivePosition() >= 0) {
            lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition()).setBackgroundColor(mainActivity.selected);
        }
        // Records 6 as the previous position for the next rebuild.
        mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter.getmActivePosition());

        mainActivity.mAdapter.setListener(mainActivity);
        // The adapter is set last, so the list redraws from the updated items.
        lv.setAdapter(mainActivity.mAdapter);
    }


    @Override
    public void onDetach() {
        // Only defers to the base class.
        super.onDetach();

    }

}
