/*
 * Base class for Robolectric tests that send requests through the manager singletons to an
 * XmlRequestServer running in the test. Before each test, start() clears the listed managers'
 * static instances and LannoraService's static routines list so that nothing carries over between
 * tests. It then starts a new server, stores its address in the settings preferences, copies the
 * bundled database and registers recorder with the newly built ServerManager. recorder fills
 * returned and failed, and reply() and count() read those lists. await() idles the main looper
 * while it polls, so callbacks posted there get to run. login() calls settings() itself, and
 * stop() releases the service, the database and the current server.
 */
package com.lannora.businesslogic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lannora.baseobjects.AggregatedObjectType;
import com.lannora.beacons.BeaconDetactorService;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.*;
import stubs.XmlRequestServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts the stand-in request handler, puts the bundled database in place and forgets the managers of earlier tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /**
     * Built in start(). A test may stop it and assign a new one, and stop() then stops whichever
     * instance is current.
     */
    protected XmlRequestServer server;
    protected Context context;
    protected SharedPreferences prefs;
    /**
     * Only startService() sets this, so stop() skips it when a test never started the service.
     */
    protected ServiceController<LannoraService> service;
    /**
     * Copy-on-write lists, so count() and reply() can iterate them without a
     * ConcurrentModificationException even if a callback appends during the loop.
     */
    protected final List<ServerRequest> returned = new CopyOnWriteArrayList<ServerRequest>(), failed = new CopyOnWriteArrayList<ServerRequest>();
    /**
     * Keeps every returned and failed request in arrival order and ignores RequestLoading.
     */
    protected final ServerListener recorder = new ServerListener() {
        public void RequestReturned(ServerRequest r) { returned.add(r); }
        public void RequestFailed(ServerRequest r) { failed.add(r); }
        public void RequestLoading() { }
    };

    @Before
    public void start() throws Exception {
        for (Class<?> c : new Class<?>[] {SettingsManager.class, SessionManager.class, ServerManager.class, DatabaseManager.class,
                FriendsManager.class, MessageManager.class, LocationManager.class, CommunicationManager.class,
                LannoraImageManager.class, SocialNetworkManager.class, TypeManager.class, POIManager.class})
            forget(c);
        // Passing null to get() works because the field is static. Clearing the list in place
        // keeps whatever holds a reference to it.
        Field routines = LannoraService.class.getDeclaredField("routines");
        routines.setAccessible(true);
        ((List<?>) routines.get(null)).clear();
        context = RuntimeEnvironment.getApplication();
        server = new XmlRequestServer();
        prefs = context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the address is stored before any manager reads the
        // preferences.
        prefs.edit().putString("ServerAddress", server.address).commit();
        BeaconDetactorService.copyBundledDatabase(context);
        ServerManager.getSharedObject().listeners.add(recorder);
    }

    @After
    public void stop() {
        if (service != null)
            service.destroy();
        DatabaseManager.getSharedObject(context).close();
        server.stop();
    }

    /**
     * Sets to null each static field whose declared type is exactly the given class. For example,
     * a static SettingsManager field inside SettingsManager is cleared, while a static field of
     * any other type is left alone.
     */
    protected static void forget(Class<?> singleton) throws Exception {
        for (Field f : singleton.getDeclaredFields())
            if (f.getType() == singleton && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
    }

    /**
     * The condition is checked before each wait, so a condition that is already true returns at
     * once. Otherwise it idles the main looper and sleeps 20 ms per round, and fails with the
     * label once 20000 ms have passed.
     */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next reply to Object/method after the ones already seen, and gives its result. */
    @SuppressWarnings("unchecked")
    protected <T> ArrayList<T> reply(String object, String method, Runnable send) throws Exception {
        // Counting first means earlier replies to the same Object/method are ignored. With two
        // getUser replies already recorded, it waits for a third.
        int seen = count(returned, object, method);
        send.run();
        await(object + "/" + method, () -> count(returned, object, method) > seen);
        // The loop has no bound because await guarantees a match exists. Scanning backwards
        // returns the newest match, which is the last one to arrive by then.
        for (int i = returned.size() - 1; ; i--)
            if (returned.get(i).objectName.equals(object) && returned.get(i).methodName.equals(method))
                return (ArrayList<T>) returned.get(i).result;
    }

    protected static int count(List<ServerRequest> requests, String object, String method) {
        int n = 0;
        for (ServerRequest r : requests)
            n += r.objectName.equals(object) && r.methodName.equals(method) ? 1 : 0;
        return n;
    }

    protected void startService() {
        // Only create() runs here; onStartCommand is never called.
        service = Robolectric.buildService(LannoraService.class).create();
    }

    protected SettingsManager settings() throws Exception {
        SettingsManager settings = SettingsManager.getSharedObject();
        settings.load(context);
        // Loading is treated as finished only when TrackLogTag reaches the expected value, so the
        // settings reply has been applied before the method returns.
        await("server settings", () -> "lannora-track".equals(settings.TrackLogTag));
        return settings;
    }

    protected void login() throws Exception {
        settings();
        SessionManager.getSharedObject().doLogin(context, "anna@mail.example", "anna-pass");
        // Sign-in counts as done once the session's user has Id 1.
        await("login", () -> SessionManager.getSharedObject().user.Id == 1);
    }

    protected void loadTypes() throws Exception {
        TypeManager types = TypeManager.getSharedObject(context);
        new AggregatedObjectType().getAggregatedObjectTypes();
        // Types count as loaded once the TypeManager instance is no longer among ServerManager's
        // listeners.
        await("types", () -> !ServerManager.getSharedObject().listeners.contains(types));
    }
}
