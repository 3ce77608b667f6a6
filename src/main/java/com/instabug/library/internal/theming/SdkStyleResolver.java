/*
 * Reads the host activity's action bar theme and builds an SdkStyle with the header text
 * appearance, header and toolbar backgrounds, header foreground color and window background.
 * Attribute ids are looked up by name in the application's package. They are swapped for framework
 * android.R.attr ids when the ActionBarSherlock activity class can be loaded. Header values come
 * from the resolved actionBarStyle. The foreground color is read through a stacked theme: the
 * activity theme, then actionBarTheme, then actionBarWidgetTheme.
 */
package com.instabug.library.internal.theming;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.Arrays;

public final class SdkStyleResolver {
    public final SdkStyle resolveSdkStyle(Activity activity) {
        Resources resources = activity.getResources();
        String packageName = activity.getApplication().getPackageName();
        SdkStyle sdkStyle = new SdkStyle();

        // getIdentifier yields 0 when the package defines no attribute of that name.
        int actionBarThemeId = resources.getIdentifier("actionBarTheme", "attr", packageName);

        Context actionBarThemeContext = SdkStyle.getContextThemeWrapper(activity, actionBarThemeId);
        int backgroundId = resources.getIdentifier("background", "attr", packageName);
        int backgroundSplitId = resources.getIdentifier("backgroundSplit", "attr", packageName);
        int titleTextStyleId = resources.getIdentifier("titleTextStyle", "attr", packageName);
        int actionBarStyleId = resources.getIdentifier("actionBarStyle", "attr", packageName);
        // When the ActionBarSherlock class loads and the API level is at least 14, the framework
        // attribute ids replace the package ones; a ClassNotFoundException leaves the package ids
        // in place.
        try {
            Class.forName("com.actionbarsherlock.app.SherlockActivity");
            // SDK 14 support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                backgroundId = android.R.attr.background;
                backgroundSplitId = android.R.attr.backgroundSplit;
                titleTextStyleId = android.R.attr.titleTextStyle;
                actionBarStyleId = android.R.attr.actionBarStyle;
            }
        } catch (ClassNotFoundException e) {
        }

        int[] attrs = {titleTextStyleId, backgroundId, backgroundSplitId};
        // obtainStyledAttributes expects the attribute array in ascending order, so it is sorted,
        // and each value is then fetched at the index binarySearch finds for its id.
        Arrays.sort(attrs);
        TypedValue typedValue = new TypedValue();
        actionBarThemeContext.getTheme().resolveAttribute(actionBarStyleId, typedValue, true);
        int actionBarStyleResId = typedValue.resourceId;
        final TypedArray a = actionBarThemeContext.getTheme().obtainStyledAttributes(actionBarStyleResId, attrs);
        sdkStyle.headerTextAppearanceResId = a.getResourceId(Arrays.binarySearch(attrs, titleTextStyleId), 0);
        sdkStyle.headerBackgroundDrawable = a.getDrawable(Arrays.binarySearch(attrs, backgroundId));
        sdkStyle.toolbarBackgroundDrawable = a.getDrawable(Arrays.binarySearch(attrs, backgroundSplitId));
        // With no split background defined, the toolbar reuses the header background.
        if (sdkStyle.toolbarBackgroundDrawable == null) {
            sdkStyle.toolbarBackgroundDrawable = sdkStyle.headerBackgroundDrawable;
        }
        a.recycle();

        int actionBarWidgetThemeId = resources.getIdentifier("actionBarWidgetTheme", "attr", packageName);
        try {
            Class.forName("com.actionbarsherlock.app.SherlockActivity");
            // SDK 14 support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBarWidgetThemeId = android.R.attr.actionBarWidgetTheme;
            }
        } catch (ClassNotFoundException e) {
        }

        final TypedValue outValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(actionBarThemeId, outValue, true);
        Resources.Theme inflaterContextTheme = null;
        // A nonzero resourceId means actionBarTheme points at a style, so a copy of the activity
        // theme gets that style and actionBarWidgetTheme is resolved against the copy rather than
        // the plain activity theme.
        if (outValue.resourceId != 0) {
            // The action bar has provided its own custom theme for its inflater
            // to use.
            inflaterContextTheme = activity.getResources().newTheme();
            inflaterContextTheme.setTo(theme);
            inflaterContextTheme.applyStyle(outValue.resourceId, true);
            inflaterContextTheme.resolveAttribute(actionBarWidgetThemeId, outValue, true);
        } else {
            theme.resolveAttribute(actionBarWidgetThemeId, outValue, true);
        }
        if (outValue.resourceId != 0) {
            // We have a custom theme to use for action bar widgets. Stack
            // it on top.
            if (inflaterContextTheme == null) {
                inflaterContextTheme = activity.getResources().newTheme();
                inflaterContextTheme.setTo(theme);
            }
            inflaterContextTheme.applyStyle(outValue.resourceId, true);
        }
        Context contextWrapper = activity;
        // When neither style was applied, the activity itself supplies the theme; otherwise a
        // ContextThemeWrapper carries the stacked theme.
        if (inflaterContextTheme != null) {
            contextWrapper = new ContextThemeWrapper(activity, 0);
            contextWrapper.getTheme().setTo(inflaterContextTheme);
        }

        int foregroundColorAttrId = resources.getIdentifier("colorControlNormal", "attr", packageName);
        try {
            // Unlike the earlier probes, this swap to textColorPrimary has no API-level check.
            Class.forName("com.actionbarsherlock.app.SherlockActivity");
            foregroundColorAttrId = android.R.attr.textColorPrimary;
        } catch (ClassNotFoundException e) {
        }
        TypedValue typedValuePrimary = new TypedValue();
        contextWrapper.getTheme().resolveAttribute(foregroundColorAttrId, typedValuePrimary, true);
        sdkStyle.headerForegroundColor = resolveColor(contextWrapper, foregroundColorAttrId);

        sdkStyle.appBackgroundDrawable = activity.getWindow().getDecorView().getBackground();
        return sdkStyle;
    }

    private static int resolveColor(Context context, int foregroundColorAttrId) {
        // Reads a single attribute from the context's theme; getColor falls back to 0 when it is
        // not set, and the array is recycled in every case.
        TypedArray attributes = context.obtainStyledAttributes(null, new int[]{foregroundColorAttrId});
        try {
            return attributes.getColor(0, 0);
        } finally {
            attributes.recycle();
        }
    }
}
