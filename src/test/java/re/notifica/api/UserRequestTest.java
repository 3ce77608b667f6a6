/*
 * Checks how UserRequest handles the OAuth tokens it finds in the shared credential store. It
 * refreshes them at the token URL given by the "notificare.token.url" system property, which
 * points at the stub server. After each test the property and the stored credential are cleared,
 * because the store is shared between tests.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.PasswordTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.Notificare;
import stubs.PushApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserRequestTest {
    private final PushApiServer server = new PushApiServer();
    /**
     * The store comes from the shared SDK instance, so entries outlive a test unless stop()
     * deletes them.
     */
    private final CredentialStore store = Notificare.shared().getCredentialStore();

    @Before
    public void start() throws IOException {
        server.start();
        // Points token refreshes at the stub server for this test only.
        System.setProperty("notificare.token.url", server.url() + "/oauth/token");
    }

    @After
    public void stop() throws IOException {
        server.stop();
        System.clearProperty("notificare.token.url");
        store.delete("Notificare", null);
    }

    private Response me() throws IOException {
        // execute runs synchronously, with no body and no callback.
        return new UserRequest(new URL(server.url() + "/user/me"), "GET", true, null, null).execute();
    }

    /**
     * The same client authentication is used for the sign-in grant and for every refresh.
     */
    private static final BasicAuthentication APP_KEYS = new BasicAuthentication("DEVELOPMENT_APP_KEY_PLACEHOLDER", "DEVELOPMENT_APP_SECRET_PLACEHOLDER");

    private Credential credential() {
        // Built the same way each time, so store.load can fill a fresh credential with what a
        // request saved.
        return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).setTransport(new NetHttpTransport())
                .setJsonFactory(new JacksonFactory()).setTokenServerEncodedUrl(server.url() + "/oauth/token").setClientAuthentication(APP_KEYS).build();
    }

    @Test
    public void theTokenIsRefreshedAtTheTokenAddressAndAccepted() throws Exception {
        // The SDK's sign-in, done here by the test: a password grant with the app's keys.
        TokenResponse signIn = new PasswordTokenRequest(new NetHttpTransport(), new JacksonFactory(),
                new GenericUrl(server.url() + "/oauth/token"), "anna@example.com", "anna-pass")
                .setClientAuthentication(APP_KEYS).execute();
        // Only the refresh token is stored, with no access token, so the request must refresh
        // before calling "/user/me".
        store.store("Notificare", credential().setRefreshToken(signIn.getRefreshToken()));
        Response response = me();
        assertNull(response.getError());
        assertEquals("Anna", response.getResponseData().getString("userName"));
        Credential refreshed = credential();
        store.load("Notificare", refreshed);
        assertNotNull(refreshed.getAccessToken());
        // A new access token, different from the sign-in's, was written back to the store after
        // the refresh.
        assertNotEquals(signIn.getAccessToken(), refreshed.getAccessToken());
    }

    @Test
    public void aTokenTheServerRefusesIsAnError() throws Exception {
        store.store("Notificare", credential().setAccessToken("revoked").setRefreshToken("revoked"));
        // The server refuses the revoked tokens with 401, which becomes the error code.
        assertEquals(401, me().getError().getCode());
        store.delete("Notificare", null);
        // With nothing stored, the error is a not-logged-in message rather than an HTTP code.
        assertEquals("User not logged in", me().getError().getMessage());
    }
}
