/*
 * Tests the My profile screen: what it shows, changes to e-mail, password and gender, a
 * configuration change, and logging out. Every test signs in and opens the profile through
 * openProfile; edits go through change, which fills a row's dialog and confirms it. A change is
 * sent as a patch to the server, so results are read from the first server record through anna(),
 * from the local row through stored(), and from preferences. An UpdatedAt still equal to LOADED
 * shows that no patch reached the server. awaitTasks, called after each step, waits until
 * background work is done and the main looper is idle.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.TestGraphUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.helpers.Helper;

import net.simonvt.menudrawer.MenuDrawer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.RestApiServer;

public class ProfileTest extends AppTestCase {
    // a 1x1 PNG as LoginView stores a Facebook picture
    static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    // the stand-in's stamp of records as loaded; a PATCH moves it
    static final String LOADED = "2015-01-01T00:00:00Z";

    private JsonNode anna() {
        return RestApiServer.records("User").get(0);
    }

    private User stored() throws Exception {
        // The local row with Id 1 is the same user as anna(), as written by the sync.
        return new User().getObjectFromDb(context, "Id=1", null);
    }

    /** The signed-in user opens My profile from the menu once the sync has stored the user. */
    private void openProfile() throws Exception {
        launch();
        // The sync has to store the user first, because the profile screen reads it from the
        // database.
        awaitTasks();
        ListView menu = (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
        // The sixth menu row, index 5, opens My profile.
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        await("my profile", () -> screen() instanceof MyProfile && screen().getView() != null);
        // A second wait lets the profile's own loading finish before any view is checked.
        awaitTasks();
    }

    private View find(int id) {
        return screen().getView().findViewById(id);
    }

    /** Opens a row's dialog, fills its fields in the order given and confirms. */
    private void change(int row, int[] fields, String... entries) throws Exception {
        find(row).performClick();
        // Each editable row opens an AlertDialog, and every one of them is confirmed by the button
        // with id confirmemail.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++)
            ((EditText) d.findViewById(fields[i])).setText(entries[i]);
        d.findViewById(R.id.confirmemail).performClick();
        // The dialog closes on confirm even when the input is refused, so refusals are only
        // visible in the data.
        assertFalse(d.isShowing());
        awaitTasks();
    }

    /** Waits until the app's background tasks (sync, patches) are done and their results shown. */
    private void awaitTasks() throws Exception {
        await("the tasks", () -> backgroundWorkDone() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void changeEmail(String email) throws Exception {
        change(R.id.llEditEmail, new int[] {R.id.newemail}, email);
    }

    private void changePassword(String old, String... twice) throws Exception {
        // The old password goes in the first field, and the new one twice for verification; twice
        // needs at least two values.
        change(R.id.llPassLayout, new int[] {R.id.oldpwd, R.id.newpwd, R.id.newpwdverif}, old, twice[0], twice[1]);
    }

    private void chooseGender(int button, String gender) throws Exception {
        find(button).performClick();
        awaitTasks();
        // Reading the server record proves the patch arrived and was accepted.
        assertEquals(gender, anna().path("Gender").asText());
    }

    @Test
    public void profileShowsNameEmailGenderAndPicture() throws Exception {
        signIn();
        openProfile();
        assertTrue(texts(screen().getView()).containsAll(Arrays.asList("Anna", "de Vries", "test@fanly.example")));
        // The selected gender button has white text and the other black; the signed-in user is
        // female.
        assertEquals(Color.WHITE, ((Button) find(R.id.femalebtn)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((Button) find(R.id.malebtn)).getCurrentTextColor());
        assertNotNull(((BitmapDrawable) ((ImageView) find(R.id.profileImage)).getDrawable()).getBitmap());
        // a Facebook user: the Facebook picture, no gender row
        prefs.edit().putString("FacebookId", "10001").putString("FacebookImage", PICTURE).commit();
        // A new MyProfile instance re-reads the preferences just edited, so the Facebook values
        // take effect.
        activity.setFragment(new MyProfile());
        await("my profile again", () -> screen().getView() != null && find(R.id.genderlayout).getVisibility() == View.GONE);
        // A width of 1 shows the stored Facebook picture is displayed, not the default image.
        assertEquals(1, ((BitmapDrawable) ((ImageView) find(R.id.profileImage)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void changingTheEmailPatchesTheUserAndThePreferencesFollow() throws Exception {
        signIn();
        openProfile();
        changeEmail("anna@fanly.example");
        // The new address must reach the local row, the server, the username preference and the
        // screen.
        assertEquals("anna@fanly.example", stored().EmailAddress);
        assertEquals("anna@fanly.example", anna().path("EmailAddress").asText());
        assertEquals("anna@fanly.example", prefs.getString("Username", ""));
        assertEquals("anna@fanly.example", ((TextView) find(R.id.tvEmailAddress)).getText().toString());
        // later changes in the same visit sign in with the new e-mail
        chooseGender(R.id.malebtn, "male");
        // The old password still verifies after the e-mail change, so the patch signs in with the
        // new address.
        changePassword("geheim123", "nieuw4567", "nieuw4567");
        assertEquals("nieuw4567", Helper.decryptString(anna().path("Password").asText()));
    }

    @Test
    public void anEmptyInvalidUnchangedOrTakenEmailChangesNothing() throws Exception {
        signIn();
        openProfile();
        // In turn: empty, no '@', the current address, and another user's address; each is
        // refused.
        for (String email : new String[] {"", "geen-adres", "test@fanly.example", "bram@fanly.example"})
            changeEmail(email);
        // An unchanged UpdatedAt shows no patch reached the server.
        assertEquals(LOADED, anna().path("UpdatedAt").asText());
        assertEquals("test@fanly.example", anna().path("EmailAddress").asText());
        assertEquals("test@fanly.example", prefs.getString("Username", ""));
        assertEquals("test@fanly.example", stored().EmailAddress);
        assertEquals("test@fanly.example", ((TextView) find(R.id.tvEmailAddress)).getText().toString());
        // the refused e-mail is not sent again with the next change
        chooseGender(R.id.malebtn, "male");
    }

    @Test
    public void changingThePasswordKeepsTheSyncSignedIn() throws Exception {
        signIn();
        openProfile();
        changePassword("geheim123", "nieuw4567", "nieuw4567");
        assertEquals("nieuw4567", Helper.decryptString(anna().path("Password").asText()));
        // The main preferences keep the password encrypted, while the Restlet file keeps it in
        // plain text.
        assertEquals(Helper.encryptString("nieuw4567"), prefs.getString("Password", ""));
        assertEquals("nieuw4567", context.getSharedPreferences("Restlet", Context.MODE_PRIVATE).getString("Password", ""));
        // the next patch and the next sync sign in with the new password
        chooseGender(R.id.malebtn, "male");
        ((ObjectNode) anna()).put("FanlyPoints", 99);
        new DataUpdater().doUpdate(activity);
        awaitTasks();
        assertEquals(99, stored().FanlyPoints);
    }

    @Test
    public void aWrongShortOrUnchangedPasswordChangesNothing() throws Exception {
        signIn();
        openProfile();
        // In turn: a wrong old password, new entries that differ, a too-short password, an empty
        // one, and one equal to the old.
        changePassword("fout", "nieuw4567", "nieuw4567");
        changePassword("geheim123", "nieuw4567", "nieuw7654");
        changePassword("geheim123", "abc", "abc");
        changePassword("geheim123", "", "");
        changePassword("geheim123", "geheim123", "geheim123");
        // The server record was never patched and both stored passwords keep their old values.
        assertEquals(LOADED, anna().path("UpdatedAt").asText());
        assertEquals(Helper.encryptString("geheim123"), prefs.getString("Password", ""));
        assertEquals("geheim123", context.getSharedPreferences("Restlet", Context.MODE_PRIVATE).getString("Password", ""));
    }

    @Test
    public void changingTheGenderPatchesTheUser() throws Exception {
        signIn();
        openProfile();
        chooseGender(R.id.malebtn, "male");
        assertEquals("male", stored().Gender);
        assertEquals(Color.WHITE, ((Button) find(R.id.malebtn)).getCurrentTextColor());
        chooseGender(R.id.femalebtn, "female");
        assertEquals("female", stored().Gender);
    }

    @Test
    public void turningTheDeviceOnMyProfileKeepsTheAppRunning() throws Exception {
        signIn();
        openProfile();
        // recreate builds a new activity instance, as turning the device does, so the field is
        // refreshed from the controller.
        controller.recreate();
        activity = controller.get();
        await("a screen again", () -> screen() != null && screen().getView() != null);
    }

    @Test
    public void logOutClearsTheUserAndClosesFacebook() throws Exception {
        signIn();
        prefs.edit().putString("FacebookId", "10001").putString("FacebookImage", PICTURE).commit();
        Session.signInForTest(new TestGraphUser("10001", "Anna", "de Vries"));
        // an installed app is signed (LoginView prints its key hash)
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1})};
        openProfile();
        // These checks make sure the sync stored stores and vouchers, so that logout has rows to
        // delete.
        assertNotNull(new UserStore().getFromDb(context, null, null));
        assertNotNull(new UserVoucher().getFromDb(context, null, null));
        find(R.id.btnLogout).performClick();
        await("login", () -> screen() instanceof LoginView);
        assertTrue(Session.getActiveSession().isClosed());
        for (String key : new String[] {"Username", "Password", "FirstName", "FacebookId", "FacebookImage", "lastUpdateUserStore"})
            assertFalse(key, prefs.contains(key));
        assertNull(new User().getFromDb(context, null, null));
        assertNull(new UserStore().getFromDb(context, null, null));
        assertNull(new UserVoucher().getFromDb(context, null, null));
        // After logout the drawer can no longer be swiped open and its indicator is off.
        assertEquals(MenuDrawer.TOUCH_MODE_NONE, activity.mMenuDrawer.getTouchMode());
        assertFalse(activity.mMenuDrawer.isDrawerIndicatorEnabled());
    }
}
