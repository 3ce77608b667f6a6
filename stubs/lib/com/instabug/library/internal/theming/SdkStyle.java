// Stand-in for Instabug's SdkStyle: the host app's action bar look that SdkStyleResolver fills in.
package com.instabug.library.internal.theming;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class SdkStyle {
    public int headerTextAppearanceResId;
    public Drawable headerBackgroundDrawable;
    public Drawable toolbarBackgroundDrawable;
    public int headerForegroundColor;
    public Drawable appBackgroundDrawable;

    // The theme the attribute names in the activity's theme, or the activity itself when it names none.
    static Context getContextThemeWrapper(Activity activity, int themeAttrId) {
        TypedValue value = new TypedValue();
        if (themeAttrId != 0 && activity.getTheme().resolveAttribute(themeAttrId, value, true) && value.resourceId != 0) {
            return new ContextThemeWrapper(activity, value.resourceId);
        }
        return activity;
    }
}
