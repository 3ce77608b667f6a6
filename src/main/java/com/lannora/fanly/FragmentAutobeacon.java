/*
 * Runs a beacon search screen. When the view is created it shows a store picture, switches
 * Bluetooth on through setBluetooth, asks the main activity to start beacon scanning, and
 * schedules nobeacondetected's 15-second dialog on the handler. Each way out (the stop button, the
 * dialog's scan button, onStop and onDetach) calls untriggerbeac before setBluetooth(false), and
 * onStop sets the stopped flag that onStart reads to restart both. The picture URL is read from
 * the "Fanly" preferences under "strpicbeac" and cleared after one load. Turning Bluetooth on can
 * run verifyBluetooth, which in turn rebuilds the side menu through resetmenu.
 */
package com.lannora.fanly;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.UserStore;
import com.lannora.helpers.Helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Fragment that turns Bluetooth on, starts beacon scanning through the main activity and offers a
 * fallback dialog after 15 seconds. Scanning and Bluetooth are switched off again on stop (and on
 * again at the next start), on detach and from every button that leaves the screen.
 */
public class FragmentAutobeacon extends BaseFragment {

    /**
     * Created in onViewCreated and created again in resetmenu. Every label on this screen and in
     * its dialogs is looked up through it by key, so it must be set before setBluetooth(true) can
     * reach verifyBluetooth.
     */
    LocalizableString local;
    /**
     * Main-thread handler that holds the delayed no-beacon runnable. onDetach clears it so the
     * dialog cannot be built after the fragment is detached.
     */
    final Handler handler = new Handler();
    // Set by onStop, so onStart knows scanning and Bluetooth have to be turned on again.
    private boolean stopped;
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_autoscan, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get strings
        local=new LocalizableString();

        //store image foto
       final ImageView storepic = (ImageView) mainActivity.findViewById(R.id.beacstoreimage);
        // The title, description, picture and stop button are looked up in the activity's view
        // hierarchy, not in the passed view, so they must already be attached there when this
        // runs.
        TextView beaconTitle = (TextView) getActivity().findViewById(R.id.titlebeac);
        TextView beaconDesc = (TextView) getActivity().findViewById(R.id.messagebeac);
        beaconTitle.setText(local.LocalizedString("BeaconSearchTitle"));
        beaconDesc.setText(local.LocalizedString("BeaconSearchDesc"));

        // The picture URL and the side-menu counters both live in the application context's
        // private "Fanly" preferences file.
        final SharedPreferences preferences=MainActivity.getAppContext().getSharedPreferences("Fanly",Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor= preferences.edit();

      // An empty or missing "strpicbeac" entry selects the bundled logo. Any other value is
      // treated as an image URL and downloaded off the main thread.
      if(!preferences.getString("strpicbeac","").equals("")) {

          new AsyncTask<Void, Void, Bitmap>() {
              @Override
              protected Bitmap doInBackground(Void... params) {
                  URL url = null;
                  Bitmap bmp = null;
                  // A malformed URL or a failed connection is only logged and leaves bmp null.
                  // BitmapFactory.decodeStream also returns null for data it cannot decode, so a
                  // null result reaches onPostExecute in every failure case.
                  try {
                      url = new URL(preferences.getString("strpicbeac", ""));
                      bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());

                  } catch (MalformedURLException e) {
                      e.printStackTrace();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }

                  return bmp;

              }

              @Override
              protected void onPostExecute(Bitmap result) {
                  // Runs on the main thread. The downloaded picture gets 30-pixel padding, against
                  // 53 for the fallback logo.
                  storepic.setImageBitmap(Helper.getRoundedBitmap(result));
                  storepic.setPadding(30, 30, 30, 30);
                  // The entry is cleared once the task finishes, whether or not a bitmap came
                  // back, so each stored URL is fetched on one visit only.
                  editor.putString("strpicbeac", "").commit();
              }
          }.execute();

      }else {
          // Fallback when no URL is stored: the logo is centred with the larger 53-pixel padding.
          Drawable myDrawable = getResources().getDrawable(R.drawable.fanlogo2);
          storepic.setScaleType(ImageView.ScaleType.FIT_CENTER);
          storepic.setPadding(53, 53, 53, 53);
          storepic.setImageDrawable(myDrawable);
      }


        //turn bluetooth on
        setBluetooth(true);
            //start with scanning beacons (scans until detected)
        mainActivity.triggerbeacon();

