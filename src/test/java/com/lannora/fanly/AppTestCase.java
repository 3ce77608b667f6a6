package com.lannora.fanly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.helpers.Helper;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.DistanceMatrixServer;
import stubs.PushApiServer;
import stubs.RestApiServer;

/** Starts the stand-in servers, points the app at them and runs MainActivity as the start command does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestCase {
    protected Context context;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * This is shared by the whole class, but it is started and stopped around every test.
     */
    protected static final PushApiServer push = new PushApiServer();
    private Thread.UncaughtExceptionHandler handler;
    private boolean recordingCrashes;

    @Before
    public void startServers() throws Exception {
        // The system properties must be set before MainActivity or RestHelper read the server
        // URLs.
        startStandIns();
        // DatabaseManager's singleton is dropped so it reopens against this test's context and
        // files.
        Field db = DatabaseManager.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
        // the device as the app finds it: the app signed (LoginView prints its key hash), an Android ID
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {new Signature("3082")};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9c4e1b7a2d3f6085");
    }

    @After
    public void stopServers() throws Exception {
        // a sync still running would commit its preferences after this test's host is gone, and block
        awaitBackgroundWork();
        // takes the window away: an earlier test's screens would otherwise lay out rows against this test's database
        if (activity != null && !activity.isDestroyed())
            activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        // The saved handler is only meaningful after crashes() was called. Calling crashes() twice
        // would save the first recorder instead of the original handler.
        if (recordingCrashes)
            Thread.setDefaultUncaughtExceptionHandler(handler);
        // The Facebook session and test beacons are static, so they would leak into the next test.
        Session.signInForTest(null);
        IBeaconManager.removeBeaconsForTest();
        RestApiServer.stop();
        DistanceMatrixServer.stop();
        push.stop();
    }

    static void startStandIns() throws Exception {
        System.setProperty("fanly.api.url", RestApiServer.start());
        System.setProperty("fanly.distancematrix.url", DistanceMatrixServer.start());
        // The image base is derived from the REST base; one ending in /api/ gives one ending in
        // /img/.
        System.setProperty("facebook.graph.url", RestApiServer.baseUrl().replace("/api/", "/img/"));
        push.start();
        System.setProperty("notificare.push.url", push.url());
    }

    /** The "Fanly" preferences as LoginView leaves them for the data file's first user. */
    protected void signIn() {
        prefs.edit().putString("Username", "test@fanly.example").putString("FirstName", "Anna").putString("LastName", "de Vries")
                .putString("Password", Helper.encryptString("geheim123")).commit();
    }

    protected MainActivity launch() throws Exception {
        // setup() runs the activity through create, start, resume and visible, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("the first screen", () -> screen() != null);
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(10101010);
    }

    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** From now to the end of the test, records what ends a thread: a crash of the app on a device. */
    protected List<Throwable> crashes() {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        recordingCrashes = true;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        return crashes;
    }

    protected static boolean backgroundWorkDone() {
        // Background work is done only when no task is running and none is queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    protected static void awaitBackgroundWork() throws Exception {
        await("the background work", AppTestCase::backgroundWorkDone);
    }

    /** The texts of the shown TextViews (buttons included) below a view. */
    protected static List<String> texts(View v) {
        List<String> texts = new ArrayList<String>();
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        // Texts come out in depth-first order.
        if (v.getVisibility() != View.VISIBLE)
            return texts;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return texts;
    }
}
