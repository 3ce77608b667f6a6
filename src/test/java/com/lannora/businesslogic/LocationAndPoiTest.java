/*
 * Runs the location and point-of-interest managers against a stub server, using shadowed GPS,
 * compass, connectivity and alert dialogs. The first test follows a GPS fix through its track log
 * into a Log record on the server, then adjusts the GPS request interval and filters compass
 * headings. The second test drives the links, triggers and click actions of points of interest and
 * checks what each one starts, shows or posts. It then checks that action logs stay on the device
 * until wifi is connected.
 */
package com.lannora.businesslogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannora.baseobjects.*;
import com.lannora.businesslogic.managers.*;
import stubs.XmlRequestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

public class LocationAndPoiTest extends ServerTestCase {

    @Test
    public void gpsFixesBecomeLogsSentInBundles() throws Exception {
        login();
        startService();
        // Robolectric's location manager with GPS switched on, so the manager's GPS request is
        // accepted and simulated fixes reach it.
        ShadowLocationManager gps = shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        LocationManager manager = LocationManager.getSharedObject(context);
        List<Log> logs = new CopyOnWriteArrayList<Log>();
        manager.listeners.add(logs::add);
        // The communication manager is started first, as the Log record awaited below only arrives
        // while it runs.
        CommunicationManager.getSharedObject().startUpdating();
        manager.startUpdating();
        // A track log id above 0 appears once the TrackLog record exists on the server.
        await("track log", () -> manager.getTrackLogId() > 0);
        assertEquals("lannora-track", XmlRequestServer.get(server.records("TrackLog").get(0), "LogTag"));
        assertEquals("LannoraLocationManager", XmlRequestServer.get(server.records("TrackLog").get(0), "CreatedBy"));
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.22);
        fix.setLongitude(5.82);
        fix.setAccuracy(8);
        // The single fix yields one Log, carrying the current track log id.
        gps.simulateLocation(fix);
        await("fix", () -> logs.size() == 1);
        assertEquals(manager.getTrackLogId(), logs.get(0).TrackLogId);
        await("bundle", () -> server.records("Log").size() == 1);
        // The server receives the latitude as the text "53.22".
        assertEquals("53.22", XmlRequestServer.get(server.records("Log").get(0), "Lat"));
        // The second argument becomes the GPS request interval, 5000 ms.
        manager.setAccuracy(30, 5000);
        assertEquals(5000, gps.getLocationRequests(android.location.LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        List<Integer> headings = new ArrayList<Integer>();
        manager.sensorlisteners.add(headings::add);
        manager.startSensor();
        // The heading 94 is dropped as too close to 90, while 100 is passed on.
        for (float heading : new float[] {90, 94, 100})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {heading, 0, 0}).build());
        assertEquals("[90, 100]", headings.toString());
        manager.stopUpdating();
        CommunicationManager.getSharedObject().stopUpdating();
    }

    @Test
    public void poiLinksTriggersClicksAndActionsAreRunAndLogged() throws Exception {
        login();
        loadTypes();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        POIManager manager = POIManager.getSharedObject(activity);
        // The mailto link is handled by the manager itself, which returns true and starts a
        // chooser; the address travels in the EXTRA_EMAIL of its inner intent.
        assertTrue(manager.shouldOverrideUrlLoading(null, "mailto:bob@mail.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A User link in the fpae scheme asks for confirmation. Pressing the positive button sends
        // the invitation, bringing the server's UserFriend records to three.
        assertTrue(manager.shouldOverrideUrlLoading(null, "fpae://1/0/2/User/4/0/Dirk"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Dirk as a friend?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("invitation", () -> server.records("UserFriend").size() == 3);

        ArrayList<POI> pois = reply("POI", "getPOIsGroupedNearby", () -> new POI().getPOIsGroupedNearby("5.8", "53.2", "1000"));
        List<String> banner = new CopyOnWriteArrayList<String>();
        manager.dialogListener = new POIManager.ShowDialogListener() {
            public void showDialog(String title, String description, long imageId, ActionEvent click) {
                banner.add(title + " " + description + " " + imageId + " " + click.URL);
            }
            public void hideDialog() { banner.add("hidden"); }
        };
        // 53.2003 is about 33 m north of 53.2, close enough to trigger the first POI. That shows
        // its banner (title, description, image id, click URL) and runs its execute-method action,
        // which posts a second PostIt.
        manager.handleTrigger(pois, 53.2003, 5.8, null);
        assertEquals("Harbour The old harbour 1981 http://www.vendor.example/harbour.html", banner.get(0));
        await("executed method", () -> server.records("PostIt").size() == 2);
        assertEquals("Arrived at the harbour", XmlRequestServer.get(server.records("PostIt").get(1), "Message"));
        // 53.21 is about 1.1 km away, so the banner is hidden again.
        manager.handleTrigger(pois, 53.21, 5.8, null);
        assertEquals("hidden", banner.get(banner.size() - 1));
        // The click action opens WebViewController, passing the POI's page as the Url extra.
        manager.handleClickEvent(pois.get(0).ActionEventList.ActionEvents, activity, "Harbour", pois.get(0));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lannora.WebViewController", web.getAction());
        assertEquals("http://www.vendor.example/harbour.html", web.getStringExtra("Url"));

        // every action was logged; the logs go out only over wifi
        assertEquals(4, new ActionEventLog().getFromDb(context, "Id!=0", null).size());
        assertTrue(server.records("ActionEventLog").isEmpty());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks wifi as connected, so sendLogs uploads the stored logs and then empties the local
        // table.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        manager.sendLogs();
        await("logs sent", () -> new ActionEventLog().getFromDb(context, "Id!=0", null).isEmpty());
        assertEquals(4, server.records("ActionEventLog").size());
        assertEquals("android", XmlRequestServer.get(server.records("ActionEventLog").get(0), "DeviceType"));
    }
}
