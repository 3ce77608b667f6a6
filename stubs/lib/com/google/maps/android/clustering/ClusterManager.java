// Stand-in for the modified android-maps-utils' ClusterManager the app was built with (three-argument constructor with
// the cluster icon). Items are grouped by a grid of 100-pixel cells over the Web Mercator world at the camera's zoom;
// a cell with one item gets an item marker titled with the item's id and showing its image, a cell with more gets a
// cluster marker with the cluster icon. As the map's listeners it reclusters when the zoom changes and routes clicks.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clustering here runs synchronously, so markers are replaced before cluster() returns, whereas
 * the library clusters and renders on background tasks with animation and its markers appear
 * later.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    /** The markers of single items. */
    public class MarkerCollection {
        public Collection<Marker> getMarkers() {
            return Collections.unmodifiableSet(itemMarkers.keySet());
        }
    }

    static final double CELL_SIZE = 100;

    private final GoogleMap map;
    private final int clusterIcon;
    private final List<T> items = new ArrayList<T>();
    private final Map<Marker, T> itemMarkers = new LinkedHashMap<Marker, T>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new LinkedHashMap<Marker, Cluster<T>>();
    private float zoom = -1;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    /**
     * The context is ignored in this stub, while the library uses it to build its renderer and to
     * scale sizes by screen density.
     */
    public ClusterManager(Context context, GoogleMap map, int clusterIcon) {
        this.map = map;
        this.clusterIcon = clusterIcon;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public MarkerCollection getMarkerCollection() {
        return new MarkerCollection();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** Groups the items at the map's current zoom and puts one marker per group on the map, replacing the old ones. */
    public void cluster() {
        zoom = map.getCameraPosition().zoom;
        double worldSize = 256 * Math.pow(2, zoom);
        Map<String, Cluster<T>> cells = new LinkedHashMap<String, Cluster<T>>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double sin = Math.sin(Math.toRadians(p.latitude));
            double x = (p.longitude / 360 + 0.5) * worldSize;
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
            String cell = (long) Math.floor(x / CELL_SIZE) + "," + (long) Math.floor(y / CELL_SIZE);
            if (!cells.containsKey(cell))
                cells.put(cell, new Cluster<T>());
            cells.get(cell).items.add(item);
        }
        for (Marker m : new ArrayList<Marker>(itemMarkers.keySet()))
            m.remove();
        for (Marker m : new ArrayList<Marker>(clusterMarkers.keySet()))
            m.remove();
        itemMarkers.clear();
        clusterMarkers.clear();
        for (Cluster<T> c : cells.values()) {
            if (c.items.size() == 1) {
                T item = c.items.get(0);
                itemMarkers.put(map.addMarker(new MarkerOptions().position(item.getPosition())
                        .title(String.valueOf(item.getId())).icon(BitmapDescriptorFactory.fromBitmap(item.getImage()))), item);
            } else {
                clusterMarkers.put(map.addMarker(new MarkerOptions().position(c.getPosition())
                        .icon(BitmapDescriptorFactory.fromResource(clusterIcon))), c);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != zoom)
            cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (clusterMarkers.containsKey(marker))
            return clusterClickListener != null && clusterClickListener.onClusterClick(clusterMarkers.get(marker));
        return itemMarkers.containsKey(marker) && itemClickListener != null && itemClickListener.onClusterItemClick(itemMarkers.get(marker));
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (clusterMarkers.containsKey(marker) && clusterInfoWindowClickListener != null)
            clusterInfoWindowClickListener.onClusterInfoWindowClick(clusterMarkers.get(marker));
        else if (itemMarkers.containsKey(marker) && itemInfoWindowClickListener != null)
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(itemMarkers.get(marker));
    }
}
