/*
 * Draws a FloatingButton's background into a 200×200 bitmap and samples pixels to check the radial
 * gradient from white to blue. Red falls off linearly with distance from the centre, blue stays
 * full, and the corner is left transparent.
 */
package com.instabug.library.invoker;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientShaderFactoryTest {
    // White at the centre fading towards blue over the button's full width, so halfway at its rim.
    @Test
    public void theButtonIsShadedRadiallyAtTheSizeGiven() {
        Drawable background = new FloatingButton(RuntimeEnvironment.getApplication(), Color.WHITE, Color.BLUE).getBackground();
        background.setBounds(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(bitmap));
        // At the centre the colour is pure white, so red is 255.
        assertEquals(255, Color.red(bitmap.getPixel(100, 100)), 3);
        // (100, 1) lies about 99 px from the centre, half of the 200 px width, so red is halfway:
        // 255 / 2 ≈ 128.
        assertEquals(128, Color.red(bitmap.getPixel(100, 1)), 4);
        // 50 px out is a quarter of the width, so red is 255 − 255/4 ≈ 191.
        assertEquals(191, Color.red(bitmap.getPixel(150, 100)), 4);
        // Both white and blue have full blue, so blue stays 255 along the whole gradient.
        assertEquals(255, Color.blue(bitmap.getPixel(100, 1)));
        // A transparent corner shows that the background is drawn round.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
    }
}
