/*
 * Tests of MainActivity from first launch onwards. A new user lands on the welcome screen and a
 * signed-in user on MyStores. The start-up sync stores each list and moves its cursor preference.
 * Further tests cover the intro's path to login and register, the menu rows, rotation, a small
 * screen, back and up, and RestHelper's error results. Each test prepares preferences with
 * signIn() if it needs to, then calls launch() and waits with await(), because screens change
 * through fragment transactions and background work. Expected texts and counts are read from
 * RestApiServer's records, not written into the test.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.ShopCategory;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.helpers.Helper;
import com.lannora.helpers.RestHelper;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import stubs.RestApiServer;

public class AppStartTest extends AppTestCase {
    /**
     * The value a cursor preference holds before its first sync. A cursor counts as moved once its
     * stored value differs from this string.
     */
    static final String START = "?updatedsince=2013-03-16%2016:34";

    /**
     * Returns the English text the server holds for a key, or null if no LocalizableString record
     * has that key.
     */
    private String serverText(String key) {
        for (JsonNode r : RestApiServer.records("LocalizableString"))
            if (r.get("Key").asText().equals(key))
                return r.get("English").asText();
        return null;
    }

    private ListView menu() {
        return (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
    }

    private void clickMenu(int row) throws Exception {
        menu().performItemClick(menu().getChildAt(row), row, row);
        // executePendingTransactions() returns true only while it still had transactions to run,
        // so a false result means the row's screen change is complete.
        await("row " + row, () -> !activity.getSupportFragmentManager().executePendingTransactions());
    }

    private View find(int id) {
        return screen().getView().findViewById(id);
    }

    @Test
    public void aNewUserStartsOnTheWelcomeScreenWithTheServersTexts() throws Exception {
        launch();
        assertTrue(screen() instanceof GoStart);
        assertEquals(serverText("WelcomeTitle"), ((TextView) find(R.id.startTitle)).getText().toString());
        // The welcome text must also have been stored in the local database, not just shown.
        assertNotNull(new LocalizableString().getObjectFromDb(context, "Key=?", new String[] {"WelcomeTitle"}));
    }

    @Test
    public void aStoredUserStartsOnMyStoresWithTheUserInTheMenuHeader() throws Exception {
        signIn();
        launch();
        assertTrue(screen() instanceof MyStores);
        // The header shows the first and last name that signIn() stored.
        TextView name = (TextView) activity.mMenuDrawer.getMenuView().findViewById(R.id.tvAccountName);
        assertEquals("Anna de Vries", name.getText().toString());
    }

    @Test
    public void syncStoresEachListAndMovesItsCursors() throws Exception {
        signIn();
        launch();
        String[] cursors = {"lastUpdateStore", "lastUpdateVoucher", "lastUpdateUserVoucher", "lastUpdateUserStore",
                "lastUpdateVoucherStatus", "lastUpdateLocalString", "lastUpdateShopCat"};
        for (String cursor : cursors)
            await(cursor, () -> !prefs.getString(cursor, START).equals(START));
        assertEquals(RestApiServer.records("Store").size(), new Store().getFromDb(context, null, null).size());
        assertEquals(RestApiServer.records("ShopCategory").size(), new ShopCategory().getFromDb(context, null, null).size());
        // The signed-in user has exactly one store.
        assertEquals(1, new UserStore().getFromDb(context, null, null).size());
        assertEquals("Anna", ((User) new User().getObjectFromDb(context, "EmailAddress=?", new String[] {"test@fanly.example"})).FirstName);
        // the user's one new voucher is counted for the menu
        assertTrue(prefs.contains("voucherPrefCount"));
    }

    @Test
    public void aStoredPasswordTheServerRefusesLeavesTheSyncRunning() throws Exception {
        signIn();
        // changed on another device
        ((ObjectNode) RestApiServer.records("User").get(0)).put("Password", Helper.encryptString("anders456"));
        launch();
        // Although the server refuses the stored password, the sync still gets as far as moving
        // the user-store cursor.
        await("the user stores' cursor", () -> !prefs.getString("lastUpdateUserStore", START).equals(START));
    }

    @Test
    public void welcomeLeadsThroughTheIntroToLoginAndRegister() throws Exception {
        launch();
        // GO leads to the intro pager, which has to offer more than one page.
        find(R.id.btnGO).performClick();
        await("intro", () -> screen() instanceof Intro);
        assertTrue(((android.support.v4.view.ViewPager) find(R.id.pager)).getAdapter().getCount() > 1);
        find(R.id.btnRegisterIntro).performClick();
        await("register", () -> screen() instanceof LoginView);
        assertTrue(prefs.getBoolean("SignUp", false));
        // Goes back to the intro directly, so the login button can be tried from the same state.
        activity.setFragment(new Intro());
        await("intro again", () -> screen() instanceof Intro);
        find(R.id.btnLoginIntro).performClick();
        await("login", () -> screen() instanceof LoginView);
        assertFalse(prefs.getBoolean("SignUp", true));
    }

    @Test
    public void eachMenuRowOpensItsScreenAndIsHighlighted() throws Exception {
        signIn();
        launch();
        // Row i of the menu is expected to open screens[i].
        Class<?>[] screens = {StoresNearby.class, MyVouchers.class, MyStores.class, QRScanner.class, MapFragment.class,
                MyProfile.class, HowTo.class};
        for (int row = 0; row < screens.length; row++) {
            clickMenu(row);
            assertEquals(screens[row], screen().getClass());
            assertEquals(activity.unSelected, ((ColorDrawable) menu().getChildAt(row).getBackground()).getColor());
        }
        // Terms is a button in the menu view, not a list row.
        activity.mMenuDrawer.getMenuView().findViewById(R.id.btnTermsMenu).performClick();
        await("terms", () -> screen() instanceof TermsAndC);
        // The first shown text must start with the server's terms text.
        assertTrue(texts(screen().getView()).get(0).startsWith(serverText("TermsAndC")));
    }

    @Test
    public void howToStartButtonOpensMyStoresAndTheMenu() throws Exception {
        signIn();
        launch();
        // Row 6 opens HowTo, whose pager must have more than one page.
        clickMenu(6);
        assertTrue(((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount() > 1);
        find(R.id.btnstartFanly).performClick();
        await("my stores", () -> screen() instanceof MyStores);
        // The start button opens MyStores and also leaves the menu drawer open.
        assertEquals(MenuDrawer.STATE_OPEN, activity.mMenuDrawer.getDrawerState());
    }

    @Test
    public void turningTheDeviceOnAMenuScreenKeepsTheAppRunning() throws Exception {
        signIn();
        launch();
        clickMenu(6);
        for (int row : new int[] {6, 0, 2, 3}) {
            if (row != 6)
                clickMenu(row);
            controller.recreate();
            // recreate() builds a new activity instance, so the field must point at it before
            // screen() and menu() are used.
            activity = controller.get();
            // Waits for the restored screen's view and for all seven menu rows to be laid out
            // again.
            await("the screen and menu again", () -> screen() != null && screen().getView() != null && menu().getChildCount() == 7);
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void onASmallScreenTheMapOpensAndItsMenuRowIsHighlightedWhenShown() throws Exception {
        signIn();
        launch();
        // On this short landscape screen fewer than five rows are laid out, so row 4 has to be
        // scrolled into view.
        assertTrue(menu().getChildCount() < 5);
        activity.findViewById(R.id.btnCompassButton2).performClick();
        await("the map", () -> screen() instanceof MapFragment);
        menu().setSelection(4);
        await("row 4 shown", () -> menu().getFirstVisiblePosition() <= 4 && menu().getLastVisiblePosition() >= 4);
        // Child views are indexed from the first visible row. With row 2 first visible, position 4
        // is child 2.
        View row = menu().getChildAt(4 - menu().getFirstVisiblePosition());
        assertEquals(activity.unSelected, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void backPopsAPushedScreenAndUpOpensTheMenu() throws Exception {
        signIn();
        launch();
        activity.pushFragment(new HelpFrag());
        await("help", () -> screen() instanceof HelpFrag);
        // android.R.id.home is the Up button in the action bar.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        await("popped", () -> screen() instanceof MyStores);
        assertTrue(activity.mMenuDrawer.isDrawerIndicatorEnabled());
        // With nothing left to pop, a second Up opens the drawer.
        activity.onOptionsItemSelected(up);
        await("menu", () -> activity.mMenuDrawer.getDrawerState() == MenuDrawer.STATE_OPEN);
        // Back closes the drawer and leaves the current screen where it is.
        activity.onBackPressed();
        await("menu closed", () -> activity.mMenuDrawer.getDrawerState() == MenuDrawer.STATE_CLOSED);
        assertTrue(screen() instanceof MyStores);
    }

    @Test
    public void restHelperErrorPaths() throws Exception {
        launch();
        RestHelper rest = new RestHelper(context);
        // a refused GET gives null, with parameters or without
        assertNull(rest.get(User.class, "?email=test@fanly.example&password=wrong"));
        // With a wrong password stored under "Restlet", a GET with no parameters is refused too.
        context.getSharedPreferences("Restlet", Context.MODE_PRIVATE).edit().putString("Password", "wrong").commit();
        assertNull(new RestHelper(context).get(User.class));
        // a missing key gives the key back
        assertEquals("NoSuchKey", new LocalizableString().LocalizedString("NoSuchKey"));
    }
}
