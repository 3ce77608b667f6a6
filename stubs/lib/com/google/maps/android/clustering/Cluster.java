// Stand-in for android-maps-utils' Cluster: items grouped under one marker, placed at their mean position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Cluster<T extends ClusterItem> {
    final List<T> items = new ArrayList<T>();

    public List<T> getItems() {
        return items;
    }

    public LatLng getPosition() {
        double lat = 0, lng = 0;
        for (T item : items) {
            lat += item.getPosition().latitude;
            lng += item.getPosition().longitude;
        }
        return new LatLng(lat / items.size(), lng / items.size());
    }
}
