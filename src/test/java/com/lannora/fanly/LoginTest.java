/*
 * Drives the app's login and registration screens end to end under Robolectric, against the
 * RestApiServer test server and the fixtures AppTestCase supplies (activity, prefs, context, push,
 * launch, await, screen, texts). Each test reaches the login screen through openLogin and gets the
 * e-mail dialog from emailDialog. It fills that dialog with logIn or register, then polls with
 * await for the asynchronous outcome: a new screen, the latest dialog read by shown(), server
 * records, preferences, or the local database row fetched by storedUser. emailDialog clicks a
 * button on the login layout, so it only works after openLogin has shown that screen.
 */
package com.lannora.fanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.facebook.Session;
import com.facebook.model.TestGraphUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannora.generatedobjects.User;
import com.lannora.helpers.Helper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.RestApiServer;

public class LoginTest extends AppTestCase {

    @Test
    public void registerWithEmail() throws Exception {
        // Passing true taps the intro's register button, so the dialog opened next holds the four
        // registration fields that register fills.
        LoginView login = openLogin(true);
        register(emailDialog(), "Carla", "Smit", "carla@fanly.example", "zomer2015");
        await("the nearby stores", () -> screen() instanceof StoresNearby);
        // The refusal test below expects two User records when no account is created, so index 2
        // is the record this registration adds.
        JsonNode u = RestApiServer.records("User").get(2);
        assertEquals("carla@fanly.example", u.path("EmailAddress").asText());
        // The server keeps the password encrypted; decrypting it must give back what was typed.
        assertEquals("zomer2015", Helper.decryptString(u.path("Password").asText()));
        assertEquals("carla@fanly.example", prefs.getString("Username", ""));
        // The preferences hold the same encrypted string the server received, not the plain
        // password.
        assertEquals(u.path("Password").asText(), prefs.getString("Password", ""));
        assertNotNull(storedUser("carla@fanly.example"));
        // Push registration finishes some time after the stores screen appears, so the device list
        // is polled. The device must carry the new record's server Id and the first name typed at
        // registration.
        await("the device registered for push", () -> {
            for (Map<String, Object> d : push.devices())
                if ("9c4e1b7a2d3f6085".equals(d.get("deviceID")) && u.path("Id").asText().equals(d.get("userID")) && "Carla".equals(d.get("userName")))
                    return true;
            return false;
        });
        // A second preferences file, named Restlet, must also receive the username.
        assertEquals("carla@fanly.example", context.getSharedPreferences("Restlet", Context.MODE_PRIVATE).getString("Username", ""));
        assertTrue(activity.mMenuDrawer.isMenuVisible());
        assertTrue(activity.getActionBar().isShowing() && activity.mMenuDrawer.isDrawerIndicatorEnabled());
        assertFalse(login.progress.isShowing());
    }

    @Test
    public void registrationRefusesEmptyFieldInvalidAndTakenEmail() throws Exception {
        LoginView login = openLogin(true);
        Dialog d = emailDialog();
        // An empty last name trips the fill-in check. The dialog is read right after the click
        // with no wait, so this check runs locally, before any request.
        register(d, "Carla", "", "carla@fanly.example", "zomer2015");
        assertEquals(Arrays.asList("Oops", "Please fill in all fields", "Ok"), shown());
        // An address without an '@' fails the local format check, which also answers at once.
        register(d, "Carla", "Smit", "carla.fanly.example", "zomer2015");
        assertEquals(Arrays.asList("Oops", "Enter a valid e-mail address", "Ok"), shown());
        // This address passes the local checks but belongs to an existing record, so the refusal
        // comes back from the server and has to be awaited.
        register(d, "Carla", "Smit", "bram@fanly.example", "zomer2015");
        await("the e-mail used dialog", () -> shown().contains("This e-mail address is already in use"));
        await("the progress gone", () -> !login.progress.isShowing());
        // The refused attempts added no record; the count stays at the seeded two.
        assertEquals(2, RestApiServer.records("User").size());
        assertTrue(screen() instanceof LoginView);
    }

    @Test
    public void logInWithEmail() throws Exception {
        // Passing false opens login mode, whose dialog has the edtMail and edtPW fields that logIn
        // fills.
        openLogin(false);
        logIn(emailDialog(), "test@fanly.example", "geheim123");
        await("my stores", () -> screen() instanceof MyStores);
        assertEquals("Anna", prefs.getString("FirstName", ""));
        assertEquals("female", prefs.getString("Gender", ""));
        assertEquals("test@fanly.example", prefs.getString("Username", ""));
        // The stored password is encrypted, so it is decrypted before comparing.
        assertEquals("geheim123", Helper.decryptString(prefs.getString("Password", "")));
        // The menu header joins first and last name with a space.
        assertEquals(Arrays.asList("Anna de Vries"), texts(activity.mMenuDrawer.getMenuView().findViewById(R.id.tvAccountName)));
        // The local copy of the user is written by a later sync, so it is polled rather than read
        // at once.
        await("the user synced", () -> storedUser("test@fanly.example") != null);
        assertTrue(activity.mMenuDrawer.isMenuVisible());
        assertTrue(activity.getActionBar().isShowing() && activity.mMenuDrawer.isDrawerIndicatorEnabled());
    }

