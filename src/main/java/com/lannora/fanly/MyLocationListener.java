/*
 * Shows short toasts when a location provider is switched off or on; the other callbacks show
 * nothing.
 */
package com.lannora.fanly;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Location listener handles the Gps position updates.
 *
 */
public class MyLocationListener implements LocationListener {
    public void onLocationChanged(Location loc) {
        loc.getLatitude();
        loc.getLongitude();
        String Text = "My current location is: " + "Latitud = " + loc.getLatitude() + "Longitud = " + loc.getLongitude();

    }

    public void onProviderDisabled(String provider) {
        // Toasts go through MainActivity.getAppContext() because the listener holds no context of
        // its own.
        Toast.makeText(MainActivity.getAppContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
    }

    public void onProviderEnabled(String provider) {
        Toast.makeText(MainActivity.getAppContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
