/*
 * Shows one store as a fragment, picked by the StoreId value in shared preferences. onViewCreated
 * loads the store, its vouchers and the user's UserStore row from the local database, then fills
 * the header, address and opening hours and wires every button. Two voucher lists share one spot
 * on screen, and the two tab buttons toggle which one is visible; onItemClick writes VoucherId and
 * StoreVoucherId to preferences before pushing VoucherView, which reads them. Following,
 * newsletter sign-up and hiding the store each run an AsyncTask that calls RestHelper in
 * doInBackground and updates local records and views in onPostExecute. Each switch to another
 * fragment made here, and onDetach, hides the activity's check-in button that this fragment shows.
 */
package com.lannora.fanly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.generatedobjects.CheckIn;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.generatedobjects.Voucher;
import com.lannora.generatedobjects.VoucherStatus;
import com.lannora.helpers.Helper;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Createert een fragment view voor de winkel view
 */
public class StoreView extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Textview voor short name vd winkel
     */
    TextView tvTopStoreTitle;
    /**
     * De winkel
     */
    Store store;
    /**
     * ImageView voor winkelcategorie orb
     */
    ImageView ivCatImage;
    TextView businessHours;
    /**
     * Knop voor winkel volgen
     */
    Button addStore;
    /**
     * Tab button whose label is the number of the user's own vouchers for this store; tapping it
     * shows myVoucherList.
     */
    Button myVouchers;
    /**
     * Tab button that shows the store's reward list; when the user follows the store its label is
     * the user's points, for example "40 pts.".
     */
    Button allVouchers;
    /**
     * Opens the share dialog built by shareListener, offering email and SMS.
     */
    Button deelWinkel;
    TextView shopLocation;
    /**
     * List of Voucher rows for this store whose status is the "Saving" status; its positions index
     * voucherList.
     */
    ListView listview;
    /**
     * List of UserVoucher rows the user holds for this store; its positions index uservoucherList,
     * and it starts hidden.
     */
    ListView myVoucherList;
    ViewGroup viewGroup;
    /**
     * List voor alle vouchers
     */
    List<Object> voucherList = null;
    /**
     * List voor winkel specifieke voucher
     */
    List<Object> uservoucherList = null;
    /**
     * Heading above the lists, switched between the reward prompt and the user's voucher text by
     * the two tab listeners.
     */
    TextView textVoordeel;
    /**
     * Marker image shown under the all-vouchers tab while that tab is active.
     */
    ImageView triallvouch;
    /**
     * Marker image shown under the my-vouchers tab while that tab is active.
     */
    ImageView triausrvoucher;
    Button btnstrmore;
    Button btncontact;
    /**
     * The user's points for this store, copied from the UserStore row; it stays 0 when the store
     * is not followed, and both adapters receive it.
     */
    int pointCounter;
    /**
     * Rebuilt on each tap of the "more" button; the inner listeners dismiss through this field, so
     * they act on the dialog shown last.
     */
    private AlertDialog morediag;
    /**
     * Check-in choice dialog, rebuilt on each tap of btnPopStore; the inner listeners close it
     * through this field.
     */
    private AlertDialog incheckendiag;
    /**
     * Check-in button that belongs to the activity layout, not to this fragment; it is made
     * visible here and hidden before leaving.
     */
    private Button btnPopStore;
    private AlertDialog shareStorediag;
    /**
     * Non-cancelable progress dialog kept open while a follow request runs; onPostExecute
     * dismisses it.
     */
    ProgressDialog pDialog;
    /**
     * Looks up localized UI text by key; the share handlers replace it with a fresh instance
     * before building messages.
     */
    LocalizableString local;
    /**
     * The user's UserStore row for this store, set only when that row already exists while the
     * view is being built. A follow made on this screen does not set it, so the "more" dialog
     * stays closed until the view is built again.
     */
    UserStore usrStore;
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflater from adding the view to the container; the fragment
        // manager attaches it.
        return inflater.inflate(R.layout.fragment_storeview, container, false);

    }

    /**
     * Builds the whole screen and registers every handler. The views are found on the activity
     * rather than on the given view, so the order of steps matters only where a later step reads a
     * field, such as store or the voucher lists, that an earlier step filled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        local = new LocalizableString();

        // Sends one screen-view hit to the app's analytics tracker each time the view is created.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Winkel pagina");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The "Fanly" file is shared with the other screens that read StoreId, VoucherId and
        // StoreVoucherId.
        SharedPreferences preferences = MainActivity.getAppContext()
                .getSharedPreferences("Fanly", Context.MODE_PRIVATE);

        // The same listener serves both lists; onItemClick tells them apart by the resource name
        // of the list that was clicked.
        listview = (ListView) mainActivity.findViewById(R.id.vouchers);
        listview.setOnItemClickListener(this);

        myVoucherList = (ListView) mainActivity.findViewById(R.id.myVouchers);
        myVoucherList.setOnItemClickListener(this);

        myVouchers = (Button) view.findViewById(R.id.voucherButton);
        allVouchers = (Button) view.findViewById(R.id.allVoucherButton);
        deelWinkel = (Button) mainActivity.findViewById(R.id.strsharebtn);
        deelWinkel.setText(local.LocalizedString("ShareStore"));

        shopLocation = (TextView) mainActivity.findViewById(R.id.Adres);
        shopLocation.setText(local.LocalizedString("StoreMapLocation"));

        textVoordeel = (TextView) mainActivity.findViewById(R.id.text_voordeel);
        tvTopStoreTitle = (TextView) mainActivity.findViewById(R.id.tvTopStoreTitle);
        ivCatImage = (ImageView) mainActivity.findViewById(R.id.ivCatImage);


        triallvouch = (ImageView) mainActivity.findViewById(R.id.vouchertr2);
        triausrvoucher = (ImageView) mainActivity.findViewById(R.id.vouchertr1);

        final TextView adresStraat = (TextView) mainActivity.findViewById(R.id.Adresstraat);
        final TextView HousingNumber = (TextView) mainActivity.findViewById(R.id.HousingNumber);
        final TextView HousingNumberAddon = (TextView) mainActivity
                .findViewById(R.id.HousingNumberAddon);
        final TextView Zipcode = (TextView) mainActivity.findViewById(R.id.Zipcode);
        final TextView City = (TextView) mainActivity.findViewById(R.id.City);

        final TextView allOpeningsHours =(TextView) mainActivity.findViewById(R.id.allOpeningshours);

        final ImageView TopStoreImage = (ImageView) mainActivity.findViewById(R.id.TopStoreImage);

        Button buttonMaps = (Button) mainActivity.findViewById(R.id.mapsButton);
        buttonMaps.setText(local.LocalizedString("LookOnMap"));


        btnPopStore = (Button) getActivity().findViewById(R.id.btnPopupShopcheck);
        btnPopStore.setText(local.LocalizedString("IncheckenBar"));

        Button btnstcontact = (Button) getActivity().findViewById(R.id.strcontact);
        btnstcontact.setText(local.LocalizedString("StoreContact"));

        // Opens the dialer with the store's number filled in; ACTION_DIAL does not place the call.
        // When the number is missing or empty the tap does nothing.
        btnstcontact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                if(store.PhoneNumber != null && !store.PhoneNumber.toString().isEmpty()){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                            "tel", store.PhoneNumber.toString(), null));
                    startActivity(intent);
                }
            }
        });

        btnstrmore = (Button) getActivity().findViewById(R.id.strmore);
        btnstrmore.setText(local.LocalizedString("StoreMore"));
        // Builds the "more" dialog from scratch on every tap. It holds the newsletter sign-up row
        // and the row that removes the store from the user's list.
        btnstrmore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //open popup window
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);

                View dialogView = inflater.inflate(R.layout.diag_storemore, null);
                dialogBuilder.setView(dialogView);

                morediag = dialogBuilder.create();

                TextView titletv = (TextView) dialogView.findViewById(R.id.tvLogin);
                titletv.setText(local.LocalizedString("NieuwsLbl"));
                TextView tv = (TextView) dialogView.findViewById(R.id.sharesrtv);
                tv.setText(local.LocalizedString("NewsletterSign"));


                TextView titledelete = (TextView) dialogView.findViewById(R.id.deletestrttl);
                titledelete.setText(local.LocalizedString("DeleteStoreLbl"));
                TextView descdelete = (TextView) dialogView.findViewById(R.id.deletestr);
                descdelete.setText(local.LocalizedString("DeleteStoreBtn"));
                ImageView separate = (ImageView) dialogView.findViewById(R.id.sep);


                // The newsletter row, title and separator are hidden when the user has already
                // signed up, and also when there is no UserStore row. The delete row stays visible
                // in both cases.
                if(usrStore != null){
                    if(usrStore.SignedUp){
                        titletv.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        separate.setVisibility(View.GONE);
                    }
                }
                else{
                    titletv.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                    separate.setVisibility(View.GONE);
                }


                // Newsletter sign-up: closes the menu, sends the patch in the background and shows
                // the thank-you dialog at once, without waiting for the server reply.
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {

                        morediag.dismiss();
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {

                                // The patch body copies Id, Points, Store_Id and User_Id from the
                                // stored row and sets SignedUp to true; the other fields keep
                                // their defaults.
                                UserStore patchUserstore = new UserStore();
                                patchUserstore.SignedUp = true;
                                patchUserstore.Id = usrStore.Id;
                                patchUserstore.Points = usrStore.Points;
                                patchUserstore.Store_Id = usrStore.Store_Id;
                                patchUserstore.User_Id = usrStore.User_Id;

                                RestHelper Rest = new RestHelper(MainActivity.getAppContext());

                                // The result of the patch is not read, so the local row below is
                                // updated whatever the server answered.
                                Rest.patch(UserStore.class, patchUserstore,
                                        "?id=" + usrStore.Id);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                // Runs on the UI thread after the request returns and marks the
                                // cached row as signed up; on the next open of the menu the
                                // newsletter row is hidden.
                                usrStore.SignedUp = true;
                                usrStore.Save(MainActivity.getAppContext());

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // The thank-you dialog is anchored to the bottom of the screen, stretched
                        // to full width and uses the dialog_animation style; its only button
                        // closes it.
                        CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                                mainActivity);
                        customBuilder.setTitle(local.LocalizedString("Welcome"))
                                .setMessage(local.LocalizedString("SignupThanks"))
                                .setPositiveButton(local.LocalizedString("Ok"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        });

                        Dialog dialog = customBuilder.create(R.layout.diag);
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();

                        wlp.gravity = Gravity.BOTTOM ;

                        window.setAttributes(wlp);
                        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                        dialog.show();

                    }
                });


                // Hide-store action: closes the menu, patches the row with IsHidden set to true,
                // then removes the local row and returns to the store list.
                descdelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {

                        morediag.dismiss();
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {

                                // Same body layout as the sign-up patch, except that IsHidden is
                                // set instead of SignedUp.
                                UserStore patchUserstore = new UserStore();
                                patchUserstore.IsHidden = true;
                                patchUserstore.Id = usrStore.Id;
                                patchUserstore.Points = usrStore.Points;
                                patchUserstore.Store_Id = usrStore.Store_Id;
                                patchUserstore.User_Id = usrStore.User_Id;

                                RestHelper Rest = new RestHelper(MainActivity.getAppContext());

                                Rest.patch(UserStore.class, patchUserstore,
                                        "?id=" + usrStore.Id);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                try {
                                    // A failed local delete is only printed; navigation to
                                    // MyStores still happens.
                                    usrStore.deleteObjectFromDb(MainActivity.getAppContext());
                                } catch (SQLiteException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (java.lang.InstantiationException e) {
                                    e.printStackTrace();
                                }
                                // After the switch to MyStores the drawer indicator is re-enabled
                                // and the check-in button hidden, so neither this store's back
                                // arrow nor its check-in button stays on the new screen.
                                mainActivity.setFragment(new MyStores());
                                mainActivity.mMenuDrawer.setDrawerIndicatorEnabled(true);

                                btnPopStore.setVisibility(View.INVISIBLE);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                });

                // The red cross only closes the menu and sends no request.
                ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
                crossBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        morediag.dismiss();
                    }
                });

                // The menu opens only when the user follows the store; without a UserStore row a
                // tap on "more" shows nothing.
                if(usrStore != null){
                    morediag.show();
                }

            }
        });


        // The store id comes from preferences and falls back to 1 when the key is missing; the
        // same key selects the UserStore row further down.
        try {
            store = new Store().getObjectFromDb(
                    MainActivity.getAppContext(),
                    "Id=" + preferences.getInt("StoreId", 1), null);

            tvTopStoreTitle.setText(store.Name);

            // The category icon is chosen by resource name, so category 3 looks up the drawable
            // "shopcat3white" in this package; getIdentifier returns 0 when no such drawable
            // exists.
            String imageName = "shopcat" + store.ShopCategory_Id + "white";
            Context context = ivCatImage.getContext();
            int id = context.getResources().getIdentifier(imageName, "drawable",
                            context.getPackageName());
            ivCatImage.setImageResource(id);

            // Loads all vouchers of the store; a null result is turned into an empty list so the
            // loop below runs zero times.
            List<Voucher> vouchers = new Voucher().getFromDb(
                    MainActivity.getAppContext(),
                    "Store_Id=" + store.Id, null);
            if (vouchers == null)
                vouchers = new ArrayList<Voucher>();

            // The status row titled "Saving" provides the status id that decides which vouchers go
            // into the reward list.
            VoucherStatus status = new VoucherStatus().getObjectFromDb(
                    MainActivity.getAppContext(),
                    "Title" + "='" + "Saving" + "'", null);

            uservoucherList = new ArrayList<Object>();
            voucherList = new ArrayList<Object>();
            // Each voucher gets its own query for the user's copy. A voucher the user holds is
            // added to the user list, and independently it enters the reward list when its status
            // id equals the "Saving" id, so one voucher can appear in both lists.
            for (Voucher v : vouchers) {
                UserVoucher userVoucher = new UserVoucher()
                        .getObjectFromDb(MainActivity.getAppContext(),
                                "Voucher_Id=" + v.Id, null);
                if (userVoucher != null) {
                    uservoucherList.add(userVoucher);
                }
                if (v.VoucherStatus_Id == status.Id) {
                    voucherList.add(v);
                }
            }

            // Label grammar: 0 gives "0 Voucher", 1 gives "1 Voucher", and 2 or more gives, for
            // example, "2 Vouchers".
            int count = uservoucherList.size();
            String countText = null;
            if (count > 1) {
                countText = count + " Vouchers";
            } else {
                countText = count + " Voucher";
            }
            myVouchers.setText(countText);

            // The presence of a UserStore row for this store is what decides whether the user
            // follows it.
            UserStore userStore = new UserStore().getObjectFromDb(
                    MainActivity.getAppContext(),
                    "Store_Id=" + preferences.getInt("StoreId", 1), null);

            // Followed stores get the tick icon and no click listener on this button, so tapping
            // it does nothing; unfollowed stores get the follow icon and the follow request below.
            addStore = (Button) view.findViewById(R.id.strfollow);
            addStore.setText(local.LocalizedString("StoreFollow"));
            if (userStore != null) {
                Drawable img = mainActivity.getResources().getDrawable( R.drawable.storetick );
                addStore.setCompoundDrawablesWithIntrinsicBounds(null,img , null, null);
                usrStore = userStore;
                // Points are shown on the all-vouchers tab and kept in pointCounter for the
                // adapters created after this block.
                allVouchers.setText(userStore.Points + " pts.");
                pointCounter = userStore.Points;
            } else {

                Drawable img = mainActivity.getResources().getDrawable( R.drawable.storefollow );
                addStore.setCompoundDrawablesWithIntrinsicBounds(null,img , null, null);

                // Follow action: posts a check-in that only adds the store, then refreshes the
                // user's store rows, vouchers and user record from the server and saves them
                // locally.
                addStore.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {

                        new AsyncTask<Void, Void, Void>() {
                            // Written in doInBackground and read in onPostExecute, which AsyncTask
                            // runs after doInBackground returns.
                            boolean followed;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The progress dialog cannot be cancelled, so the screen stays
                                // blocked until onPostExecute dismisses it.
                                pDialog = new ProgressDialog(mainActivity);

                                pDialog.setMessage(Html.fromHtml("<b>" + "Loading..."
                                        + "</b>"));
                                pDialog.setIndeterminate(false);
                                pDialog.setCancelable(false);
                                pDialog.show();

                            }

                            @Override
                            protected Void doInBackground(Void... params) {

                                // The current user is found in the local database by the FirstName
                                // stored in preferences; sqlEscapeString quotes the name so that
                                // it forms a valid SQL literal.
                                User currentUser = null;
                                try {
                                    currentUser = new User().getObjectFromDb(mainActivity.getApplicationContext(), "FirstName=" + DatabaseUtils.sqlEscapeString(preferences.getString("FirstName", "")), null);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (java.lang.InstantiationException e) {
                                    e.printStackTrace();
                                }
                                CheckIn check = new CheckIn();
                                check.User_Id = currentUser.Id;
                                check.Store_Id = store.Id;

                                RestHelper Rest = new RestHelper(MainActivity
                                        .getAppContext());

                                CheckIn checkedin = null;
                                try {
                                    // The JustAddStore flag is sent as a query parameter; any
                                    // exception from the post leaves checkedin null, which marks
                                    // the follow as failed.
                                    checkedin = Rest.post(CheckIn.class, check, "?JustAddStore=true");
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                // Only a non-null check-in counts as a successful follow, and
                                // every refresh step below depends on it.
                                followed = checkedin != null;
                                if (checkedin != null) {
                                    // Fetches the UserStore rows for this store and saves each
                                    // one, then uses the Id of the first row to fetch and save the
                                    // rows returned for FuserstoreId.
                                    UserStore[] userstore = Rest.get(UserStore[].class,
                                            "?StoreId=" + check.Store_Id);
                                    if(userstore!= null && userstore.length > 0){
                                        for (int j = 0; j < userstore.length; j++) {
                                            userstore[j].Save(MainActivity.getAppContext());
                                        }

                                        UserStore[] usrst = Rest.get(UserStore[].class,
                                                "?FuserstoreId="+userstore[0].Id);
                                        if(usrst != null){
                                            for (int j = 0; j < usrst.length; j++) {
                                                usrst[j].Save(MainActivity.getAppContext());
                                            }
                                        }
                                    }

                                    // Fetches all of the user's vouchers and saves each one. When
                                    // several are marked new, the last one in the array becomes
                                    // newvoucher; the earlier ones keep IsNew in the local copy.
                                    UserVoucher[] uservouchers = Rest.get(
                                            UserVoucher[].class);

                                    if(uservouchers != null){
                                        UserVoucher newvoucher = null;
                                        for (UserVoucher usvouch : uservouchers) {
                                            if(usvouch.IsNew){
                                                newvoucher = usvouch;
                                            }
                                            usvouch.Save(MainActivity
                                                    .getAppContext());
                                        }

                                        // The chosen new voucher is patched on the server with
                                        // IsNew false, saved locally the same way, and its id is
                                        // stored as VoucherId so that VoucherView, opened from the
                                        // success dialog, shows it.
                                        if(newvoucher!= null){
                                            UserVoucher patchvoucher = new UserVoucher();
                                            patchvoucher.IsNew = false;
                                            Rest.patch(UserVoucher.class, patchvoucher, "?ID=" + newvoucher.Id);

                                            newvoucher.IsNew = false;
                                            newvoucher.Save(MainActivity
                                                    .getAppContext());
                                            System.out.println("ID of voucher: " + newvoucher.Id);
                                            preferences.edit().putInt("VoucherId", newvoucher.Id)
                                                    .commit();

                                            if (!checkedin.SecondCheckin) {

                                            }
                                        }
                                        else{
                                            // With no new voucher, VoucherId is removed so that
                                            // VoucherView does not show a voucher left over from
                                            // an earlier screen.
                                            preferences.edit().remove("VoucherId")
                                                    .commit();
                                        }

                                    }
                                }
                                // The user record is fetched and saved whether or not the follow
                                // succeeded.
                                User user = Rest.get(User.class);

                                if (user != null)
                                    user.Save(MainActivity.getAppContext());

                                return null;
                            }

                            @SuppressLint("DefaultLocale")
                            @Override
                            protected void onPostExecute(Void v) {
                                // A successful follow always leads to the success dialog, even
                                // when no new voucher was found in the background step.
                                pDialog.dismiss();
                                // A follow that was not saved is told as such and leaves the button as it was.
                                if (!followed) {
                                    new CustomDialog.Builder(mainActivity).setTitle(local.LocalizedString("Oops"))
                                            .setMessage(local.LocalizedString("NoConnetionMesg"))
                                            .setPositiveButton(local.LocalizedString("Ok"), null).create(R.layout.diag).show();
                                    return;
                                }

                                local.LocalizedString("NewVoucher");

                                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);

                                // All three buttons of the success dialog switch the follow button
                                // to the tick icon. Only the check button goes on to VoucherView,
                                // which uses the VoucherId stored in the background step.
                                View dialogView = inflater.inflate(R.layout.diag_successqrvouch, null);
                                dialogBuilder.setView(dialogView);

                                final AlertDialog successscanvoucher = dialogBuilder.create();

                                TextView titletvconf = (TextView) dialogView.findViewById(R.id.redeemttl);
                                TextView tvconf = (TextView) dialogView.findViewById(R.id.redeemdesc);
                                titletvconf.setText(local.LocalizedString("Hurray"));
                                tvconf.setText(local.LocalizedString("ReceivedVoucher"));

                                ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
                                crossBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Drawable img = mainActivity.getResources().getDrawable( R.drawable.storetick );
                                        addStore.setCompoundDrawablesWithIntrinsicBounds(null,img , null, null);
                                        successscanvoucher.dismiss();

                                    }
                                });

                                Button checkbtn = (Button) dialogView.findViewById(R.id.checkqrbtn);
                                checkbtn.setBackgroundResource(R.drawable.roundedshapefanlyblue);
                                checkbtn.setText(local.LocalizedString("Check"));
                                // Opens VoucherView on top of this screen, so back navigation
                                // returns here, and hides the check-in button that belongs to this
                                // screen.
                                checkbtn.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {

                                        successscanvoucher.dismiss();

                                        Drawable img = mainActivity.getResources().getDrawable( R.drawable.storetick );
                                        addStore.setCompoundDrawablesWithIntrinsicBounds(null,img , null, null);

                                        mainActivity.pushFragment(new VoucherView());
                                        btnPopStore.setVisibility(View.INVISIBLE);

                                    }
                                });

                                Button cancelqrcheck = (Button) dialogView.findViewById(R.id.cancelcheckbtn);
                                cancelqrcheck.setText(local.LocalizedString("Cancel"));
                                cancelqrcheck.setBackgroundResource(R.drawable.roundedshapefanlydarkblue);
                                // Closes the dialog and keeps the user on the store screen with
                                // the follow icon updated.
                                cancelqrcheck.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {

                                        Drawable img = mainActivity.getResources().getDrawable( R.drawable.storetick );
                                        addStore.setCompoundDrawablesWithIntrinsicBounds(null,img , null, null);
                                        successscanvoucher.dismiss();


                                    }
                                });



                                successscanvoucher.show();


                            }
                        }.execute();

                    }
                });

            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }

        // Both adapters receive the lists filled above together with pointCounter, which is 0 for
        // a store the user does not follow.
        listview.setAdapter(new VoucherAdapter(mainActivity, voucherList,
                pointCounter));

        myVoucherList.setAdapter(new VoucherAdapter(mainActivity,
                uservoucherList, pointCounter));

        // Row heights are added up only after the adapters are set, because
        // setListViewHeightBasedOnItems reads the adapter and does nothing without one.
        listview.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        myVoucherList.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Helper.setListViewHeightBasedOnChildren(myVoucherList);

        // Gives each list a fixed height equal to the sum of its rows, so the full list is laid
        // out inside the page and not as a separately scrolling box.
        setListViewHeightBasedOnItems(myVoucherList);
        setListViewHeightBasedOnItems(listview);

        // Set store image
        new AsyncTask<Void, Void, Bitmap>() {
            // Downloads the store photo on a background thread; a bad URL or a failed read returns
            // null, and setting a null bitmap leaves the header image empty.
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                try {
                    URL url = new URL(store.PhotoURL);
                    bmp = BitmapFactory.decodeStream(url
                            .openConnection().getInputStream());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                TopStoreImage.setImageBitmap(result);
            }
        }.execute();

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                try {
                    URL url = new URL(store.MapImageURL);
                    bmp = BitmapFactory.decodeStream(url
                            .openConnection().getInputStream());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
            }
        }.execute();

        // These listeners are fields created with the fragment, so they exist before this
        // assignment and read store and the views only when tapped.
        myVouchers.setOnClickListener(myVouchersListener);
        allVouchers.setOnClickListener(allVouchersListener);
        buttonMaps.setOnClickListener(mapsListener);
        deelWinkel.setOnClickListener(shareListener);

        // Open hours
        SimpleDateFormat day = new SimpleDateFormat("EEEE");
        Date d = new Date();
        String dayOfTheWeek = day.format(d);

        Calendar cal = Calendar.getInstance();
        // The current time is formatted as "HH:mm" and parsed back, which drops the date. For
        // example, 14:05 today becomes 14:05 on the epoch day, the same day the parsed opening and
        // closing times fall on, so only the times of day are compared.
        SimpleDateFormat hrmn = new SimpleDateFormat("HH:mm");
        String hour = hrmn.format(cal.getTime());

        Date current = null;

        DateFormatSymbols dfs = DateFormatSymbols.getInstance();
        String[] days = dfs.getWeekdays();

        try {
             current = hrmn.parse(hour);
        } catch (ParseException e2) {
            e2.printStackTrace();
        }

        // Address parts are set one per view; appending an empty string turns the house number
        // into text before it is passed to setText.
        adresStraat.setText(store.Address);
        HousingNumber.setText(store.HousingNumber + "");
        HousingNumberAddon.setText(store.HousingNumberAddon);
        Zipcode.setText(store.Zipcode);
        City.setText(store.City);

        // Heading text for the opening-hours block, used for both the free-text and the per-day
        // layout.
        TextView openinghrsTV = (TextView) mainActivity.findViewById(R.id.openinghrs);
        openinghrsTV.setText(local.LocalizedString("BusinessHours"));

        // Only MondayTime decides the layout. When it is null the store's free-text hours are
        // shown and the per-day table is hidden; otherwise all seven day values are read and
        // shown.
        if(store.MondayTime == null){
            allOpeningsHours.setText(store.Openingshours);

            LinearLayout dinamichrs = (LinearLayout) mainActivity.findViewById(R.id.dynamichrs);
            dinamichrs.setVisibility(View.GONE);
            allOpeningsHours.setVisibility(View.VISIBLE);

        }
        else{
            LinearLayout dinamichrs = (LinearLayout) mainActivity.findViewById(R.id.dynamichrs);
            dinamichrs.setVisibility(View.VISIBLE);
            allOpeningsHours.setVisibility(View.GONE);

            TextView mondaytv = (TextView) mainActivity.findViewById(R.id.mondaytv);
            TextView tuesdaytv = (TextView) mainActivity.findViewById(R.id.tuesdaytv);
            TextView wednesdaytv = (TextView) mainActivity.findViewById(R.id.wednesdaytv);
            TextView thursdaytv = (TextView) mainActivity.findViewById(R.id.thursdaytv);
            TextView fridaytv = (TextView) mainActivity.findViewById(R.id.fridaytv);
            TextView saturdaytv = (TextView) mainActivity.findViewById(R.id.saturdaytv);
            TextView sundaytv = (TextView) mainActivity.findViewById(R.id.sundaytv);

            mondaytv.setText(local.LocalizedString("Monday"));
            tuesdaytv.setText(local.LocalizedString("Tuesday"));
            wednesdaytv.setText(local.LocalizedString("Wednesday"));
            thursdaytv.setText(local.LocalizedString("Thursday"));
            fridaytv.setText(local.LocalizedString("Friday"));
            saturdaytv.setText(local.LocalizedString("Saturday"));
            sundaytv.setText(local.LocalizedString("Sunday"));


            TextView mondayhrs = (TextView) mainActivity.findViewById(R.id.mondayhours);
            TextView tuesdayhrs = (TextView) mainActivity.findViewById(R.id.tuesdayhours);
            TextView wednesdayhrs = (TextView) mainActivity.findViewById(R.id.wednesdayhours);
            TextView thursdayhrs = (TextView) mainActivity.findViewById(R.id.thursdayhours);
            TextView fridayhrs = (TextView) mainActivity.findViewById(R.id.fridayhours);
            TextView saturdayhrs = (TextView) mainActivity.findViewById(R.id.saturdayhours);
            TextView sundayhrs = (TextView) mainActivity.findViewById(R.id.sundayhours);
            // Each day's text comes from toString on the stored value, so the table shows what the
            // store record holds unchanged.
            mondayhrs.setText(store.MondayTime.toString());
            tuesdayhrs.setText(store.TuesdayTime.toString());
            wednesdayhrs.setText(store.WednesdayTime.toString());
            thursdayhrs.setText(store.ThursdayTime.toString());
            fridayhrs.setText(store.FridayTime.toString());
            saturdayhrs.setText(store.SaturdayTime.toString());
            sundayhrs.setText(store.SundayTime.toString());

            // Today's row is marked red with a "(today)" suffix. It turns green when the current
            // time lies between the opening and closing time, both ends included. For example,
            // "09:00 - 17:30" loses its spaces, splits on "-" and gives 09:00 and 17:30, so 17:30
            // itself still counts as open. A value that does not parse or has no "-" leaves the row red.
            Calendar c = Calendar.getInstance();
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            // One branch per weekday, chosen from Calendar.DAY_OF_WEEK; the final else covers
            // Sunday, the only value left after the six checks.
            if(Calendar.MONDAY == dayOfWeek){

                mondaytv.setTextColor(Color.parseColor("#B9242A"));
                mondayhrs.setTextColor(Color.parseColor("#B9242A"));
                mondayhrs.setText(mondayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");

                // Only the first two parts after splitting are used, so "09:00-12:00-13:00" is
                // treated as 09:00 to 12:00. SimpleDateFormat.parse reads from the start and
                // ignores any trailing text.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                try {

                    String opening = store.MondayTime.toString();
                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat))  && (current.before(closeat) || current.equals(closeat) )){
                        mondaytv.setTextColor(Color.parseColor("#54c91a"));
                        mondayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }

            }
            else if(Calendar.TUESDAY == dayOfWeek){
                tuesdaytv.setTextColor(Color.parseColor("#B9242A"));
                tuesdayhrs.setTextColor(Color.parseColor("#B9242A"));
                tuesdayhrs.setText(tuesdayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");


                // Same open-now check as the other days. A range that crosses midnight, such as
                // "22:00 - 02:00", has an opening time after its closing time, so no time
                // satisfies both tests and the row stays red.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                try {

                    String opening = store.TuesdayTime.toString();
                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat))  && (current.before(closeat) || current.equals(closeat) )){
                        tuesdaytv.setTextColor(Color.parseColor("#54c91a"));
                        tuesdayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }
            }
            else if(Calendar.WEDNESDAY == dayOfWeek){
                // The format object is created per branch; SimpleDateFormat keeps internal state,
                // so each branch uses its own instance.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                wednesdaytv.setTextColor(Color.parseColor("#B9242A"));
                wednesdayhrs.setTextColor(Color.parseColor("#B9242A"));
                wednesdayhrs.setText(wednesdayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");

                try {

                    String opening = store.WednesdayTime.toString();

                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat))  && (current.before(closeat) || current.equals(closeat) )){
                        wednesdaytv.setTextColor(Color.parseColor("#54c91a"));
                        wednesdayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }
            }
            else if(Calendar.THURSDAY == dayOfWeek){

                // Thursday follows the same rules: red and "(today)" first, then green only if the
                // parsed range includes the current minute.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                thursdaytv.setTextColor(Color.parseColor("#B9242A"));
                thursdayhrs.setTextColor(Color.parseColor("#B9242A"));
                thursdayhrs.setText(thursdayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");

                try {

                    String opening = store.ThursdayTime.toString();
                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat)) && (current.before(closeat) || current.equals(closeat))){
                        thursdaytv.setTextColor(Color.parseColor("#54c91a"));
                        thursdayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }

            }
            else if(Calendar.FRIDAY == dayOfWeek){
                // For Friday a value such as "closed" throws ParseException, which is caught
                // silently, so the row keeps its red today marking.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                fridaytv.setTextColor(Color.parseColor("#B9242A"));
                fridayhrs.setTextColor(Color.parseColor("#B9242A"));
                fridayhrs.setText(fridayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");

                try {

                    String opening = store.FridayTime.toString();
                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat))  && (current.before(closeat) || current.equals(closeat))){
                        fridaytv.setTextColor(Color.parseColor("#54c91a"));
                        fridayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }
            }
            else if(Calendar.SATURDAY == dayOfWeek){
                // For Saturday a value with no "-", such as "10:00", gives one part and throws
                // ArrayIndexOutOfBoundsException on the closing time; the catch leaves the row
                // red.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                saturdaytv.setTextColor(Color.parseColor("#B9242A"));
                saturdayhrs.setTextColor(Color.parseColor("#B9242A"));
                saturdayhrs.setText(saturdayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");

                try {

                    String opening = store.SaturdayTime.toString();
                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat))  && (current.before(closeat) || current.equals(closeat))){
                        saturdaytv.setTextColor(Color.parseColor("#54c91a"));
                        saturdayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }

            }
            else{
                // Sunday branch; reached for the one DAY_OF_WEEK value not matched above.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                sundaytv.setTextColor(Color.parseColor("#B9242A"));
                sundayhrs.setTextColor(Color.parseColor("#B9242A"));
                sundayhrs.setText(sundayhrs.getText().toString() + " (" + local.LocalizedString("DateToday") + ")");

                try {

                    String opening = store.SundayTime.toString();

                    opening = opening.replace(" ", "");
                    String[] separated = opening.split("-");
                    Date openat = dateFormat.parse(separated[0]);
                    Date closeat = dateFormat.parse(separated[1]);

                    if((current.after(openat) || current.equals(openat))  && (current.before(closeat) || current.equals(closeat))){
                        sundaytv.setTextColor(Color.parseColor("#54c91a"));
                        sundayhrs.setTextColor(Color.parseColor("#54c91a"));
                    }

                } catch (ParseException | ArrayIndexOutOfBoundsException e1) {

                }
            }
        }

        // The screen opens on the reward list with its heading, matching the state that
        // allVouchersListener sets.
        myVoucherList.setVisibility(View.GONE);
        textVoordeel.setText(local.LocalizedString("ChooseReward"));

        listview.setVisibility(View.VISIBLE);

        Drawable upArrow = getResources().getDrawable(R.drawable.backfanly2);
        mainActivity.getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Counts the non-null fragments held by the manager, because its list can contain null
        // entries. With more than one, the action bar shows the back arrow; with one, the menu
        // icon.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        ArrayList<Fragment> newFragments = new ArrayList<Fragment>();
        for (int i=0; i< fragments.size(); i++) {
            Fragment curFragment = fragments.get(i);

            if (curFragment != null) {
                newFragments.add(curFragment);
            }
        }

        if(newFragments.size() > 1){
            Drawable _upArrow = getResources().getDrawable(R.drawable.backfanly2);
            mainActivity.getSupportActionBar().setHomeAsUpIndicator(_upArrow);
        }
        else{
            Drawable _upArrow = getResources().getDrawable(R.drawable.hamb3bigwhite);
            mainActivity.getSupportActionBar().setHomeAsUpIndicator(_upArrow);
        }

        // Shows the activity's check-in button and builds a new check-in dialog on each tap,
        // offering QR and automatic check-in.
        btnPopStore.setVisibility(View.VISIBLE);
        btnPopStore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                //open popup window
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);

                View dialogView = inflater.inflate(R.layout.diag_inchecken, null);
                dialogBuilder.setView(dialogView);

                incheckendiag = dialogBuilder.create();

                TextView title = (TextView) dialogView.findViewById(R.id.tvLogin);
                TextView desc = (TextView) dialogView.findViewById(R.id.sharesrtv);

                title.setText("Inchecken?");
                desc.setText("Kies hoe je wilt inchecken:");

                ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
                crossBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        incheckendiag.dismiss();
                    }
                });


                // QR check-in replaces this screen with the scanner and removes the check-in
                // button from the layout; GONE, unlike INVISIBLE elsewhere, frees its space.
                Button gotoqr = (Button) dialogView.findViewById(R.id.qrcheck);
                gotoqr.setText(local.LocalizedString("IncheckenQR"));
                gotoqr.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        incheckendiag.dismiss();
                        mainActivity.setFragment(new QRScanner(), 3);
                        btnPopStore.setVisibility(View.GONE);
                    }
                });

                // Automatic check-in pushes the beacon screen and stores the store photo URL under
                // strpicbeac in preferences for that screen to read.
                Button beac = (Button) dialogView.findViewById(R.id.beaconcheck);
                beac.setText(local.LocalizedString("IncheckenAuto"));
                beac.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        mainActivity.pushFragment(new FragmentAutobeacon());
                        btnPopStore.setVisibility(View.INVISIBLE);

                        SharedPreferences preferences = MainActivity.getAppContext()
                                .getSharedPreferences("Fanly", Context.MODE_PRIVATE);
                        preferences.edit().putString("strpicbeac", store.PhotoURL)
                                .commit();

                        incheckendiag.dismiss();

                    }
                });

                incheckendiag.show();

            }
        });

    }

    /**
     * Fixes a list's height to the sum of its measured rows plus the dividers between them. For
     * example, 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px. Returns false, with
     * nothing changed, only when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        boolean formulatedCorrectly = false;

        // Get list adapter
        ListAdapter listAdapter = listView.getAdapter();

        // check if the adapter is set, if set get the count to work out the
        // height
        if (listAdapter != null) {

            // work out the number of items in the adapter
            int numberOfItems = listAdapter.getCount();

            // Measure each row view and add up the measured heights
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null as the recycled view makes the adapter build a fresh row for each
                // position, so every row is measured on its own.
                View item = listAdapter.getView(itemPos, null, listView);

                // Both measure specs are UNSPECIFIED, so the row reports its natural height and
                // not a height clipped by its parent.
                item.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers
            int totalDividersHeight = listView.getDividerHeight()
                    * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The new height takes effect through setLayoutParams followed by requestLayout on the
            // list.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            formulatedCorrectly = true;
        }

        return formulatedCorrectly;
    }

    /**
     * Handles clicks on both voucher lists. It stores which voucher was picked in preferences,
     * using -1 to mark the id that does not apply, then opens VoucherView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        System.out.println("test click!");

        // The clicked list is identified by its resource entry name; the name of the user-voucher
        // list contains "myVouchers", and any other list is treated as the reward list.
        if (parent.getResources().getResourceName(parent.getId())
                .contains("myVouchers")) {

            // The position indexes uservoucherList directly, because that list is the one given to
            // this list's adapter.
            UserVoucher listItem = (UserVoucher) uservoucherList.get(position);

            SharedPreferences preferences = MainActivity.getAppContext()
                    .getSharedPreferences("Fanly", Context.MODE_PRIVATE);
            preferences.edit().putInt("VoucherId", listItem.Id)
                    .commit();
            preferences.edit().putInt("StoreVoucherId", -1)
                    .commit();

            mainActivity.pushFragment(new VoucherView());
            btnPopStore.setVisibility(View.INVISIBLE);


        } else {

            // The position indexes voucherList, the list given to the reward list's adapter.
            Voucher listItem = (Voucher) voucherList.get(position);

            SharedPreferences preferences = MainActivity.getAppContext()
                    .getSharedPreferences("Fanly", Context.MODE_PRIVATE);
            preferences.edit().putInt("StoreVoucherId", listItem.Id)
                    .commit();
            preferences.edit().putInt("VoucherId", -1)
                    .commit();



            // The follow state is read again from the database at click time rather than from
            // usrStore, so a follow made on this screen is taken into account.
            UserStore userStore = null;
            try {
                userStore = new UserStore().getObjectFromDb(
                        MainActivity.getAppContext(),
                        "Store_Id=" + preferences.getInt("StoreId", 1), null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            }

            // A follower gets VoucherView with the UserStore row attached and StoreVoucherId set.
            // Otherwise the ids are swapped, so the voucher id goes into VoucherId and
            // StoreVoucherId becomes -1.
            if(userStore != null){
                VoucherView curVoucherView = new VoucherView();
                curVoucherView.userstore = userStore;

                mainActivity.pushFragment(curVoucherView);
                btnPopStore.setVisibility(View.INVISIBLE);
            }
            else{
                preferences.edit().putInt("VoucherId", listItem.Id)
                        .commit();
                preferences.edit().putInt("StoreVoucherId", -1)
                        .commit();

                mainActivity.pushFragment(new VoucherView());
                btnPopStore.setVisibility(View.INVISIBLE);
            }

        }
    }


    /**
     * Switches to the user's voucher list: highlights this tab, moves the marker and picks the
     * heading by row count, so an empty list shows the no-vouchers text.
     */
    View.OnClickListener myVouchersListener = new View.OnClickListener() {

        public void onClick(View v) {

            myVouchers.setBackgroundResource(R.drawable.voucherbtnblue);
            allVouchers.setBackgroundResource(R.drawable.voucherpointrecwhite);
            triallvouch.setVisibility(View.INVISIBLE);
            triausrvoucher.setVisibility(View.VISIBLE);
            myVouchers.setTextColor(Color.parseColor("#ffffff"));
            allVouchers.setTextColor(MainActivity.getAppContext().getResources().getColor(R.color.FANLY_BLUE));
            if (myVoucherList.getCount() != 0) {

                textVoordeel.setText(local.LocalizedString("YourVouchers"));

            } else {
                textVoordeel.setText(local.LocalizedString("YouHaveNoVouchers"));
            }

            listview.setVisibility(View.GONE);
            myVoucherList.setVisibility(View.VISIBLE);

        }

    };

    /**
     * Switches back to the reward list and undoes every visual change made by myVouchersListener.
     */
    View.OnClickListener allVouchersListener = new View.OnClickListener() {

        public void onClick(View v) {

            myVouchers.setBackgroundResource(R.drawable.voucherrectwhite);
            allVouchers.setBackgroundResource(R.drawable.voicherrectpointbl);
            triallvouch.setVisibility(View.VISIBLE);
            triausrvoucher.setVisibility(View.INVISIBLE);
            myVouchers.setTextColor(MainActivity.getAppContext().getResources().getColor(R.color.FANLY_BLUE));
            allVouchers.setTextColor(Color.parseColor("#ffffff"));
            textVoordeel.setText(local.LocalizedString("ChooseReward"));
            myVoucherList.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);

        }

    };

    /**
     * Passes the store coordinates to the map screen through preferences as strings, for example
     * 52.37 becomes "52.37", then replaces this screen with MapFragment.
     */
    View.OnClickListener mapsListener = new View.OnClickListener() {

        public void onClick(View v) {
            SharedPreferences preferences = MainActivity.getAppContext()
                    .getSharedPreferences("Fanly", Context.MODE_PRIVATE);

            String Lat = Float.toString(store.Lat);
            String Lon = Float.toString(store.Lon);

            preferences.edit().putString("StoreLat", Lat).commit();
            preferences.edit().putString("StoreLon", Lon).commit();

            mainActivity.setFragment(new MapFragment());
            btnPopStore.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Builds the share dialog on each tap; both share choices look up a voucher of the store for
     * the message text.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {

        public void onClick(View v) {


            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //open popup window
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);


            View dialogView = inflater.inflate(R.layout.diag_sharestore, null);
            dialogBuilder.setView(dialogView);

            shareStorediag = dialogBuilder.create();

            TextView titletv = (TextView) dialogView.findViewById(R.id.tvLogin);
            TextView tv = (TextView) dialogView.findViewById(R.id.sharesrtv);

            titletv.setText(local.LocalizedString("ShareStore"));
            tv.setText(local.LocalizedString("ChooseDesc"));

            ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
            crossBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    shareStorediag.dismiss();
                }
            });

            Button addBtn = (Button) dialogView.findViewById(R.id.diagstorebtnshare);
            addBtn.setText(local.LocalizedString("StoreShareEmail"));

            // Email share: the message is built from a localized template and handed to a chooser
            // of apps that accept ACTION_SEND.
            addBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    shareStorediag.dismiss();
                    local = new LocalizableString();

                    String subject = "Fanly store";

                    SharedPreferences preferences = MainActivity.getAppContext()
                            .getSharedPreferences("Fanly", Context.MODE_PRIVATE);

                    User currentUser = null;
                    Voucher currentRandomVoucher = null;
                    try {
                        currentUser = new User().getObjectFromDb(mainActivity.getApplicationContext(), "FirstName=" + DatabaseUtils.sqlEscapeString(preferences.getString("FirstName", "")), null);
                        // Picks a voucher of this store with VoucherStatus_Id 1. Its title is used
                        // in the message, left empty when the store has none.
                        currentRandomVoucher = new Voucher().getObjectFromDb(
                                mainActivity.getApplicationContext(),
                               "Voucher.Store_Id="
                                      + "'"
                                      + store.Id + "'" + " AND " +
                                        "Voucher.VoucherStatus_Id=" + "'" + "1" + "'",
                               null);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    }

                    // Template arguments in order: store name, store name again, the voucher title
                    // or an empty string, and the FirstName from preferences.
                    String bodyMessage = String.format(local.LocalizedString("LiveRecommendStore20Android"), store.Name, store.Name, currentRandomVoucher == null ? "" : currentRandomVoucher.Title, preferences.getString("FirstName", ""));
                    // The first fromHtml turns the HTML template into plain text; the extra below
                    // passes that text through fromHtml a second time.
                    bodyMessage = Html.fromHtml(bodyMessage).toString();

                    final Intent emailActivity = new Intent(
                            Intent.ACTION_SEND);
                    emailActivity.setType("text/html");
                    emailActivity.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailActivity.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyMessage));


                    // The chooser is started from the activity, so any result is delivered to the
                    // activity and not to this fragment.
                    mainActivity.startActivityForResult(Intent.createChooser(emailActivity, "Select your Email Provider :"), 127);

                }
            });

            Button shareSMS = (Button) dialogView.findViewById(R.id.diagstorebtnsharesms);
            shareSMS.setText(local.LocalizedString("StoreShareSMS"));
            // SMS share: the same arguments filled into the SMS template, sent as plain text with
            // no HTML conversion.
            shareSMS.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    shareStorediag.dismiss();
                    local = new LocalizableString();

                    SharedPreferences preferences = MainActivity.getAppContext()
                            .getSharedPreferences("Fanly", Context.MODE_PRIVATE);

                    User currentUser = null;
                    Voucher currentRandomVoucher = null;
                    try {
                        currentUser = new User().getObjectFromDb(mainActivity.getApplicationContext(), "FirstName=" + DatabaseUtils.sqlEscapeString(preferences.getString("FirstName", "")), null);
                        currentRandomVoucher = new Voucher().getObjectFromDb(
                                mainActivity.getApplicationContext(),
                               "Voucher.Store_Id="
                                      + "'"
                                      + store.Id + "'" + " AND " +
                                        "Voucher.VoucherStatus_Id=" + "'" + "1" + "'",
                               null);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    }

                    String bodyMessage = String.format(local.LocalizedString("LiveRecommendStoreSMSAndroid"), store.Name, store.Name, currentRandomVoucher == null ? "" : currentRandomVoucher.Title, preferences.getString("FirstName", ""));

                    // An "smsto:" URI with no number opens the messaging app with an empty
                    // recipient, and the sms_body extra fills in the message.
                    final Uri uri = Uri.parse("smsto:");
                    final Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", bodyMessage);
                    startActivity(it);
                }
            });

            shareStorediag.show();
        }
    };

    /**
     * Hides the activity's check-in button when the fragment leaves the activity, so it does not
     * stay on whatever screen comes next.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        btnPopStore.setVisibility(View.INVISIBLE);
    }
}