    @Test
    public void loginRefusesEmptyFieldInvalidEmailAndWrongPassword() throws Exception {
        LoginView login = openLogin(false);
        Dialog d = emailDialog();
        d.findViewById(R.id.btnLoginEmail).performClick(); // too soon after opening: ignored
        // With the progress hidden, this shows the early click started no request.
        assertFalse(login.progress.isShowing());
        logIn(d, "test@fanly.example", "");
        assertEquals(Arrays.asList("Oops", "Please fill in all fields", "Ok"), shown());
        logIn(d, "test.fanly.example", "geheim123");
        assertEquals(Arrays.asList("Oops", "Enter a valid e-mail address", "Ok"), shown());
        // A well-formed address with the wrong password passes the local checks, so the refusal
        // text comes from the server and is awaited.
        logIn(d, "test@fanly.example", "geheim321");
        await("the server's message", () -> shown().contains("Invalid e-mail address or password"));
        assertEquals("Oops", shown().get(0));
        assertFalse(login.progress.isShowing());
        // The failed attempts must not have stored any username.
        assertEquals("", prefs.getString("Username", ""));
        assertTrue(screen() instanceof LoginView);
    }

    @Test
    public void withTheServerUnreachableLoginTellsAndRegistrationClosesItsProgress() throws Exception {
        LoginView login = openLogin(false);
        Dialog d = emailDialog();
        // With the server stopped, the login request fails instead of getting an answer.
        RestApiServer.stop();
        logIn(d, "test@fanly.example", "geheim123");
        await("the notice", () -> shown().contains("Oops") && !login.progress.isShowing());
        assertTrue(screen() instanceof LoginView);
        // btnRegister switches the login screen to register mode, so the next e-mail dialog has
        // registration fields.
        activity.findViewById(R.id.btnRegister).performClick();
        register(emailDialog(), "Carla", "Smit", "carla@fanly.example", "zomer2015");
        // The progress appears on the click itself, before the failing request returns, and has to
        // be closed once it fails.
        assertTrue(login.progress.isShowing());
        await("the progress gone", () -> !login.progress.isShowing());
        assertTrue(screen() instanceof LoginView);
    }

    @Test
    public void aDialogClosedWithBackOpensAgainAndLogsIn() throws Exception {
        openLogin(false);
        Dialog d = emailDialog();
        // Forgot-password switches this dialog to reset mode; cancel then closes it as the back
        // key would.
        d.findViewById(R.id.btnForgotPass).performClick();
        d.cancel();
        // Running the main looper lets the cancel callbacks finish before the button is pressed
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = emailDialog();
        // The button must build a fresh dialog rather than reuse the cancelled one.
        assertTrue(again != d && again.isShowing());
        logIn(again, "test@fanly.example", "geheim123");
        await("my stores", () -> screen() instanceof MyStores);
        // No reset mail was logged, because the reset mode was left without confirming.
        assertEquals(0, RestApiServer.records("MailLog").size());
    }

    @Test
    public void resetForgottenPasswordThenLogIn() throws Exception {
        // a '+' in the address reaches the server as itself, not as a space
        ((ObjectNode) RestApiServer.records("User").get(1)).put("EmailAddress", "bram+fanly@fanly.example");
        openLogin(false);
        Dialog d = emailDialog();
        d.findViewById(R.id.btnForgotPass).performClick();
        // Reset mode hides the password field.
        assertEquals(View.GONE, d.findViewById(R.id.edtPW).getVisibility());
        // A null password leaves edtPW untouched, so the click sends a reset request for this
        // address.
        logIn(d, "bram+fanly@fanly.example", null);
        // The sent dialog comes back asynchronously, after the server answers.
        await("the sent dialog", () -> shown().get(0).equals("Sent"));
        assertEquals(Arrays.asList("Sent", "We sent an e-mail to bram+fanly@fanly.example", "Ok"), shown());
        // The reset must be logged for user 2 as the recipient.
        assertEquals(2, RestApiServer.records("MailLog").get(0).path("User_Id").asInt());
        // After closing the dialog, the next one logs in again.
        d.findViewById(R.id.redcross).performClick();
        logIn(emailDialog(), "bram+fanly@fanly.example", "wachtwoord");
        await("my stores", () -> screen() instanceof MyStores);
        await("the user signed in", () -> prefs.getString("Username", "").equals("bram+fanly@fanly.example"));
        // Still one mail entry: the second login did not send another reset.
        assertEquals(1, RestApiServer.records("MailLog").size());
    }

