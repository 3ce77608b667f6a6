/*
 * Runs MainActivity under Robolectric, prints the class and texts of its first screen and renders
 * that screen to target/screen.png. The main method runs the single JUnit test and turns its
 * result into the process exit code.
 */
package com.lannora.fanly;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs MainActivity in Robolectric against the stand-in servers, prints the texts of its first
 * screen and writes target/screen.png. Not a test: surefire does not pick it up by its name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {
    public static void main(String[] args) {
        // JUnitCore runs the class as a normal test, so the Robolectric runner inherited from
        // AppTestCase still applies.
        Result result = new JUnitCore().run(Start.class);
        for (org.junit.runner.notification.Failure f : result.getFailures())
            System.out.println(f.getTrace());
        // Exit code 0 on success and 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property, so passing -DsignedIn=true starts as a
        // signed-in user.
        if (Boolean.getBoolean("signedIn"))
            signIn();
        launch();
        // Idling the main looper runs posted work first, so the printed screen is the one actually
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        View v = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen().getClass().getSimpleName());
        for (String text : texts(screen().getView()))
            System.out.println("  " + text);
        // The decor view is measured and laid out at exactly 720 by 1280, the size of the bitmap
        // it is drawn into.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Wrote target/screen.png");
    }
}
