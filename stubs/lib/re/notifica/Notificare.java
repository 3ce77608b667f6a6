// Stand-in for the Notificare SDK's entry point: app keys from assets/notificareconfig.properties, an in-memory
// OAuth2 token store (nobody signed in) and device registration through re.notifica.api.Request.
package re.notifica;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.StoredCredential;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.util.Log;

public class Notificare {
    private static final String TAG = "Notificare";
    /**
     * getSDKVersionName and every registration report this fixed value; the Notificare SDK reports
     * its own release version.
     */
    private static final String SDK_VERSION = "1.0";
    private static final Notificare INSTANCE = new Notificare();

    private Properties properties;

    private final CredentialStore credentialStore = new CredentialStore() {
        private final Map<String, StoredCredential> tokens = new HashMap<String, StoredCredential>();

        @Override
        public synchronized boolean load(String userId, Credential credential) {
            StoredCredential token = tokens.get(userId);
            if (token == null) {
                return false;
            }
            credential.setAccessToken(token.getAccessToken()).setRefreshToken(token.getRefreshToken())
                    .setExpirationTimeMilliseconds(token.getExpirationTimeMilliseconds());
            return true;
        }

        @Override
        public synchronized void store(String userId, Credential credential) {
            tokens.put(userId, new StoredCredential(credential));
        }

        @Override
        public synchronized void delete(String userId, Credential credential) {
            tokens.remove(userId);
        }
    };

    public static Notificare shared() {
        return INSTANCE;
    }

    // The SDK is never launched with a context by the app, so the running application is used.
    private static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application running", e);
        }
    }

    public synchronized Properties getProperties() {
        if (properties == null) {
            Properties loaded = new Properties();
            loaded.setProperty("production", "false");
            try {
                InputStream in = context().getAssets().open("notificareconfig.properties");
                try {
                    loaded.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "notificareconfig.properties not readable: " + e.getMessage());
            }
            properties = loaded;
        }
        return properties;
    }

    public CredentialStore getCredentialStore() {
        return credentialStore;
    }

    public String getApplicationName() {
        Context context = context();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getAppVersionName() {
        Context context = context();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getSDKVersionName() {
        return SDK_VERSION;
    }

    // POSTs the device to {notificare.push.url}/device; the callback hears back on the main thread.
    public void registerDevice(final String deviceId, String userId, String userName, final NotificareCallback<String> callback) {
        try {
            JSONObject device = new JSONObject().put("deviceID", deviceId).put("userID", userId).put("userName", userName)
                    .put("platform", "Android").put("osVersion", Build.VERSION.RELEASE).put("sdkVersion", SDK_VERSION)
                    .put("appVersion", getAppVersionName()).put("language", Locale.getDefault().getLanguage());
            URL url = new URL(System.getProperty("notificare.push.url", "https://push.notifica.re") + "/device");
            new Request(url, "POST", true, device, new Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onCompleted(Response response) {
                    if (response.getError() != null) {
                        callback.onError(response.getError());
                    } else {
                        callback.onSuccess(deviceId);
                    }
                }
            }).call();
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        } catch (MalformedURLException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }
}
