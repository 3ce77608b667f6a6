/*
 * Resolves the SDK style for a plain Robolectric activity and checks which fields stay empty. The
 * text appearance and foreground colour stay 0, the two drawables stay null, and only the app
 * background is filled.
 */
package com.instabug.library.internal.theming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStyleResolverTest {
    // The app's theme (Holo, no appcompat) names none of the action bar attributes in the app's package.
    @Test
    public void theAppsHoloThemeGivesOnlyTheWindowBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkStyle style = new SdkStyleResolver().resolveSdkStyle(activity);
        assertEquals(0, style.headerTextAppearanceResId);
        assertNull(style.headerBackgroundDrawable);
        assertNull(style.toolbarBackgroundDrawable);
        assertEquals(0, style.headerForegroundColor);
        assertNotNull(style.appBackgroundDrawable);
        // The background is the decor view's own drawable instance, not an equal copy.
        assertSame(activity.getWindow().getDecorView().getBackground(), style.appBackgroundDrawable);
    }
}
