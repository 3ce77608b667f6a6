// Stand-in for Play services' GoogleMap: a plain renderer that keeps the markers, camera and listeners it is given.
// Camera moves land on the next turn of the main looper, as a real animation ends later; the map's first layout is one.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The callback never gets onCancel here, unlike the real map, which calls it when another
     * camera move interrupts the animation.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom))), callback);
    }

    void move(final CameraPosition to, final CancelableCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                camera = to;
                if (cameraListener != null)
                    cameraListener.onCameraChange(camera);
                if (callback != null)
                    callback.onFinish();
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added; Marker.remove() takes one off. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Shows the marker's info window (null hides it), drawn by the InfoWindowAdapter as the map would. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        if (marker != null && infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null)
                infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    /** A tap on a marker: the listener may consume it, otherwise the marker's info window opens. */
    public void clickMarker(Marker marker) {
        // When no listener consumes the tap, this only opens the info window. The real map also
        // moves the camera to the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
            marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A tap on the map away from markers closes the open info window. */
    public void clickMap(LatLng point) {
        showInfoWindow(null);
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }
}
