// Stand-in for Play services' Marker: a marker on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Reads position, title and icon live from its MarkerOptions, while the library's marker keeps no
 * link to them.
 */
public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private float anchorU = 0.5f, anchorV;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void setInfoWindowAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public float[] getInfoWindowAnchor() {
        return new float[] {anchorU, anchorV};
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        map.getMarkers().remove(this);
        if (isInfoWindowShown())
            map.showInfoWindow(null);
    }
}
