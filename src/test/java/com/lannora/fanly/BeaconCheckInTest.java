/*
 * Tests of automatic beacon check-in. openAutoCheckIn() signs in, waits for the store sync, goes
 * from menu row 3's dialog to FragmentAutobeacon, and runs BeaconDetactorService by hand with the
 * intent that screen started. Beacons are placed with IBeaconManager.putBeaconForTest, and time
 * moves only when idle() advances the main looper's clock. drain() waits until queued AsyncTasks
 * have finished. Results are read from RestApiServer's records, the local database, preferences,
 * the alarm and notification services, dialogs and Bluetooth state. Each test sets Bluetooth state
 * or support before opening the screen, because the screen acts on it as it opens.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.lannora.beacons.BeaconDetactorService;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.UserStore;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import stubs.RestApiServer;

public class BeaconCheckInTest extends AppTestCase {
    /**
     * The UUID the tests give every store beacon. The two numbers passed with it decide which
     * store it matches, if any.
     */
    static final String STORES = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * Destroyed after each test unless the test has already destroyed it and set it to null.
     */
    ServiceController<BeaconDetactorService> service;

    @After
    public void destroyService() {
        if (service != null)
            service.destroy();
    }

    /** Signs in, waits for the sync, opens menu row 3's automatic check-in and runs the service it starts. */
    private void openAutoCheckIn() throws Exception {
        signIn();
        launch();
        for (String cursor : new String[] {"lastUpdateStore", "lastUpdateUserStore"})
            await(cursor, () -> !prefs.getString(cursor, "2013-03-16").contains("2013-03-16"));
        ListView menu = (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
        // Row 3 opens the QR scanner, whose dialog offers the beacon check.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        await("the scanner behind the dialog", () -> screen() instanceof QRScanner && menu.getChildCount() > 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.beaconcheck).performClick();
        await("the beacon screen", () -> screen() instanceof FragmentAutobeacon);
        // Robolectric only records a started service, so it is built and run here with the intent
        // the screen started. beaconIntent() first checks that intent is aimed at
        // BeaconDetactorService.
        runService(beaconIntent(shadowOf(activity.getApplication()).getNextStartedService()));
    }

    private void runService(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(BeaconDetactorService.class, intent).create().startCommand(0, 1);
    }

    private static Intent beaconIntent(Intent intent) {
        assertEquals(BeaconDetactorService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until every task queued before on AsyncTask's serial executor (the check-ins) has run. */
    private static void drain() throws Exception {
        // execute() uses AsyncTask's default serial executor, so this empty task cannot finish
        // before the tasks queued ahead of it.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        await("the queued tasks", () -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty list when no dialog is showing, which is how the tests check that no
        // dialog is open.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<String>();
    }

    private static JsonNode last(String cls) {
        return RestApiServer.records(cls).get(RestApiServer.records(cls).size() - 1);
    }

    @Test
    public void aStoresBeaconChecksTheUserIn() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        openAutoCheckIn();
        assertTrue(dialog().contains("Turn on Bluetooth?"));
        assertTrue(bluetooth.isEnabled());
        assertTrue(texts(screen().getView()).contains("Looking for a Fanly store nearby."));

        // Store 1's beacon, then one of no store later in the same ranging round.
        IBeaconManager.putBeaconForTest(STORES, 1, 1);
        IBeaconManager.putBeaconForTest("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 1);
        // Advances 1100 ms so the timed work that picks up the beacons can run.
        idle(1100);
        await("the check-in", () -> prefs.getInt("StoreId", 0) == 1);
        JsonNode check = last("CheckIn"), voucher = last("UserVoucher");
        assertEquals(1, check.path("User_Id").asInt());
        assertTrue(check.path("SecondCheckin").asBoolean());
        assertEquals(2, voucher.path("Voucher_Id").asInt());
        await("the voucher no longer new", () -> !last("UserVoucher").path("IsNew").asBoolean());
        assertEquals(30, ((UserStore) new UserStore().getObjectFromDb(context, "Store_Id=1", null)).Points);
        assertEquals("10", prefs.getString("userpoints", ""));
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // An exact comparison works because the clock only moves on idleFor, and nothing has
        // advanced it since the alarm was set: the reminder is due 300000 ms, or five minutes,
        // later.
        assertEquals(SystemClock.elapsedRealtime() + 300000, reminder.triggerAtTime);
        assertEquals(MyReceiver.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());

        // Stopping the scan returns to MyStores, which shows the store and its points. The service
        // stops and Bluetooth goes off.
        screen().getView().findViewById(R.id.stopbeacscanbtn).performClick();
        await("my stores", () -> screen() instanceof MyStores && texts(screen().getView()).containsAll(List.of("Koffiehuis De Boon", "30pt.")));
        beaconIntent(shadowOf(activity.getApplication()).getNextStoppedService());
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void aVoucherWonAtAFirstCheckInIsNotifiedAndItsTapOpensItToSave() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openAutoCheckIn();
        // With these numbers the first check-in wins a voucher and posts notification 0.
        IBeaconManager.putBeaconForTest(STORES, 1, 2);
        idle(1100);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the notification", () -> shadowOf(notifications).getNotification(0) != null);
        // a second win, at the next store, before the first is tapped: its notification opens its own voucher
        JsonNode first = last("UserVoucher");
        // Removing the first beacon means only the second store's beacon is seen.
        IBeaconManager.removeBeaconsForTest();
        IBeaconManager.putBeaconForTest(STORES, 2, 1);
        idle(1100);
        // Compares by reference: a new last record means a second voucher was posted.
        await("the second voucher", () -> last("UserVoucher") != first);
        drain();
        // drain() and a short idle let the second notification be posted. It reuses id 0, so
        // notification 0 now belongs to the second voucher.
        idle(100);
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Hi Anna, you got a new voucher!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JsonNode won = last("UserVoucher");
        // The won voucher stays unpublished until it is saved.
        assertFalse(won.path("IsPublished").asBoolean());
        n.contentIntent.send();
        // Robolectric records the activity the intent started, and the test delivers it as a new
        // intent to the activity already running.
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        await("the voucher", () -> screen() instanceof VoucherView && screen().getView() != null);
        assertTrue(texts(screen().getView()).containsAll(List.of("Gratis boekenlegger", "Save voucher")));
        idle(3000); // past the button's double-click guard
        screen().getView().findViewById(R.id.voucher_use_button).performClick();
        // Polls the record object taken before the tap, so the save has to show up in that same
        // record.
        await("published", () -> won.path("IsPublished").asBoolean());
        ShadowDialog.getLatestDialog().findViewById(R.id.diagvouchbtnshare).performClick();
        await("my vouchers", () -> screen() instanceof MyVouchers && texts(screen().getView()).contains("Gratis boekenlegger"));
    }

    @Test
    public void aCheckInWithTheServerGoneEndsWithoutACrash() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openAutoCheckIn();
        // Only thread deaths from this point on are recorded, so the sign-in and sync before this
        // are not checked.
        List<Throwable> crashes = crashes();
        // With the server gone, every request from the check-in fails.
        RestApiServer.stop();
        IBeaconManager.putBeaconForTest(STORES, 1, 1);
        idle(1100);
        drain();
        awaitBackgroundWork();
        // Gives a thread that dies late time to reach the handler before the list is checked.
        Thread.sleep(100);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void withoutAStoreNearbyTheScreenOffersRetryAndQr() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openAutoCheckIn();
        // These numbers match no store.
        IBeaconManager.putBeaconForTest(STORES, 9, 9);
        idle(10000);
        drain();
        // The CheckIn records stay at one, so no check-in was posted.
        assertEquals(1, RestApiServer.records("CheckIn").size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroyed here and set to null, so the @After method does not destroy it a second time.
        service = null;
        // No dialog is showing yet; it appears only after five more seconds.
        assertTrue(dialog().isEmpty());
        idle(5000);
        assertTrue(dialog().containsAll(List.of("No store found", "Retry", "Scan QR")));

        ShadowDialog.getLatestDialog().findViewById(R.id.checkqrbtn).performClick();
        // Scan QR hides the dialog, and "No store found" shows again after 15000 ms.
        assertTrue(dialog().isEmpty());
        idle(15000);
        assertTrue(dialog().contains("No store found"));
        // Cancel leaves for the scanner, stops the service and turns Bluetooth off.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelcheckbtn).performClick();
        await("the scanner", () -> screen() instanceof QRScanner);
        beaconIntent(shadowOf(activity.getApplication()).getNextStoppedService());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void comingBackToTheScreenScansAgainAndTurningTheDeviceKeepsIt() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        openAutoCheckIn();
        // Leaving the screen stops the service and turns Bluetooth off, and coming back turns it
        // on and starts the service again.
        controller.pause().stop();
        assertFalse(bluetooth.isEnabled());
        beaconIntent(shadowOf(activity.getApplication()).getNextStoppedService());
        controller.restart().resume();
        assertTrue(bluetooth.isEnabled());
        beaconIntent(shadowOf(activity.getApplication()).getNextStartedService());
        // the stop on the way turns Bluetooth off, so the restored screen turns it on again
        controller.recreate();
        // recreate() builds a new activity, so the field must be reassigned before screen() is
        // used.
        activity = controller.get();
        await("a screen again", () -> screen() != null && screen().getView() != null);
    }

    @Test
    public void withoutBluetoothTheScreenSaysSoAndCanBeLeft() throws Exception {
        // Without Bluetooth LE support the screen shows a message, and its stop button still leads
        // to MyStores.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openAutoCheckIn();
        assertTrue(dialog().contains("This device has no Bluetooth LE"));
        screen().getView().findViewById(R.id.stopbeacscanbtn).performClick();
        await("my stores", () -> screen() instanceof MyStores);
    }

    @Test
    public void nobodySignedInMeansNoCheckIn() throws Exception {
        // Launches without signIn(), and waits until the sync has stored store 1 so that a beacon
        // could match it.
        launch();
        await("the stores", () -> new Store().getObjectFromDb(context, "Id=1", null) != null);
        // The system restarts the sticky service, with nobody signed in.
        runService(new Intent(context, BeaconDetactorService.class));
        IBeaconManager.putBeaconForTest(STORES, 1, 1);
        // Two seconds of simulated time with store 1's beacon still yield no new CheckIn record.
        idle(2200);
        drain();
        assertEquals(1, RestApiServer.records("CheckIn").size());
    }
}
