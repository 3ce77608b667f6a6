// Stand-in for the Facebook SDK 3.x Session: a plain sign-in. Nobody is signed in until a test calls signInForTest(user).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(GraphUser user);
    }

    private static Session activeSession;
    private static GraphUser account;
    private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private GraphUser user;
    private boolean closed;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isClosed() {
        return closed;
    }

    public void closeAndClearTokenInformation() {
        boolean wasOpen = user != null;
        user = null;
        closed = true;
        if (wasOpen)
            notifyCallbacks(null);
    }

    /**
     * Always returns false and ignores its arguments, unlike the SDK's Session, which handles the
     * login activity's result here and returns true when it does.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    // Test hook: the user signs in to Facebook and the active session opens with that user.
    // null signs out: forgets the user, drops the registered callbacks and closes the active session.
    public static void signInForTest(GraphUser user) {
        account = user;
        if (user == null) {
            callbacks.clear();
            if (activeSession != null)
                activeSession.closeAndClearTokenInformation();
            return;
        }
        activeSession = new Session(null);
        activeSession.user = user;
        notifyCallbacks(user);
    }

    // Opens the active session for the signed-in user, if there is one and the session is not open yet.
    public static void openActiveSession() {
        if (account != null && (activeSession == null || activeSession.user == null))
            signInForTest(account);
    }

    // Registers for sign-in changes; an already signed-in user is reported at once (posted on the main looper).
    public static void addStatusCallback(final StatusCallback callback) {
        callbacks.add(callback);
        final GraphUser current = activeSession == null ? null : activeSession.user;
        if (current != null)
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callbacks.contains(callback))
                    callback.call(current);
            });
    }

    public static void removeStatusCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private static void notifyCallbacks(GraphUser user) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
            callback.call(user);
    }
}
