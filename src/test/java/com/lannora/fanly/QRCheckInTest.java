/*
 * Drives the QR check-in flow from the scanner screen and checks its results. Each test signs in,
 * waits for the start-up sync and opens the scanner. It then feeds the camera a generated preview
 * frame of a QR code and waits for the dialog that the app shows. Outcomes are checked on three
 * sides: the CheckIn and UserVoucher records posted to RestApiServer, the shared preferences and
 * local database, and the alarms, services and notifications recorded by Robolectric. Dialog
 * buttons and the back key are then used to check that scanning resumes or that the right screen
 * opens.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lannora.businesslogic.base.QRHelper;
import com.lannora.generatedobjects.Store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.RestApiServer;

public class QRCheckInTest extends AppTestCase {
    /**
     * Default value of each sync cursor in prefs; a cursor that differs from it shows that its
     * sync has stored a newer time.
     */
    static final String START = "?updatedsince=2013-03-16%2016:34";
    /**
     * Format string with two %d slots, both filled with the store number: String.format(GUID, 2,
     * 2) gives "5f0c1a2e-0002-4d7a-9b1e-3c2d1e0f0002".
     */
    static final String GUID = "5f0c1a2e-000%d-4d7a-9b1e-3c2d1e0f000%d";

    /** Signs in, waits for the sync and opens the scanner through menu row 3 and the check-in dialog's QR button. */
    private void openScanner() throws Exception {
        // signIn must come before launch so the activity starts as a signed-in user and runs the
        // syncs awaited below.
        signIn();
        launch();
        // The scanner can only resolve stores and vouchers once all three syncs have stored their
        // cursors, so each is awaited before the menu is used.
        for (String cursor : new String[] {"lastUpdateStore", "lastUpdateUserStore", "lastUpdateUserVoucher"})
            await(cursor, () -> !prefs.getString(cursor, START).equals(START));
        menuToScanner();
    }

    private void menuToScanner() throws Exception {
        // Row 3 of the drawer menu opens the check-in dialog; its qrcheck button then switches to
        // QRScanner.
        ListView menu = (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.qrcheck).performClick();
        // Waiting for the drawer to close as well as for the screen keeps later clicks from
        // landing while the drawer still covers the scanner.
        await("the scanner", () -> screen() instanceof QRScanner && activity.mMenuDrawer.getDrawerState() == MenuDrawer.STATE_CLOSED);
    }

    /**
     * Reads the private qrHelper field of the current screen by reflection, so screen() must be a
     * QRScanner here or the field read fails.
     */
    private Camera camera() throws Exception {
        Field helper = QRScanner.class.getDeclaredField("qrHelper");
        helper.setAccessible(true);
        return ((QRHelper) helper.get(screen())).mCamera;
    }

    /** Holds a QR code of the text before the camera: one preview frame of Y800 bytes. */
    private void scan(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // The code is encoded at the full preview size, so each of its modules maps directly onto
        // frame pixels.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height];
        // Row-major greyscale bytes: index i is column i % width of row i / width, so with a width
        // of 640, i = 1281 is column 1 of row 2; dark modules become 0 and light ones 255.
        for (int i = 0; i < frame.length; i++)
            frame[i] = qr.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        // Hands the frame to the preview callback that QRHelper registered, as if the camera had
        // delivered it.
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    private void scanStore(int store) throws Exception {
        scan("https://scanner.example/checkin?store=" + String.format(GUID, store, store));
    }

    private static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An absent or closed dialog gives an empty list, so awaitDialog keeps waiting instead of
        // matching text from a dialog already dismissed.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<String>();
    }

    private static void awaitDialog(String text) throws Exception {
        await(text, () -> dialog().contains(text));
    }

    private static JsonNode last(String cls) {
        // The last CheckIn or UserVoucher record on RestApiServer, which the assertions read as
        // the one the latest scan produced.
        return RestApiServer.records(cls).get(RestApiServer.records(cls).size() - 1);
    }

    @Test
    public void aFirstCheckInShowsTheVoucherAndAStoreFoundOnTheServerThePoints() throws Exception {
        openScanner();
        scanStore(2);
        // Store 2 is the first check-in here, so it yields a voucher dialog rather than points.
        awaitDialog("You received a voucher!");
        JsonNode check = last("CheckIn"), voucher = last("UserVoucher");
        assertEquals(2, check.path("Store_Id").asInt());
        assertEquals(4, voucher.path("Voucher_Id").asInt());
        // The posted UserVoucher is sent with IsNew false and its Id is kept in prefs as
        // VoucherId, which the View button reads later.
        assertFalse(voucher.path("IsNew").asBoolean());
        assertEquals(voucher.path("Id").asInt(), prefs.getInt("VoucherId", 0));
        // A first check-in that hands out a voucher schedules no reminder, unlike the repeat
        // check-in in the next test.
        assertNull(alarms().getNextScheduledAlarm());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelcheckbtn).performClick();
        // Cancelling the dialog must restart the preview, or no further frame would reach the
        // decoder.
        assertTrue(shadowOf(camera()).isPreviewing());
        // a store the phone does not know yet is asked from the server by its GUID
        ((Store) new Store().getObjectFromDb(context, "Id=4", null)).deleteObjectFromDb(context);
        scanStore(4);
        awaitDialog("You received 20 points!");
        // The fetched store is written into the local database, not only used for the dialog.
        assertNotNull(new Store().getObjectFromDb(context, "Id=4", null));
        assertEquals(4, last("CheckIn").path("Store_Id").asInt());
        ShadowDialog.getLatestDialog().findViewById(R.id.checkqrbtn).performClick();
        await("the store", () -> screen() instanceof StoreView);
        // checkqrbtn on a points dialog opens the scanned store's page, with its Id passed through
        // the StoreId pref.
        assertEquals(4, prefs.getInt("StoreId", 0));
        assertTrue(texts(screen().getView()).contains("Modehuis Stijl"));
    }

    @Test
    public void aRepeatCheckInWithAVoucherRemindsOfItAfterFiveMinutes() throws Exception {
        openScanner();
        scanStore(1);
        // Store 1 is already followed by the user, so the check-in earns points and a voucher
        // reminder instead of a direct voucher.
        awaitDialog("You received 10 points!");
        JsonNode voucher = last("UserVoucher");
        assertEquals(2, voucher.path("Voucher_Id").asInt());
        assertFalse(voucher.path("IsNew").asBoolean());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The reminder fires 300000 ms (five minutes) after now on the elapsed-realtime clock,
        // with a tolerance of 1000 ms for time spent in the test.
        assertEquals(300000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        // Firing the PendingIntent by hand stands in for the alarm going off; Robolectric then
        // records the service start it asks for.
        alarm.operation.send();
        await("the reminder service", () -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MyAlarmService.class.getName(), start.getComponent().getClassName());
        // The recorded intent is replayed into a real MyAlarmService instance so that its
        // startCommand posts the notification, expected under id 0.
        Robolectric.buildService(MyAlarmService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("You got a new voucher!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification is simulated by sending its contentIntent, whose started
        // activity intent carries NotifyType.
        n.contentIntent.send();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("NewRandomVoucher", open.getStringExtra("NotifyType"));
        // Delivering that intent to the running activity through the controller must route to
        // MyVouchers with the new voucher listed.
        controller.newIntent(open);
        await("the new voucher in my vouchers", () -> screen() instanceof MyVouchers && texts(screen().getView()).contains("Gratis taartje"));
    }

    @Test
    public void codesOfNoStoreAreUnknown() throws Exception {
        openScanner();
        int checkIns = RestApiServer.records("CheckIn").size();
        // A valid store GUID under another host is still unknown, so only the scanner's own URL
        // form is accepted.
        scan("https://www.other.example/?store=" + String.format(GUID, 1, 1));
        awaitDialog("Unknown QR code");
        // On the unknown-code dialog the diagvouchbtnshare button is the one that closes it, after
        // which the preview must be running again.
        ShadowDialog.getLatestDialog().findViewById(R.id.diagvouchbtnshare).performClick();
        assertTrue(shadowOf(camera()).isPreviewing());
        // Store 9 has the right URL form but matches no store, which also ends as an unknown code.
        scanStore(9);
        awaitDialog("Unknown QR code");
        // Neither rejected scan posted a CheckIn record.
        assertEquals(checkIns, RestApiServer.records("CheckIn").size());
        // closed with the back key, it resumes scanning too
        ShadowDialog.getLatestDialog().cancel();
        await("scanning again", () -> shadowOf(camera()).isPreviewing());
        scanStore(9);
        awaitDialog("Unknown QR code");
    }

    @Test
    public void checkingInAgainTooSoonIsRefused() throws Exception {
        openScanner();
        scanStore(2);
        awaitDialog("You received a voucher!");
        // The redcross closes the voucher dialog, so the second scan runs on a live preview.
        ShadowDialog.getLatestDialog().findViewById(R.id.redcross).performClick();
        int checkIns = RestApiServer.records("CheckIn").size();
        scanStore(2);
        // The same store scanned again straight away is refused on the phone: the CheckIn count
        // stays unchanged.
        awaitDialog("Excited? You just checked in here.");
        assertEquals(checkIns, RestApiServer.records("CheckIn").size());
    }

    @Test
    public void offlineTheScanWaitsForTheNetwork() throws Exception {
        openScanner();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network as the active one makes the app treat the phone as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));
        int checkIns = RestApiServer.records("CheckIn").size();
        scanStore(2);
        awaitDialog("No internet connection");
        // Offline, the scan stops at the dialog and nothing is posted.
        assertEquals(checkIns, RestApiServer.records("CheckIn").size());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Only after the dialog's button is clicked and the network is restored does the same code
        // check in normally.
        shadowOf(cm).setActiveNetworkInfo(online);
        scanStore(2);
        awaitDialog("You received a voucher!");
        ShadowDialog.getLatestDialog().findViewById(R.id.checkqrbtn).performClick();
        await("the voucher", () -> screen() instanceof VoucherView);
        assertTrue(texts(screen().getView()).contains("Gratis broodje"));
    }

    @Test
    public void theScannersFlashHelpAndButtons() throws Exception {
        openScanner();
        View flash = screen().getView().findViewById(R.id.btnFlash);
        flash.performClick();
        // Each click toggles the camera's flash mode between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        // Pairs of button id and the screen class it must open.
        Object[][] buttons = {{R.id.btnMyVouchers, MyVouchers.class}, {R.id.btnMyStores, MyStores.class}, {R.id.btnCompassButton2, MapFragment.class}};
        for (Object[] b : buttons) {
            activity.findViewById((Integer) b[0]).performClick();
            await(b[1].toString(), () -> ((Class<?>) b[1]).isInstance(screen()));
            // Each button leaves the scanner, so menuToScanner returns to it before the next pair
            // is tried.
            menuToScanner();
        }
        // a second tap on the preview within half a second shows the help banner, one tap does not
        View preview = screen().getView().findViewById(R.id.cameraPreview), banner = screen().getView().findViewById(R.id.bannerQr);
        preview.performClick();
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        // The wait lets the clock move on, so the second tap has a later time than the first while
        // staying well within the window.
        long first = System.currentTimeMillis();
        await("a moment", () -> System.currentTimeMillis() > first);
        preview.performClick();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // helpbtn sits on the help banner, so it is only reached after the double tap has made the
        // banner visible.
        screen().getView().findViewById(R.id.helpbtn).performClick();
        await("help", () -> screen() instanceof HelpFrag);
    }

    @Test
    public void aCheckInWhoseFollowUpFetchesFailStillShowsItsPoints() throws Exception {
        openScanner();
        // The start-up syncs must finish before the server records are broken, or those syncs
        // rather than the check-in's follow-up fetches would meet them.
        awaitBackgroundWork();
        // the server fails on the user's stores (a record with a broken time stamp) and sends a user the app cannot read
        ((ObjectNode) RestApiServer.records("UserStore").get(0)).put("UpdatedAt", "broken");
        ((ObjectNode) RestApiServer.records("User").get(0)).putObject("Gender");
        scanStore(4); // Modehuis Stijl's voucher has expired: points only
        awaitDialog("You received 20 points!");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelcheckbtn).performClick();
        assertTrue(shadowOf(camera()).isPreviewing());
        // and on the user's vouchers
        ((ObjectNode) RestApiServer.records("UserVoucher").get(0)).put("UpdatedAt", "broken");
        scanStore(2);
        // Store 2's check-in still shows its points even though the follow-up fetch of the user's
        // vouchers fails.
        awaitDialog("You received 5 points!");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelcheckbtn).performClick();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /**
     * Robolectric's record of the alarms scheduled through the app's AlarmManager.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }
}