    @Test
    public void signInWithFacebook() throws Exception {
        openLogin(false);
        activity.findViewById(R.id.login_button).performClick();
        // The click alone does not leave the login screen; the switch waits for the Facebook
        // session to open.
        assertTrue(screen() instanceof LoginView);
        // An e-mail that reads "null" (a parsed string, not the literal) stands for none: <id>@facebook.com is used.
        Session.signInForTest(new TestGraphUser("1001", "Anne Marie", "van den Berg").set("email", new String("null")));
        await("my stores", () -> screen() instanceof MyStores);
        assertEquals("1001", prefs.getString("FacebookId", ""));
        assertEquals("Anne Marie van den Berg", prefs.getString("DisplayName", ""));
        assertTrue(activity.mMenuDrawer.isMenuVisible());
        assertTrue(activity.getActionBar().isShowing() && activity.mMenuDrawer.isDrawerIndicatorEnabled());
        // The profile picture is fetched after the screen change, so it is polled.
        await("the profile picture", () -> !prefs.getString("FacebookImage", "").isEmpty());
        await("the user signed in", () -> prefs.getString("Username", "").equals("1001@facebook.com"));
        // The server creates a third record for the Facebook user, with IsFacebook set.
        JsonNode u = RestApiServer.records("User").get(2);
        assertEquals("1001@facebook.com", u.path("EmailAddress").asText());
        assertTrue(u.path("IsFacebook").asBoolean());
        // The first and last names given to TestGraphUser are stored apart; the multi-word names
        // are not split again from the display name.
        assertEquals("van den Berg", u.path("LastName").asText());
        assertEquals("Anne Marie", prefs.getString("FirstName", ""));
        await("the user synced", () -> storedUser("1001@facebook.com") != null);
    }

    @Test
    public void switchModesOfflinePopupAndTerms() throws Exception {
        openLogin(false);
        // texts lists the layout's visible texts in order; these four are the login mode labels.
        assertEquals(Arrays.asList("Log in with Facebook", "Log in with e-mail", "No account? Sign up", "Terms"), texts(screen().getView()));
        Dialog d = emailDialog();
        // Switching mode must close an open e-mail dialog.
        activity.findViewById(R.id.btnRegister).performClick();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("Sign up with Facebook", "Sign up with e-mail", "Have an account? Log in", "Terms"), texts(screen().getView()));
        // In register mode the dialog carries registration fields; switching back at the next
        // click brings the login fields again.
        assertNotNull(emailDialog().findViewById(R.id.edtRegisterFirstName));
        activity.findViewById(R.id.btnRegister).performClick();
        assertNotNull(emailDialog().findViewById(R.id.edtPW));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The latest dialog is kept so the check below proves the tap opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnEmail).performClick();
        // Offline, the e-mail button shows a popup window instead of the dialog.
        PopupWindow pw = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The popup's OK button dismisses it.
        pw.getContentView().findViewById(R.id.btnNetOk).performClick();
        assertFalse(pw.isShowing());

        activity.findViewById(R.id.btnTermsLogin).performClick();
        await("the terms", () -> screen() instanceof TermsAndC);
    }

    @Test
    public void storedUserSkipsLogin() throws Exception {
        // signIn stores a user before launch, so the app opens straight on MyStores without the
        // login screen.
        signIn();
        launch();
        assertTrue(screen() instanceof MyStores);
    }

    /** GoStart, Intro, then its Login or Register button, as a new user does. */
    private LoginView openLogin(boolean register) throws Exception {
        launch();
        screen().getView().findViewById(R.id.btnGO).performClick();
        await("the intro", () -> screen() instanceof Intro && screen().getView() != null);
        screen().getView().findViewById(register ? R.id.btnRegisterIntro : R.id.btnLoginIntro).performClick();
        await("the login screen", () -> screen() instanceof LoginView && screen().getView() != null);
        return (LoginView) screen();
    }

    /**
     * The click builds a new dialog each time. getLatestDialog returns the newest dialog, so when
     * the click opens none (as offline), it returns the previous one.
     */
    private Dialog emailDialog() {
        activity.findViewById(R.id.btnEmail).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the login dialog (a null password: the reset mode) and taps its button a while later. */
    private void logIn(Dialog d, String email, String password) {
        ((EditText) d.findViewById(R.id.edtMail)).setText(email);
        if (password != null)
            ((EditText) d.findViewById(R.id.edtPW)).setText(password);
        // Advancing the main looper two seconds runs pending posts and lets enough time pass since
        // opening that the button click is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        d.findViewById(R.id.btnLoginEmail).performClick();
    }

    /**
     * Fields go in the order first name, last name, e-mail, password; fewer than four values
     * throws ArrayIndexOutOfBoundsException.
     */
    private void register(Dialog d, String... fields) {
        int[] ids = {R.id.edtRegisterFirstName, R.id.edtRegisterLastName, R.id.edtRegisterEmail, R.id.edtRegisterPassword};
        for (int i = 0; i < ids.length; i++)
            ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        d.findViewById(R.id.btnRegisterEmail).performClick();
    }

    /** The texts of the latest dialog shown. */
    private static List<String> shown() {
        // Reading the decor view collects title, message and button text, as in the Oops, message,
        // Ok lists asserted above.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private User storedUser(String email) throws Exception {
        // Looks up the local User by EmailAddress, returning null until a sync has written it,
        // which is why callers wrap it in await.
        return new User().getObjectFromDb(context, "EmailAddress='" + email + "'", null);
    }
}
