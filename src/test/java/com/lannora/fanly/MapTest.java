/*
 * Tests the map screen reached through the side menu, with positions fed in through Robolectric's
 * LocationManager shadow. Each test signs in, launches, and waits for the background sync so the
 * stores exist before the map opens. The checks cover where the camera lands for a known or
 * first-arriving fix, and the markers and info window of a store. They also follow navigation to
 * and from the map and the check-in dialog, and when the screen registers and drops itself as a
 * location listener.
 */
package com.lannora.fanly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lannora.generatedobjects.LocalizableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends AppTestCase {
    /**
     * The single position used both as last-known location and as the simulated fix; camera
     * targets are compared to it within 1e-9.
     */
    static final double LAT = 52.3731, LON = 4.8922;

    private LocationManager locations() {
        return (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    private Location here() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LON);
        // Stamping the fix with the current time keeps it from looking stale.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private GoogleMap openMap() throws Exception {
        ListView menu = (ListView) activity.mMenuDrawer.getMenuView().findViewById(R.id.menuListView);
        // The fifth menu row, index 4, opens the map; the same number is passed as position and
        // id.
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        await("the map", () -> screen() instanceof MapFragment && screen().isResumed());
        // The gmap fragment only exists once the map screen is resumed, which the await above
        // ensures.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gmap)).getMap();
    }

    private void launchWithStores() throws Exception {
        signIn();
        launch();
        // Waiting for background work lets the sync store the stores before markers are drawn.
        awaitBackgroundWork();
    }

    /**
     * Taps a view of the activity and waits until the current screen is an instance of the given
     * class, using its simple name as the wait label.
     */
    private void click(int id, Class<?> opens) throws Exception {
        activity.findViewById(id).performClick();
        await(opens.getSimpleName(), () -> opens.isInstance(screen()));
    }

    @Test
    public void theMapShowsTheStoresAroundThePositionAndOpensTheirScreens() throws Exception {
        // With a last-known location set before launch, the map centers on it at zoom 12 as soon
        // as it opens.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here());
        launchWithStores();
        GoogleMap map = openMap();
        await("the camera on the position", () -> map.getCameraPosition().zoom == 12);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LON, map.getCameraPosition().target.longitude, 1e-9);
        // At zoom 12 markers only have to exist; their number is checked after zooming in.
        assertFalse(map.getMarkers().isEmpty());
        // zoomed in, each store has its own marker, titled with its id
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 15));
        await("a marker per store", () -> map.getMarkers().size() == 4);
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        // Sorting removes any dependence on the order in which the map returns markers.
        Collections.sort(titles);
        assertEquals(Arrays.asList("1", "2", "3", "4"), titles);
        Marker boon = map.getMarkers().get(titles.indexOf("1"));
        map.clickMarker(boon);
        // The info window shows the store name and its points, followed by the localized Points
        // label.
        assertEquals(Arrays.asList("Koffiehuis De Boon", "20 " + new LocalizableString().LocalizedString("Points")),
                texts(map.getInfoWindow()));
        map.clickInfoWindow(boon);
        await("the store's page", () -> screen() instanceof StoreView && screen().getView() != null
                && texts(screen().getView()).contains("Koffiehuis De Boon"));

        activity.onBackPressed();
        await("the map again", () -> screen() instanceof MapFragment);
        // Leaving for My vouchers and My stores and coming back checks the map can be opened
        // again.
        click(R.id.btnMyVouchers, MyVouchers.class);
        openMap();
        click(R.id.btnMyStores, MyStores.class);
        openMap();
        // The camera button opens a check-in dialog instead of changing screen.
        activity.findViewById(R.id.btnCamera).performClick();
        Dialog checkIn = ShadowDialog.getLatestDialog();
        assertTrue(checkIn.isShowing());
        assertEquals(new LocalizableString().LocalizedString("IncheckenTitle"),
                ((TextView) checkIn.findViewById(R.id.tvLogin)).getText().toString());
        checkIn.findViewById(R.id.qrcheck).performClick();
        await("the QR scanner", () -> screen() instanceof QRScanner);
        assertFalse(checkIn.isShowing());
        // After the QR scanner opens, the menu marks row 3 as active.
        assertEquals(3, activity.mAdapter.getmActivePosition());
    }

    @Test
    public void withoutAFixTheMapMovesToTheFirstLocationThatComes() throws Exception {
        launchWithStores();
        GoogleMap map = openMap();
        // With no last-known fix, the map registers itself as a listener and waits for one.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().contains(screen()));
        shadowOf(locations()).simulateLocation(here());
        // The first fix centers the camera at zoom 10, not the 12 used for a last-known fix.
        await("the camera on the first fix", () -> map.getCameraPosition().zoom == 10);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        // Once the fix has arrived, the screen stops listening.
        assertFalse(shadowOf(locations()).getLocationUpdateListeners().contains(screen()));
        // leaving the app on the map
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingTheMapBeforeAFixStopsWaitingForIt() throws Exception {
        launchWithStores();
        openMap();
        Object map = screen();
        click(R.id.btnMyStores, MyStores.class);
        // Leaving the map before any fix must also remove its location listener.
        assertFalse(shadowOf(locations()).getLocationUpdateListeners().contains(map));
    }
}
