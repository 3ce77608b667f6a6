/*
 * Drives the app's voucher screens under Robolectric and checks each result in three places: the
 * texts on screen, the JSON records held by the stub REST server, and the local UserVoucher table
 * with its "voucherPrefCount" preference. Each test first calls openMenuRow, then moves on with
 * click or clickRow, and uses dialog() or window() to reach popups. Server-side changes such as a
 * new user voucher, a lost follow or an expiry are made by editing the server's records in place.
 * The app then sees them on the next DataUpdater sync or on its next post. Helpers find views
 * through the test's current activity, so it must be reassigned after a recreate.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lannora.businesslogic.base.QRHelper;
import com.lannora.generatedobjects.UserVoucher;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.RestApiServer;

public class VouchersTest extends AppTestCase {

    /** Signed in and synced, on the screen of a menu row. */
    private void openMenuRow(int row) throws Exception {
        // Sign-in comes before launch. The menu is clicked only after background work settles, so
        // the chosen screen opens on synced data.
        signIn();
        launch();
        awaitBackgroundWork();
        menuRow(row);
    }

    private void menuRow(int row) throws Exception {
        ListView menu = menu();
        // The row index is passed as both position and id.
        menu.performItemClick(menu.getChildAt(row), row, row);
        // executePendingTransactions returns true while it still ran something, so waiting for
        // false means no fragment change is left pending and the new screen has its view.
        await("row " + row, () -> !activity.getSupportFragmentManager().executePendingTransactions() && screen().getView() != null);
        awaitBackgroundWork();
    }

    private ListView menu() {
        return (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private List<String> shown() {
        return texts(screen().getView());
    }

    /** Lets the clock pass the screens' double-click guards (Robolectric's clock starts near 0). */
    private static void later() {
        // Runs due tasks and moves the main looper's clock ahead by 3 s. Every click through
        // click() or clickRow therefore lands at least 3 s after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void click(View v) {
        later();
        v.performClick();
    }

    private void clickRow(int listId, String title, Class<?> next) throws Exception {
        later();
        ListView lv = (ListView) find(listId);
        // Only rows that currently have child views are searched, so a row scrolled out of view is
        // reported as missing, with the visible texts in the failure message.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (texts(lv.getChildAt(i)).contains(title)) {
                lv.performItemClick(lv.getChildAt(i), i, i);
                await(next.getSimpleName(), () -> next.isInstance(screen()) && screen().getView() != null);
                awaitBackgroundWork();
                return;
            }
        fail(title + " not in " + texts(lv));
    }

    private static Dialog dialog() {
        // This is the most recently created dialog, which may already be dismissed, so callers
        // that need a live one also check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    private static JsonNode record(String cls, int id) {
        // Returns the server's own node, not a copy, so tests cast it to ObjectNode and put values
        // to change what the server will answer. A missing id gives null.
        for (JsonNode r : RestApiServer.records(cls))
            if (r.path("Id").asInt() == id)
                return r;
        return null;
    }

    private UserVoucher local(int id) throws Exception {
        // Looks the row up by a where clause such as "Id=3". Tests rely on a null result to show
        // that a row was removed.
        return new UserVoucher().getObjectFromDb(context, "Id=" + id, null);
    }

    /** A shown view of any window (the success popup) by id. */
    private static View window(int id) {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        // The success popup sits in its own window, outside the activity and any dialog. Every
        // root view is therefore searched, and the first shown match wins.
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name).findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        return null;
    }

    /** Redeem on the voucher page: the question, then the confirmation after its delay. */
    private void redeem(int button) throws Exception {
        click(screen().getView().findViewById(button));
        await("question", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.redeemyes) != null);
        dialog().findViewById(R.id.redeemyes).performClick();
        // Idling 400 ms of looper time runs the step that replaces the question, so dialog() then
        // refers to the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(dialogTexts().contains("Show this at the checkout"));
        dialog().findViewById(R.id.redeemconfirm).performClick();
    }

    private Dialog addCode(String code) {
        click(find(R.id.addvoucher));
        // The add dialog is returned so callers can tell success (dismissed) from a rejected code
        // (still showing, with the code field faded).
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.edtCode)).setText(code);
        add.findViewById(R.id.btnAddVoucher).performClick();
        return add;
    }

    /** How many receivers wait for the sync's "VouchersUpdated". */
    @SuppressWarnings("unchecked")
    private int listening() throws Exception {
        // Reads LocalBroadcastManager's private map from action to registered receivers. Counting
        // entries for "VouchersUpdated" shows whether a destroyed screen unregistered.
        List<?> receivers = ((Map<String, List<?>>) field(LocalBroadcastManager.getInstance(activity), "mActions")).get("VouchersUpdated");
        // An action nobody has registered for has no entry, which counts as 0.
        return receivers == null ? 0 : receivers.size();
    }

    @Test
    public void myVouchersListsTheLocalVouchersAndFollowsTheSync() throws Exception {
        // Row 1 of the drawer is the vouchers screen.
        openMenuRow(1);
        assertTrue(screen() instanceof MyVouchers);
        assertTrue(shown().containsAll(Arrays.asList("My vouchers", "Add voucher", "Koffiehuis De Boon", "Gratis koffie", "Damstraat 12, Amsterdam",
                "Modehuis Stijl", "Gratis sokken")));
        int count = prefs.getInt("voucherPrefCount", 0);
        // The count is shown in parentheses only when it is non-zero. For example, 2 gives "My
        // vouchers (2)" and 0 gives just "My vouchers".
        assertEquals(count == 0 ? "My vouchers" : "My vouchers (" + count + ")", texts(menu().getChildAt(1)).get(0));
        // a voucher the server gave meanwhile comes with the next sync's "VouchersUpdated"
        ObjectNode uv = RestApiServer.records("UserVoucher").addObject();
        // The record is given to user 1, and its UpdatedAt of now makes the sync treat it as newer
        // than the local data.
        uv.put("Id", 9).put("User_Id", 1).put("Voucher_Id", 6).put("VoucherStatus_Id", 1).put("IsPublished", true).put("IsDeleted", false)
                .put("UpdatedAt", java.time.Instant.now().toString());
        new DataUpdater().doUpdate(activity);
        await("broadcast", () -> shown().contains("Gratis boekenlegger"));
        // newest first
        assertEquals("Boekhandel Pagina", shown().get(2));
        // turned: the screen is made again before the drawer's rows are laid out; a view that goes stops listening
        int listening = listening();
        // The old activity and its screen are destroyed. activity must point at the new instance
        // before any helper runs again.
        controller.recreate();
        activity = controller.get();
        await("the first screen again", () -> screen() instanceof MyStores);
        // The new first screen registers no receiver for this action, so the total falls by
        // exactly the one the destroyed screen held.
        assertEquals(listening - 1, listening());
    }

    @Test
    public void aRefusedVoucherLeavesTheUserVoucherOfAnotherVoucherAlone() throws Exception {
        // Koffiehuis De Boon not followed, its "10% korting" free
        ((ObjectNode) record("UserStore", 1)).put("User_Id", 2);
        ((ObjectNode) record("Voucher", 3)).put("Points", 0);
        // The two edits above make the store unfollowed and voucher 3 cost 0 points, so its page
        // is reachable from the store page.
        openMenuRow(1);
        clickRow(R.id.vouchersListView, "Gratis koffie", VoucherView.class);
        click(find(R.id.voucher_storeName_textView));
        await("store", () -> screen() instanceof StoreView && screen().getView() != null);
        clickRow(R.id.vouchers, "10% korting", VoucherView.class);
        // meanwhile the user got user voucher 3 (of "Gratis broodje"), and "10% korting" expired
        ((ObjectNode) record("UserVoucher", 3)).put("User_Id", 1).put("UpdatedAt", java.time.Instant.now().toString());
        // The sync brings user voucher 3 into the local table. The expiry that follows is made on
        // the server only, so the app still shows voucher 3 as valid.
        new DataUpdater().doUpdate(activity);
        await("synced", () -> local(3) != null);
        ((ObjectNode) record("Voucher", 3)).put("AvailableTill", "2015-01-01T00:00:00Z");
        int gifts = RestApiServer.records("Gift").size();
        click(screen().getView().findViewById(R.id.voucher_gift_button));
        await("gift", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.diagvouchbtnshare) != null);
        dialog().findViewById(R.id.diagvouchbtnshare).performClick();
        awaitBackgroundWork();
        // The refused gift creates no Gift record, and user voucher 3, which belongs to another
        // voucher, keeps its owner.
        assertEquals(gifts, RestApiServer.records("Gift").size());
        assertEquals(1, record("UserVoucher", 3).path("User_Id").asInt());
        redeem(R.id.voucher_use_button);
        awaitBackgroundWork();
        // The refused redeem likewise leaves user voucher 3 undeleted on the server and still
        // stored locally.
        assertFalse(record("UserVoucher", 3).path("IsDeleted").asBoolean());
        assertNotNull(local(3));
        await("expired", () -> dialogTexts().contains("This voucher has expired."));
    }

    @Test
    public void aGiftCodeAddsTheGiftedVoucherOnce() throws Exception {
        openMenuRow(1);
        int count = prefs.getInt("voucherPrefCount", 0);
        Dialog add = addCode("GIFT1234");
        await("reloaded", () -> shown().contains("Gratis broodje"));
        assertFalse(add.isShowing());
        // A successful code raises the stored count by one, and the drawer label follows it.
        assertEquals(count + 1, prefs.getInt("voucherPrefCount", 0));
        assertEquals("My vouchers (" + (count + 1) + ")", texts(menu().getChildAt(1)).get(0));
        // The gifted code brings in user voucher 3, whose Voucher_Id is 4, and marks gift 1 as
        // deleted on the server.
        assertEquals(4, local(3).Voucher_Id);
        assertEquals(1, record("UserVoucher", 3).path("User_Id").asInt());
        assertTrue(record("Gift", 1).path("IsDeleted").asBoolean());
        // the same code again, a code used before and an unknown one are marked and add nothing
        for (String code : new String[] {"GIFT1234", "USED0001", "NOSUCH99"}) {
            Dialog again = addCode(code);
            // A rejected code is marked by fading the code field below full opacity while the
            // dialog stays open. The red cross then closes it before the next code.
            await(code, () -> again.findViewById(R.id.edtCode).getAlpha() < 1);
            assertTrue(again.isShowing());
            again.findViewById(R.id.redcross).performClick();
        }
        assertEquals(count + 1, prefs.getInt("voucherPrefCount", 0));
        assertEquals(2, record("UserVoucher", 4).path("User_Id").asInt());
        // With a null where clause and null order, every local row is read. The total shows that
        // none of the three rejected codes added a row.
        assertEquals(3, new UserVoucher().getFromDb(context, null, null).size());
    }

    @Test
    public void theCheckInBarOffersQrAndAutomaticCheckIn() throws Exception {
        openMenuRow(1);
        click(find(R.id.btnPopupShopcheck));
        assertTrue(dialogTexts().containsAll(Arrays.asList("QR code", "Automatic")));
        // The check-in popup offers two choices; the automatic one opens the beacon screen.
        dialog().findViewById(R.id.beaconcheck).performClick();
        await("auto", () -> screen() instanceof FragmentAutobeacon);
        // Returns to the vouchers screen, so the second popup is opened from the same place.
        menuRow(1);
        click(find(R.id.btnPopupShopcheck));
        dialog().findViewById(R.id.qrcheck).performClick();
        await("qr", () -> screen() instanceof QRScanner);
        // On the scanner screen the check-in bar is no longer shown.
        assertFalse(find(R.id.btnPopupShopcheck).isShown());
    }

    @Test
    public void aVoucherPageShowsTheVoucherAndItsStore() throws Exception {
        openMenuRow(1);
        clickRow(R.id.vouchersListView, "Gratis koffie", VoucherView.class);
        // The store name appears twice: once as the page header and once in the store section.
        assertEquals(Arrays.asList("Koffiehuis De Boon", "Gratis koffie", "Welkom: een kop koffie van het huis.", "Valid until", "31-12-2099",
                "Koffiehuis De Boon", "Koffie van eigen branding.", "Redeem", "Gift"), shown());
        // Opening a voucher page stores its id in preferences.
        assertEquals(1, prefs.getInt("VoucherId", 0));
        // the store's page lists the user's vouchers and those to save for there
        click(find(R.id.voucher_storeName_textView));
        await("store", () -> screen() instanceof StoreView && screen().getView() != null);
        // The store page lists voucher 3 with its price of 20 points.
        assertEquals(Arrays.asList("10% korting", "20pt"), texts(find(R.id.vouchers)));
        // The delta of 0 makes the check exact: the title is fully opaque.
        assertEquals(1, find(R.id.vouchers).findViewById(R.id.voucherTitle).getAlpha(), 0);
        click(find(R.id.voucherButton));
        ListView mine = (ListView) find(R.id.myVouchers);
        assertTrue(mine.isShown());
        assertEquals(1, mine.getAdapter().getCount());
        // The row is built straight from the adapter with no recycled view, so the check does not
        // depend on the list having been laid out.
        assertEquals(Arrays.asList("Gratis koffie"), texts(mine.getAdapter().getView(0, null, mine)));
    }

    @Test
    public void redeemingAHeldVoucherDeletesItAndLeadsBackToMyStores() throws Exception {
        openMenuRow(1);
        clickRow(R.id.vouchersListView, "Gratis koffie", VoucherView.class);
        int count = prefs.getInt("voucherPrefCount", 0);
        redeem(R.id.voucher_use_button);
        // The success popup is found through window(), because it is not inside the activity or a
        // dialog.
        await("success", () -> window(R.id.backToStores) != null);
        assertEquals(Arrays.asList("Done!", "Your voucher is redeemed.", "Back to stores"), texts(window(R.id.backToStores).getRootView()));
        assertTrue(record("UserVoucher", 1).path("IsDeleted").asBoolean());
        // Redeeming deletes the server record and sets its status to 3. It also removes the local
        // row and lowers the count by one.
        assertEquals(3, record("UserVoucher", 1).path("VoucherStatus_Id").asInt());
        assertNull(local(1));
        assertEquals(count - 1, prefs.getInt("voucherPrefCount", 0));
        window(R.id.backToStores).performClick();
        await("my stores", () -> screen() instanceof MyStores);
        // Going back to the stores screen leaves the drawer open.
        assertEquals(MenuDrawer.STATE_OPEN, activity.mMenuDrawer.getDrawerState());
    }

    @Test
    public void aStoreVoucherIsBoughtWithPointsThenRedeemed() throws Exception {
        // Row 2 opens the stores list. Buying voucher 3 there creates a new server user voucher,
        // id 5 in this data.
        openMenuRow(2);
        clickRow(R.id.storesListView, "Koffiehuis De Boon", StoreView.class);
        clickRow(R.id.vouchers, "10% korting", VoucherView.class);
        int count = prefs.getInt("voucherPrefCount", 0);
        redeem(R.id.voucher_use_button);
        await("success", () -> window(R.id.backToStores) != null);
        JsonNode bought = record("UserVoucher", 5);
        assertEquals(3, bought.path("Voucher_Id").asInt());
        assertTrue(bought.path("IsDeleted").asBoolean());
        // The store's 20 points pay the 20-point price, leaving 20 - 20 = 0.
        assertEquals(0, record("UserStore", 1).path("Points").asInt());
        assertNull(local(5));
        // a bought voucher was never counted as new
        assertEquals(count, prefs.getInt("voucherPrefCount", 0));
    }

    @Test
    public void aRefusedRedeemShowsTheExpiryAndKeepsTheVoucher() throws Exception {
        openMenuRow(1);
        clickRow(R.id.vouchersListView, "Gratis sokken", VoucherView.class);
        redeem(R.id.voucher_use_button);
        // A refused redeem of the held, expired voucher leads to the stores screen with the expiry
        // dialog on top.
        await("my stores", () -> screen() instanceof MyStores);
        assertEquals(Arrays.asList("Expired", "This voucher has expired.", "Ok"), dialogTexts());
        assertFalse(record("UserVoucher", 2).path("IsDeleted").asBoolean());
        // a store voucher that expired since the last sync: both posts are refused
        menuRow(2);
        clickRow(R.id.storesListView, "Koffiehuis De Boon", StoreView.class);
        clickRow(R.id.vouchers, "10% korting", VoucherView.class);
        ((ObjectNode) record("Voucher", 3)).put("AvailableTill", "2015-01-01T00:00:00Z");
        int vouchers = RestApiServer.records("UserVoucher").size();
        redeem(R.id.voucher_use_button);
        await("expired", () -> dialogTexts().contains("This voucher has expired."));
        dialog().findViewById(R.id.positiveButton).performClick();
        await("my vouchers", () -> screen() instanceof MyVouchers);
        // No user voucher is kept from the refused purchase, and the store keeps its 20 points.
        assertEquals(vouchers, RestApiServer.records("UserVoucher").size());
        assertEquals(20, record("UserStore", 1).path("Points").asInt());
    }

    @Test
    public void aVoucherReceivedAtACheckInIsSaved() throws Exception {
        openMenuRow(3);
        // The scanner's private helper holds the camera opened by the screen, and the frame is
        // sized to that camera's preview.
        Camera camera = ((QRHelper) field(screen(), "qrHelper")).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("https://scanner.example/checkin?store=5f0c1a2e-0002-4d7a-9b1e-3c2d1e0f0002",
                BarcodeFormat.QR_CODE, size.width, size.height);
        // One byte per pixel, row by row. Position i maps to x = i % width and y = i / width. Dark
        // modules become 0 and light ones 255; for example, with width 640, i = 641 is pixel (1,
        // 1).
        byte[] frame = new byte[size.width * size.height];
        for (int i = 0; i < frame.length; i++)
            frame[i] = qr.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        // Hands the frame to the callback the screen registered, as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
        await("hurray", () -> dialog() != null && dialog().findViewById(R.id.checkqrbtn) != null);
        dialog().findViewById(R.id.checkqrbtn).performClick();
        await("voucher", () -> screen() instanceof VoucherView && screen().getView() != null);
        assertTrue(shown().containsAll(Arrays.asList("Gratis broodje", "Bakkerij Vers", "Save voucher", "Redeem")));
        // The received voucher is the server's newest user voucher. It starts unpublished until
        // the user saves it.
        JsonNode received = RestApiServer.records("UserVoucher").get(RestApiServer.records("UserVoucher").size() - 1);
        assertFalse(received.path("IsPublished").asBoolean());
        int count = prefs.getInt("voucherPrefCount", 0);
        click(find(R.id.voucher_use_button));
        // received is the server's live node, so the wait sees its flag change when the save is
        // posted.
        await("published", () -> received.path("IsPublished").asBoolean());
        assertNotNull(local(received.path("Id").asInt()));
        // Saving stores the voucher locally and raises the count by one, like a gift code does.
        assertEquals(count + 1, prefs.getInt("voucherPrefCount", 0));
        assertTrue(dialogTexts().containsAll(Arrays.asList("Hurray!", "Your voucher is in My vouchers.")));
        dialog().findViewById(R.id.diagvouchbtnshare).performClick();
        await("my vouchers", () -> screen() instanceof MyVouchers && shown().contains("Gratis broodje"));
    }

    @Test
    public void giftingAVoucherSendsItsCodeByEmail() throws Exception {
        openMenuRow(1);
        clickRow(R.id.vouchersListView, "Gratis koffie", VoucherView.class);
        int count = prefs.getInt("voucherPrefCount", 0);
        click(find(R.id.voucher_gift_button));
        assertTrue(dialogTexts().containsAll(Arrays.asList("Gift voucher", "Gift this voucher by e-mail", "E-mail")));
        dialog().findViewById(R.id.diagvouchbtnshare).performClick();
        Dialog sending = dialog();
        await("mail", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertFalse(sending.isShowing());
        // The started intent carries the mail intent as its EXTRA_INTENT extra, and the message
        // body is read from that.
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        JsonNode gift = record("Gift", 3);
        // A new Gift record is made for user voucher 1. Its VoucherGuid is the code written into
        // the message.
        assertEquals(1, gift.path("UserVoucher_Id").asInt());
        assertEquals("A gift for you: Gratis koffie at Koffiehuis De Boon. Code: " + gift.path("VoucherGuid").asText()
                + ". Get Fanly: https://play.google.com/store/apps/details?id=com.lannora.fanly. Regards, Anna",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // Gifting releases the voucher on the server (owner 0), drops the local row and lowers the
        // count.
        assertEquals(0, record("UserVoucher", 1).path("User_Id").asInt());
        assertNull(local(1));
        assertEquals(count - 1, prefs.getInt("voucherPrefCount", 0));
        // an expired voucher is not gifted
        activity.onBackPressed();
        await("my vouchers", () -> screen() instanceof MyVouchers);
        clickRow(R.id.vouchersListView, "Gratis sokken", VoucherView.class);
        click(find(R.id.voucher_gift_button));
        dialog().findViewById(R.id.diagvouchbtnshare).performClick();
        Dialog sending2 = dialog();
        await("expired", () -> dialogTexts().contains("This voucher has expired.") && !sending2.isShowing());
        // The expired voucher creates no third gift and starts no mail activity.
        assertEquals(3, RestApiServer.records("Gift").size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void offlineAGiftEndsAndKeepsTheVoucher() throws Exception {
        openMenuRow(1);
        clickRow(R.id.vouchersListView, "Gratis koffie", VoucherView.class);
        // With the server stopped, the gift must fail.
        RestApiServer.stop();
        click(find(R.id.voucher_gift_button));
        dialog().findViewById(R.id.diagvouchbtnshare).performClick();
        Dialog sending = dialog();
        // Even so, the sending dialog closes, the local voucher stays and no mail is started.
        await("the gift to end", () -> !sending.isShowing());
        assertNotNull(local(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static Object field(Object o, String name) throws Exception {
        // Only fields declared on the object's own runtime class are found, not those of its
        // superclasses. setAccessible opens private ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