        //button to stop scanning
        final Button stopScanbtn=(Button)mainActivity.findViewById(R.id.stopbeacscanbtn);
        stopScanbtn.setText(local.LocalizedString("BeaconStopSearching"));
        // Scanning is stopped before Bluetooth goes off. MyStores is then set with the value 2
        // passed to setFragment, and the side menu is opened.
        stopScanbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //untrigger scanning, bluetooth off, go back to mystores, open menu
                mainActivity.untriggerbeac();
                setBluetooth(false);
                mainActivity.setFragment(new MyStores(),2);
                mainActivity.mMenuDrawer.openMenu();

            }
        });

        //set timer for 15 seconds, if not beacon found => show back to qr
        nobeacondetected();


    }

   //if no storebeac found after 15 seconds
    public void nobeacondetected () {
        // Posts one runnable 15000 ms ahead. Each call adds one more, so the retry button re-arms
        // the timer without repeating the scan setup. Nothing here stops scanning while the dialog
        // waits.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Needs the fragment to still be attached when this runs. onDetach removing the
                // pending callbacks provides that.
                LayoutInflater dialogInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                View dialogView = dialogInflater.inflate(R.layout.diag_successqrvouch, null);
                dialogBuilder.setView(dialogView);
                final AlertDialog noBeaconDialog = dialogBuilder.create();

                TextView titletvconf = (TextView) dialogView.findViewById(R.id.redeemttl);
                TextView tvconf = (TextView) dialogView.findViewById(R.id.redeemdesc);

                titletvconf.setText(local.LocalizedString("BeaconFailTitle"));
                // Only the title is filled in; the layout's description view is hidden.
                tvconf.setVisibility(View.GONE);

                ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
                // The cross only dismisses. Scanning and Bluetooth stay on and no new timer is
                // posted, so the dialog does not return by itself.
                crossBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noBeaconDialog.dismiss();

                    }
                });


                final Button checkbtn = (Button) dialogView.findViewById(R.id.checkqrbtn);
                checkbtn.setBackgroundResource(R.drawable.roundedshapefanlyblue);
                checkbtn.setText(local.LocalizedString("BeaconFailRetry"));
                // Retry dismisses and calls nobeacondetected again, which posts a fresh 15-second
                // timer. Scanning was never stopped, so it is not restarted.
                checkbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noBeaconDialog.dismiss();

                        nobeacondetected();
                    }
                });


                Button cancelqrcheck = (Button) dialogView.findViewById(R.id.cancelcheckbtn);
                cancelqrcheck.setText(local.LocalizedString("BeaconFailScan"));
                cancelqrcheck.setBackgroundResource(R.drawable.roundedshapefanlydarkblue);

                // Switches from beacon search to QR scanning with the same teardown order as the
                // stop button. It then sets QRScanner with the value 3 and opens the side menu.
                cancelqrcheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noBeaconDialog.dismiss();
                        mainActivity.untriggerbeac();
                        setBluetooth(false);
                        mainActivity.setFragment(new QRScanner(),3);
                        mainActivity.mMenuDrawer.openMenu();
                    }
                });



                noBeaconDialog.show();

            }
        }, 15000);

    }

    /**
     * Enables or disables the bluetooth
     *
     * @param enable true to enable bluetooth, false to disable bluetooth
     */
    public boolean setBluetooth(boolean enable) {
        // getDefaultAdapter() returns null on devices without Bluetooth: there is nothing to
        // switch then, and turning it on shows verifyBluetooth's "no Bluetooth LE" dialog.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, isEnabled is false. A request to turn Bluetooth on then enters the
        // first branch and returns false, and a request to turn it off falls through to return
        // true.
        boolean isEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        // Example: with enable=true and Bluetooth off on API 18 or later, verifyBluetooth runs
        // first, then enable() is requested and its result returned. With enable=true and
        // Bluetooth already on, the state is left alone and true is returned.
        if (enable && !isEnabled) {
            //check if bluetooth is enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                verifyBluetooth();
            }
            return bluetoothAdapter != null && bluetoothAdapter.enable();
        }
        else if (!enable && isEnabled) {
            // Reached only when isEnabled is true, which implies a non-null adapter.
            return bluetoothAdapter.disable();
        }

        // No need to change bluetooth state
        return true;
    }


    /**
     * A RuntimeException, for example from a missing adapter, shows the "no Bluetooth LE" dialog;
     * with Bluetooth off the prompt is shown. The side menu is reset in both cases.
     */
    private void verifyBluetooth() {

        try {
            // setBluetooth calls this only while Bluetooth is off, so the prompt is the usual
            // outcome. enable() is requested right after this returns, so the dialog is showing
            // while the adapter switches on.
            if (!((BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(local.LocalizedString("BluetoothEnabled"));
                builder.setMessage(local.LocalizedString("BluetoothEnableNow"));
                // OK has no click handler and the dismiss listener is empty, so closing this
                // dialog changes no state.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                builder.show();
            }
        } catch (RuntimeException e) {
            // Same shape as the prompt above, with the unsupported-device strings.
            final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(local.LocalizedString("NoBluetoothLE"));
            builder.setMessage(local.LocalizedString("NoSupportBluetoothLE"));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            builder.show();
        }

        // Runs after either dialog, or with none when the adapter already reports enabled. So
        // every enabling call on API 18 or later rebuilds the menu.
        resetmenu();

    }

    //turn bluethooth off when leaving view
    @Override
    public void onStop() {
        // Teardown matches the stop button, and the flag lets onStart undo it. The first onStart
        // after creation sees stopped as false, because onViewCreated has already turned Bluetooth
        // on and started scanning.
        super.onStop();
        //untrigger scanning, bluetooth off
        mainActivity.untriggerbeac();
        setBluetooth(false);
        stopped = true;
    }

    //back on this view after onStop: bluetooth on, scanning again
    @Override
    public void onStart() {
        super.onStart();
        // Only a start that follows onStop re-enables Bluetooth and scanning. The flag is reset
        // first, so a second onStart without a stop does nothing.
        if (stopped) {
            stopped = false;
            setBluetooth(true);
            mainActivity.triggerbeacon();
        }
    }


    //RESET SIDEMENU TO MATCH WHERE WE CAME FROM
    private void resetmenu() {

        // Stays null if the UserStore query throws either reflection exception below; both are
        // only logged.
        List<UserStore> userstoresList = null;

        try {
            userstoresList =new UserStore().getFromDb(MainActivity.getAppContext(), null, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }


        final SharedPreferences preferences=MainActivity.getAppContext().getSharedPreferences("Fanly",Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor= preferences.edit();

        // With a list, the stored count becomes its size, zero included. Without one, a stored
        // zero is written back as zero and any other value is kept, so a failed query leaves the
        // last known count in place.
        if(userstoresList!=null) {
            editor.putInt("storePrefCount", userstoresList.size()).commit();

        }else{
            if(preferences.getInt("storePrefCount",0)==0){
                editor.putInt("storePrefCount",0).commit();
            }
        }

        View v = mainActivity.mMenuDrawer.getMenuView();

        local=new LocalizableString();

        final SideDrawerItem firstItem = mainActivity.items.get(0);
        // An empty first title is treated as a menu not yet filled. An adapter over the current
        // items is installed with position 3 selected before the titles are written below.
        if(firstItem.mTitle.equals("")){

            mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items,
                    mainActivity.selected, mainActivity.unSelected);

            mainActivity.mAdapter.setListener(mainActivity);
            mainActivity.setMenuItemSelected(3);
            final ListView lv = (ListView) v.findViewById(R.id.menuListView);
            lv.setAdapter(mainActivity.mAdapter);

        }

        // Rows 0 to 6 are overwritten in place, so items must already hold at least seven entries.
        // Counts are added in bold markup only when non-zero: a voucherPrefCount of 4 gives the
        // MyVouchers title followed by " <b>(4)</b>".
        mainActivity.items.set(0,new SideDrawerItem(local.LocalizedString("MenuStoresNearbyAndroid"), R.drawable.fanlyradarwhite));
        if(preferences.getInt("voucherPrefCount",0)==0) {
            mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers"), R.drawable.voucher_white));
        }else{
            mainActivity.items.set(1, new SideDrawerItem(local.LocalizedString("MyVouchers")+" <b>("+preferences.getInt("voucherPrefCount",0)+")</b>", R.drawable.voucher_white));

        }
        if(preferences.getInt("storePrefCount",0)!=0) {


        mainActivity.items.set(2,new SideDrawerItem(local.LocalizedString("MyStoresAndroid")+" <b>("+preferences.getInt("storePrefCount",0)+")</b>", R.drawable.storeico));


        }else{
            mainActivity.items.set(2,new SideDrawerItem(local.LocalizedString("MyStoresAndroid"), R.drawable.storeico));

        }
        mainActivity.items.set(3, new SideDrawerItem(local.LocalizedString("CheckScan"), R.drawable.marker_white));
        mainActivity.items.set(4,new SideDrawerItem(local.LocalizedString("MapAndroid"), R.drawable.kaartico));
        mainActivity.items.set(5, new SideDrawerItem(local.LocalizedString("Profile"), R.drawable.profile_white));
        mainActivity.items.set(6, new SideDrawerItem(local.LocalizedString("Howto"), R.drawable.howtoico));

        //SHOW ORIGINAL PREFERENCES

        mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items,
                mainActivity.selected, mainActivity.unSelected);

        // Position 3 is the CheckScan row set just above.
        mainActivity.mAdapter.setActivePosition(3);

        final ListView lv = (ListView) v.findViewById(R.id.menuListView);
        // getChildAt returns only the rows laid out on screen; one not laid out yet is coloured
        // by the adapter set below.
        if (lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null){
            lv.getChildAt(mainActivity.mAdapter.getmActivePosition()).setBackgroundColor(mainActivity.unSelected);
        }
        // The previous position is read from the adapter created just above.
        // setmPrevActivePosition then records 3, so a later rebuild can recolour this row.
        if (mainActivity.mAdapter.getmPrevActivePosition() >= 0){
            lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition()).setBackgroundColor(mainActivity.selected);
        }
        mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter.getmActivePosition());

        mainActivity.mAdapter.setListener(mainActivity);
        // The adapter is set last, so the list rebuilds its rows from the updated items.
        lv.setAdapter(mainActivity.mAdapter);


    }


    @Override
    public void onDetach() {
        // The soft keyboard is hidden only when some view in the activity holds focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        //untrigger scanning, bluetooth off
        mainActivity.untriggerbeac();
        // Bluetooth is switched off while getActivity still returns the activity, before
        // super.onDetach.
        setBluetooth(false);

        super.onDetach();
        // With null as the token, every pending callback and message on this handler is dropped,
        // including the 15-second dialog runnable.
        handler.removeCallbacksAndMessages(null);
    }
}
