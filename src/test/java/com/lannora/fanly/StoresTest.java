/*
 * Runs MainActivity through its store screens and checks what the user sees and what reaches
 * RestApiServer and the local database. The shared helpers sign in, start the app, wait for
 * background syncs and optionally simulate a GPS fix. Other helpers click drawer menu rows, wait
 * for list rows or dialogs and read their texts. Server records are looked up with find and
 * changed in place to mimic updates from elsewhere. Local state is read through the generated data
 * classes or edited directly in the app's SQLite file. Most tests must settle pending syncs before
 * changing server data, so that only the action under test picks the change up.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.lannora.generatedobjects.UserStore;
import com.lannora.helpers.RestBaseObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.RestApiServer;

/** Stores nearby, the user's loyalty programmes and a store's page, run from MainActivity. */
public class StoresTest extends AppTestCase {

    /** A signed-in start with the stores synced; a position when given (lat, lon). */
    private void start(double... position) throws Exception {
        signIn();
        launch();
        awaitBackgroundWork();
        // Only exactly two values set a position; with none the app has no location.
        if (position.length == 2) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(position[0]);
            l.setLongitude(position[1]);
            // The fix carries the current time, so it counts as recent.
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        }
    }

    /** Waits until the background syncs are done. */
    private void settle() throws Exception {
        // A second round catches background work that the first round's main-thread callbacks
        // started.
        for (int i = 0; i < 2; i++) {
            awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int count(RestBaseObject o, String where) throws Exception {
        List<Object> rows = o.getFromDb(context, where, null);
        // getFromDb gives null when nothing matches, which counts as zero rows.
        return rows == null ? 0 : rows.size();
    }

    private void clickMenu(int row) throws Exception {
        ListView menu = (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
        menu.performItemClick(menu.getChildAt(row), row, row);
        // The wait ends when executePendingTransactions reports that there was nothing left to
        // run, so the new fragment is in place.
        await("menu row " + row, () -> !activity.getSupportFragmentManager().executePendingTransactions());
    }

    private ListView list(int id, int rows) throws Exception {
        // Waits for exactly that many rows, then finds the list again to return it.
        await(rows + " rows", () -> ((ListView) activity.findViewById(id)).getChildCount() == rows);
        return (ListView) activity.findViewById(id);
    }

    private List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(texts(list.getChildAt(i)).get(0));
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialog dialogWith(int id) throws Exception {
        // Waiting for the given id makes sure the dialog is the new one, not an earlier one still
        // reported as latest.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> texts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /** The first record of cls whose fields have the given values (field, value, ...). */
    private static JsonNode find(String cls, String... pairs) {
        // Labelled loop: the first field that does not match skips to the next record. Values are
        // compared as text, so "1" matches a numeric 1. Pairs must come in field and value order,
        // or pairs[i + 1] runs past the end.
        next:
        for (JsonNode r : RestApiServer.records(cls)) {
            for (int i = 0; i < pairs.length; i += 2)
                if (!r.path(pairs[i]).asText().equals(pairs[i + 1]))
                    continue next;
            return r;
        }
        // No matching record gives null, which the tests check with assertNotNull or assertNull.
        return null;
    }

    private void openMyStore(int row, int rows) throws Exception {
        ListView list = list(R.id.storesListView, rows);
        // The row is passed as the position with an item id of 0.
        list.performItemClick(list.getChildAt(row), row, 0);
        await("the store's page", () -> screen() instanceof StoreView);
    }

    @Test
    public void nearbyStoresComeNearestFirstAndTickedOnesAreFollowed() throws Exception {
        // Rows are ordered by walking time from this position, nearest first.
        start(52.3807, 4.8885); // at Modehuis Stijl
        clickMenu(0);
        ListView list = list(R.id.storesNearbyListView, 3);
        // Koffiehuis De Boon is followed already and not offered
        assertEquals(Arrays.asList("Modehuis Stijl", "Haarlemmerstraat 77, Amsterdam", "1 min walking"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Boekhandel Pagina", "Spui 18, Amsterdam", "16 mins walking"), texts(list.getChildAt(1)));
        assertEquals(Arrays.asList("Bakkerij Vers", "Utrechtsestraat 40, Amsterdam", "27 mins walking"), texts(list.getChildAt(2)));
        // Rows 0 and 2 are ticked, which are Modehuis Stijl (store 4) and Bakkerij Vers (store 2),
        // as the UserStore checks below confirm.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        activity.findViewById(R.id.addNearbyStores).performClick();
        Dialog d = dialogWith(R.id.redeemconfirm);
        // Modehuis Stijl's only voucher has expired: two stores, one voucher
        assertEquals(Arrays.asList("Hurray!", "Er zijn 2 winkels toegevoegd aan 'mijn winkels'\nJe hebt 1 vouchers vrijgespeeld!", "Continue"), texts(d));
        assertNotNull(find("UserStore", "User_Id", "1", "Store_Id", "4"));
        assertNotNull(find("UserStore", "User_Id", "1", "Store_Id", "2"));
        // Both follows are also stored in the local database.
        assertEquals(2, count(new UserStore(), "Store_Id IN (2, 4)"));
        JsonNode voucher = find("UserVoucher", "User_Id", "1", "Voucher_Id", "4");
        assertFalse(voucher.path("IsNew").asBoolean());
        assertTrue(voucher.path("IsPublished").asBoolean());
        d.findViewById(R.id.redeemconfirm).performClick();
        await("my vouchers", () -> screen() instanceof MyVouchers);
    }

    @Test
    public void withoutAPositionNearbyStoresKeepTheLocalOrderWithoutWalkingTimes() throws Exception {
        start();
        clickMenu(0);
        ListView list = list(R.id.storesNearbyListView, 3);
        // Without a fix the rows keep the local database order and each shows only a name and an
        // address.
        assertEquals(Arrays.asList("Bakkerij Vers", "Boekhandel Pagina", "Modehuis Stijl"), names(list));
        assertEquals(Arrays.asList("Bakkerij Vers", "Utrechtsestraat 40, Amsterdam"), texts(list.getChildAt(0)));
    }

    @Test
    public void myStoresListsTheUsersStoresByPointsAndTakesInTheirUpdates() throws Exception {
        start();
        // Before the sync the user follows only one store, with 20 points.
        assertEquals(Arrays.asList("Koffiehuis De Boon", "Damstraat 12, Amsterdam", "20pt."), texts(list(R.id.storesListView, 1).getChildAt(0)));
        settle();
        // followed on another device: the next sync's "StoresUpdated" broadcast brings it in
        ((ObjectNode) RestApiServer.records("UserStore").addObject()).put("Id", 9).put("User_Id", 1).put("Store_Id", 3)
                .put("Points", 35).put("IsHidden", false).put("UpdatedAt", Instant.now().toString());
        clickMenu(0);
        list(R.id.storesNearbyListView, 3);
        clickMenu(2);
        // Boekhandel Pagina, with 35 points, comes before Koffiehuis De Boon, with 20.
        assertEquals(Arrays.asList("Boekhandel Pagina", "Koffiehuis De Boon"), names(list(R.id.storesListView, 2)));
        // a store whose vouchers have not come yet opens all the same
        android.database.sqlite.SQLiteDatabase.openDatabase(new java.io.File(context.getExternalFilesDir(null), "LannoraDataBase.db").getPath(), null, 0)
                .execSQL("DELETE FROM Voucher WHERE Store_Id=3");
        openMyStore(0, 2);
        assertEquals(3, prefs.getInt("StoreId", 0));
        assertEquals("Boekhandel Pagina", text(R.id.tvTopStoreTitle));
        // The points label comes from the UserStore record added on the server.
        assertEquals("35 pts.", text(R.id.allVoucherButton));
    }

    @Test
    public void aSuggestedStoreIsSentAndARefusedOneJustClosesTheDialog() throws Exception {
        start();
        list(R.id.storesListView, 1);
        suggest("Kaasboer Piet", "Haarlem");
        JsonNode suggestion = find("SuggestedStore", "Name", "Kaasboer Piet");
        assertEquals("Haarlem", suggestion.path("City").asText());
        assertEquals(1, suggestion.path("User_Id").asInt());
        // the store exists: the server refuses ("bestaat al") and RestHelper.post hands back the exception
        suggest("Bakkerij Vers", "Amsterdam");
        // The refused suggestion adds no second SuggestedStore record and leaves the user on
        // MyStores.
        assertEquals(1, RestApiServer.records("SuggestedStore").size());
        assertTrue(screen() instanceof MyStores);
        // no connection: the post gives nothing back and the dialog closes all the same
        RestApiServer.stop();
        suggest("Kaasboer Jan", "Leiden");
    }

    private void suggest(String name, String city) throws Exception {
        activity.findViewById(R.id.addstore).performClick();
        Dialog d = dialogWith(R.id.btnAddStore);
        assertEquals(Arrays.asList("Add store", "Missing a store? Let us know.", "Send"), texts(d));
        ((TextView) d.findViewById(R.id.SuggestedStoreName)).setText(name);
        ((TextView) d.findViewById(R.id.Street)).setText(city);
        d.findViewById(R.id.btnAddStore).performClick();
        // Each call waits for its own dialog to close, so a following suggest starts from a closed
        // dialog.
        await("the dialog to close", () -> !d.isShowing());
    }

    @Test
    public void theMapSearchFindsAStoreWhosePageFollowsIt() throws Exception {
        start();
        list(R.id.storesListView, 1);
        activity.findViewById(R.id.btnCompassButton2).performClick();
        await("the map", () -> screen() instanceof MapFragment);
        MapFragment map = (MapFragment) screen();
        map.actv.setText("bakkerij");
        // Robolectric keeps the window GONE, so the filter does not open the dropdown itself
        shadowOf(Looper.getMainLooper()).idle();
        map.actv.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private popup of the search field to get at its drop-down list.
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(map.actv, "mPopup")).getListView();
        // Typing "bakkerij" still lists all four stores, with the matching one first.
        assertEquals(Arrays.asList("Bakkerij Vers", "Boekhandel Pagina", "Modehuis Stijl", "Koffiehuis De Boon"), names(drop));
        assertEquals(Arrays.asList("Bakkerij Vers", "Utrechtsestraat 40, 1017 VP Amsterdam"), texts(drop.getChildAt(0)));
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        assertEquals("Bakkerij Vers", map.actv.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the info window opens after the camera
        // Clicking the info window of the marker that the search selected opens that store's page.
        map.getMap().clickInfoWindow(map.getMap().getInfoWindowMarker());
        await("the store's page", () -> screen() instanceof StoreView);
        assertEquals("Bakkerij Vers", text(R.id.tvTopStoreTitle));
        assertEquals("Ma t/m za 07:00 - 17:00", text(R.id.allOpeningshours));
        assertEquals(Arrays.asList("Taart voor 2", "30pt"), texts(list(R.id.vouchers, 1).getChildAt(0)));
        // Syncs are settled before the server record changes, so the 25 points can only come from
        // the fetch that follows the follow.
        settle();
        ((ObjectNode) find("UserStore", "Id", "1")).put("Points", 25).put("UpdatedAt", Instant.now().toString());
        activity.findViewById(R.id.strfollow).performClick();
        Dialog d = dialogWith(R.id.checkqrbtn);
        // Following store 2 unlocks a voucher and offers to view it.
        assertEquals(Arrays.asList("Hurray!", "You received a voucher!", "View", "Cancel"), texts(d));
        assertNotNull(find("UserStore", "User_Id", "1", "Store_Id", "2"));
        assertNotNull(new UserStore().getObjectFromDb(context, "Store_Id=2", null));
        // all the user's stores are fetched again
        assertEquals(25, ((UserStore) new UserStore().getObjectFromDb(context, "Store_Id=1", null)).Points);
        JsonNode voucher = find("UserVoucher", "User_Id", "1", "Voucher_Id", "4");
        assertFalse(voucher.path("IsNew").asBoolean());
        // The unlocked voucher's Id is kept as VoucherId for the View button, which then opens
        // VoucherView.
        assertEquals(voucher.path("Id").asInt(), prefs.getInt("VoucherId", 0));
        d.findViewById(R.id.checkqrbtn).performClick();
        await("the voucher", () -> screen() instanceof VoucherView);
    }

    @Test
    public void aFollowedStoresPageShowsItsPointsAndSharesCallsChecksInAndMaps() throws Exception {
        start();
        openMyStore(0, 1);
        assertEquals("Koffiehuis De Boon", text(R.id.tvTopStoreTitle));
        assertEquals("20 pts.", text(R.id.allVoucherButton));
        assertEquals("1 Voucher", text(R.id.voucherButton));
        // Today's row in the opening hours is marked "(today)".
        assertTrue(texts(activity.findViewById(R.id.dynamichrs)).toString().contains("(today)"));
        // followed already: the follow button sends nothing
        int follows = RestApiServer.records("UserStore").size();
        activity.findViewById(R.id.strfollow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(follows, RestApiServer.records("UserStore").size());

        activity.findViewById(R.id.strcontact).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The contact button dials the store's phone number.
        assertEquals("tel:020-1234567", dial.getDataString());
        assertEquals(Arrays.asList("Do you know Koffiehuis De Boon? Follow Koffiehuis De Boon on Fanly and get Gratis taartje. Regards, Anna",
                "Know Koffiehuis De Boon? Follow Koffiehuis De Boon on Fanly: Gratis taartje. Anna"), shareTexts());

        ListView rewards = list(R.id.vouchers, 1);
        assertEquals(Arrays.asList("10% korting", "20pt"), texts(rewards.getChildAt(0)));
        rewards.performItemClick(rewards.getChildAt(0), 0, 0);
        await("the voucher", () -> screen() instanceof VoucherView);
        // Tapping a reward opens it with its voucher id passed through the StoreVoucherId pref.
        assertEquals(3, prefs.getInt("StoreVoucherId", 0));
        activity.onBackPressed();
        await("the store's page", () -> screen() instanceof StoreView);

        activity.findViewById(R.id.voucherButton).performClick();
        assertEquals("Your vouchers", text(R.id.text_voordeel));
        assertEquals(Arrays.asList("Gratis koffie"), texts(list(R.id.myVouchers, 1).getChildAt(0)));

        activity.findViewById(R.id.btnPopupShopcheck).performClick();
        Dialog checkIn = dialogWith(R.id.beaconcheck);
        assertEquals(Arrays.asList("Inchecken?", "Kies hoe je wilt inchecken:", "QR code", "Automatic"), texts(checkIn));
        checkIn.findViewById(R.id.beaconcheck).performClick();
        await("the beacon check-in", () -> screen() instanceof FragmentAutobeacon);
        activity.onBackPressed();
        await("the store's page", () -> screen() instanceof StoreView);

        activity.findViewById(R.id.mapsButton).performClick();
        await("the map", () -> screen() instanceof MapFragment);
        shadowOf(Looper.getMainLooper()).idle();
        LatLng target = ((MapFragment) screen()).getMap().getCameraPosition().target;
        // The map centres on the store's position, within 1e-4 degrees.
        assertEquals(52.3727, target.latitude, 1e-4);
        assertEquals(4.8945, target.longitude, 1e-4);
    }

    @Test
    public void theStoreMenuSignsUpForTheNewsletterThenHidesTheStore() throws Exception {
        start();
        openMyStore(0, 1);
        activity.findViewById(R.id.strmore).performClick();
        dialogWith(R.id.sharesrtv).findViewById(R.id.sharesrtv).performClick();
        // The sign-up counts as done once both the server record and the local row have SignedUp
        // set.
        await("the sign-up", () -> find("UserStore", "Id", "1").path("SignedUp").asBoolean()
                && ((UserStore) new UserStore().getObjectFromDb(context, "Id=1", null)).SignedUp);
        assertEquals(Arrays.asList("Welcome", "Thanks for signing up", "OK"), texts(dialogWith(R.id.positiveButton)));
        // signed up: the menu only offers to hide the store
        activity.findViewById(R.id.strmore).performClick();
        Dialog more = dialogWith(R.id.deletestr);
        assertEquals(Arrays.asList("Hide this store?", "Hide"), texts(more));
        more.findViewById(R.id.deletestr).performClick();
        await("my stores", () -> screen() instanceof MyStores);
        assertTrue(find("UserStore", "Id", "1").path("IsHidden").asBoolean());
        // After hiding, no UserStore row is left locally, since the user followed only this store.
        assertEquals(0, count(new UserStore(), null));
    }

    @Test
    public void offlineAFollowIsToldToHaveFailedAndAddingNearbyStoresStillEnds() throws Exception {
        start(52.3807, 4.8885);
        list(R.id.storesListView, 1);
        // StoreId is written before the page is pushed, since StoreView reads the store to show
        // from this pref.
        prefs.edit().putInt("StoreId", 2).commit();
        activity.pushFragment(new StoreView());
        await("the store's page", () -> screen() instanceof StoreView);
        // Syncs settle before the server stops, so no sync is still running when the follow fails.
        settle();
        RestApiServer.stop();
        activity.findViewById(R.id.strfollow).performClick();
        assertEquals(Arrays.asList("Oops", "No internet connection", "OK"), texts(dialogWith(R.id.positiveButton)));
        // The failed follow leaves no local UserStore row for store 2.
        assertNull(new UserStore().getObjectFromDb(context, "Store_Id=2", null));
        clickMenu(0);
        ListView list = list(R.id.storesNearbyListView, 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        activity.findViewById(R.id.addNearbyStores).performClick();
        // Adding nearby stores still ends in its dialog, yet store 4 is not stored locally either.
        dialogWith(R.id.redeemconfirm);
        assertNull(new UserStore().getObjectFromDb(context, "Store_Id=4", null));
    }

    @Test
    public void aStorePageOpensWithHoursWithoutADashAndSharesWithoutARandomVoucher() throws Exception {
        start();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                new java.io.File(context.getExternalFilesDir(null), "LannoraDataBase.db").getPath(), null, 0);
        String hours = "08:00 \u2013 18:00";
        db.execSQL("UPDATE Store SET MondayTime=?, TuesdayTime=?, WednesdayTime=?, ThursdayTime=?, FridayTime=?, SaturdayTime=?, SundayTime=? WHERE Id=1",
                new Object[] {hours, hours, hours, hours, hours, hours, hours});
        // Removing store 1's status-1 vouchers leaves nothing to name in the share texts, hence
        // the empty voucher name before the full stop below.
        db.execSQL("DELETE FROM Voucher WHERE Store_Id=1 AND VoucherStatus_Id=1");
        openMyStore(0, 1);
        assertTrue(texts(activity.findViewById(R.id.dynamichrs)).contains(hours + " (today)"));
        assertEquals(Arrays.asList("Do you know Koffiehuis De Boon? Follow Koffiehuis De Boon on Fanly and get . Regards, Anna",
                "Know Koffiehuis De Boon? Follow Koffiehuis De Boon on Fanly: . Anna"), shareTexts());
    }

    /** Shares the shown store by e-mail, then by SMS, and gives the two texts. */
    private List<String> shareTexts() throws Exception {
        activity.findViewById(R.id.strsharebtn).performClick();
        dialogWith(R.id.diagstorebtnshare).findViewById(R.id.diagstorebtnshare).performClick();
        // The e-mail share is started for a result through a chooser intent, and the mail intent
        // itself sits in its EXTRA_INTENT extra.
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        activity.findViewById(R.id.strsharebtn).performClick();
        dialogWith(R.id.diagstorebtnsharesms).findViewById(R.id.diagstorebtnsharesms).performClick();
        // The SMS share starts an smsto: intent directly, with its text in the sms_body extra.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        return Arrays.asList(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString(), sms.getStringExtra("sms_body"));
    }

    @Test
    public void myStoresStopsListeningForUpdatesWhenItsViewGoes() throws Exception {
        start();
        list(R.id.storesListView, 1);
        // Keeps the receiver that MyStores registered, read from its private field, so it can be
        // looked up after leaving the screen.
        Object receiver = ReflectionHelpers.getField(screen(), "mMessageReceiver");
        clickMenu(0);
        // The private receiver map of LocalBroadcastManager must no longer hold it once MyStores'
        // view is gone.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mReceivers");
        assertFalse(receivers.containsKey(receiver));
    }
}
