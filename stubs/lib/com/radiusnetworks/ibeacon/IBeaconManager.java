// Stand-in for the Radius Networks iBeacon library's IBeaconManager: a device with no beacon in range until a test puts one there.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifiers run on the main looper in this stub, whereas the library calls them from its
 * background intent service.
 */
public class IBeaconManager {
    private static final IBeaconManager instance = new IBeaconManager();
    private static final List<IBeacon> beacons = new ArrayList<IBeacon>();
    private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
    private final Map<String, Region> ranged = new LinkedHashMap<String, Region>();
    private final Map<String, Region> monitored = new LinkedHashMap<String, Region>();
    private final Map<String, Boolean> inside = new HashMap<String, Boolean>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private Handler handler;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            for (Region r : new ArrayList<Region>(ranged.values()))
                if (rangeNotifier != null)
                    rangeNotifier.didRangeBeaconsInRegion(r.matching(beacons), r);
            for (Region r : new ArrayList<Region>(monitored.values())) {
                boolean in = !r.matching(beacons).isEmpty();
                Boolean was = inside.put(r.uniqueId, in);
                if (monitorNotifier != null && (was == null || was != in)) {
                    if (in)
                        monitorNotifier.didEnterRegion(r);
                    else if (was != null)
                        monitorNotifier.didExitRegion(r);
                    monitorNotifier.didDetermineStateForRegion(in ? 1 : 0, r);
                }
            }
            if (!consumers.isEmpty())
                handler().postDelayed(this, 1100);
        }
    };

    public static IBeaconManager getInstanceForApplication(Context context) {
        return instance;
    }

    // Test hook: a beacon with these identifiers comes into range and stays until removeBeaconsForTest.
    public static void putBeaconForTest(String proximityUuid, int major, int minor) {
        beacons.add(new IBeacon(proximityUuid, major, minor));
    }

    // Test hook: every beacon goes out of range.
    public static void removeBeaconsForTest() {
        beacons.clear();
    }

    private Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper())
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public void bind(final IBeaconConsumer consumer) {
        if (consumers.contains(consumer))
            return;
        consumers.add(consumer);
        handler().post(() -> {
            if (consumers.contains(consumer))
                consumer.onIBeaconServiceConnect();
        });
        handler().removeCallbacks(scan);
        handler().postDelayed(scan, 1100);
    }

    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            handler().removeCallbacks(scan);
            ranged.clear();
            monitored.clear();
            inside.clear();
        }
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    /**
     * Accepts regions before the service has connected, unlike the library, which throws
     * RemoteException while it is not yet bound.
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.put(region.uniqueId, region);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.put(region.uniqueId, region);
        inside.remove(region.uniqueId);
    }
}
