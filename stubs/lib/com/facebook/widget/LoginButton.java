// Stand-in for the Facebook SDK 3.x LoginButton: a click opens the session only for a user a test signed in.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Read permissions are stored but never used in this stub, whereas the SDK's button asks for them
 * when it opens the session.
 */
public class LoginButton extends Button {
    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;
    private List<String> readPermissions;
    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(GraphUser user) {
            if (userInfoChangedCallback != null)
                userInfoChangedCallback.onUserInfoFetched(user);
        }
    };

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        Session.openActiveSession();
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Session.addStatusCallback(statusCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        Session.removeStatusCallback(statusCallback);
        super.onDetachedFromWindow();
    }
}
