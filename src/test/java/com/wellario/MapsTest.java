/*
 * Tests the map screens: the multi-location map built from the app's settings, the list that opens
 * it, the location detector that follows the device and looks up the address of the map's centre,
 * and the generic itemized overlay's hit test. Helpers tap a map with a down and an up event, turn
 * degrees into pixels through the map's projection, and move the device by simulating a GPS fix.
 * Several steps sleep without running the main looper, to check what happens only once that thread
 * runs again.
 */
package com.wellario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.wellario.feedback.LocationModel;
import com.wellario.feedback.LocationsListActivity;
import com.wellario.feedback.MultiMapActivity;
import com.wellario.feedback.MultiMapItemizedOverlay;
import com.wellario.modules.LocationDetectorActivity;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.WebViewActivity;
import com.wellario.util.GenericItemizedOverlay;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapsTest extends AppTestBase {

    private static void tap(MapView map, Point at) {
        // A down and an up at the same point, 10 ms apart; the main looper then runs so that work
        // posted by a tap handler is done.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Point pixels(MapView map, double latitude, double longitude) {
        // GeoPoint takes microdegrees, so 47.6205 becomes 47620500; the cast truncates any
        // remaining fraction.
        return map.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
    }

    private static void deviceAt(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enables GPS and reports a fix at the point; idling lets listeners on the main thread
        // receive it.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapPageShowsEachLocationAndATappedPinOpensItsTarget() throws Exception {
        // Pins that span more latitude than longitude.
        String xml = new String(Files.readAllBytes(hostFile("app.xml").toPath()), "UTF-8")
                .replace("latitude=\"47.6062\"", "latitude=\"41.0\"")
                .replace("latitude=\"47.6205\" longitude=\"-122.3493\"",
                        "latitude=\"39.1\" longitude=\"-122.3493\"/><location name=\"South store\" latitude=\"37.25\" longitude=\"-122.34\"");
        // The edit moves two locations to latitudes 41.0 and 39.1 and adds a third at 37.25: a
        // span of 3.75 degrees of latitude against well under a tenth of a degree of longitude.
        Files.write(hostFile("app.xml").toPath(), xml.getBytes("UTF-8"));
        WebViewActivity home = homePage();
        tapLink(home, App.getFileURL("locations.html"));
        MultiMapActivity mapScreen = next(MultiMapActivity.class);
        MapView map = mapScreen.findViewById(R.id.multimap_view);
        // Overlay 0 holds one pin per location, and overlay 1 shows the user.
        assertEquals(3, ((MultiMapItemizedOverlay) map.getOverlays().get(0)).size());
        assertTrue(map.getOverlays().get(1) instanceof MyLocationOverlay);
        Point harbour = pixels(map, 41.0, -122.3321);
        // Every pin must fall inside the view, so the zoom fits the tall span while staying above
        // level 5.
        for (Point pin : new Point[] { harbour, pixels(map, 39.1, -122.3493), pixels(map, 37.25, -122.34) }) {
            assertTrue(pin + " in " + map.getWidth() + "x" + map.getHeight(), pin.x >= 0 && pin.x <= map.getWidth() && pin.y >= 0 && pin.y <= map.getHeight());
        }
        assertTrue(map.getZoomLevel() > 5);

        // Taps 10 pixels above the harbour pin's point, on its marker, which opens a dialog with
        // the location's name and description.
        tap(map, new Point(harbour.x, harbour.y - 10));
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Harbour office", shadowOf(pinDialog).getTitle());
        assertEquals("Open every day", shadowOf(pinDialog).getMessage());
        // The negative button opens the location's target page in a new web view.
        pinDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.getFileURL("members.html"), loadedUrl(next(WebViewActivity.class)));
    }

    @Test
    public void locationsListOpensTheMapOnOneOrAll() {
        startApp();
        // The list gets the locations of the configured locations page, as the app would pass
        // them.
        ArrayList<LocationModel> locations = new ArrayList<LocationModel>(App.appConfig.getPages().get("locations.html").locationsArray);
        LocationsListActivity list = Robolectric.buildActivity(LocationsListActivity.class,
                new Intent().putParcelableArrayListExtra("locationsList", locations)).setup().get();
        ListView names = list.getListView();
        assertEquals("North store", names.getAdapter().getItem(1));

        // Tapping one location opens the map centred on it at zoom 17.
        shadowOf(names).performItemClick(1);
        MultiMapActivity one = next(MultiMapActivity.class);
        MapView map = one.findViewById(R.id.multimap_view);
        assertEquals(17, map.getZoomLevel());
        assertEquals(new GeoPoint(47620500, -122349300), map.getMapCenter());

        // The show-on-map button passes the whole list.
        click(list, R.id.show_on_map_button);
        assertEquals(2, next(MultiMapActivity.class).getIntent().getParcelableArrayListExtra("locationsList").size());
    }

    @Test
    public void locationDetectorFollowsTheUserUntilTouchedAndSearches() throws Exception {
        DeviceGeocoder.addPlace("Pike Place", 47.6001, -122.3001, "1 Pike St", "Seattle");
        DeviceGeocoder.addPlace("Space Needle", 47.6205, -122.3493, "400 Broad St");
        // The device starts at the first place, so the detector centres there and looks that place
        // up.
        deviceAt(47.6001, -122.3001);
        tapLink(homePage(), App.getFileURL("finder.html"));
        ActivityController<LocationDetectorActivity> controller = Robolectric.buildActivity(LocationDetectorActivity.class, nextIntent()).setup();
        LocationDetectorActivity finder = controller.get();
        MapView map = finder.findViewById(R.id.mapView);
        TextView address = finder.findViewById(R.id.addressTextField);
        try {
            assertEquals(new GeoPoint(47600100, -122300100), map.getMapCenter());
            waitFor("the address of the centre", () -> address.getText().toString().equals("1 Pike St, Seattle"));
            // The latitude is shown with six decimals.
            assertEquals("47.600100", ((TextView) finder.findViewById(R.id.latitudeTextView)).getText().toString());

            // The map follows the user on the UI thread, so not while that thread waits.
            deviceAt(47.6205, -122.3493);
            // Sleeping without idling leaves the new fix undelivered, so the centre stays put
            // until waitFor runs the looper.
            Thread.sleep(1200);
            assertEquals(new GeoPoint(47600100, -122300100), map.getMapCenter());
            waitFor("the user's new place", () -> map.getMapCenter().equals(new GeoPoint(47620500, -122349300)));

            // A touch on the map stops the following, so a later fix leaves the centre alone.
            tap(map, new Point(10, 10));
            deviceAt(47.7, -122.4);
            assertNotEquals(new GeoPoint(47700000, -122400000), map.getMapCenter());

            // A lookup for an earlier centre that answers last does not replace the address.
            DeviceGeocoder.addPlace("Old Town", 47.5, -122.2, "9 Old Rd");
            // Old Town's lookup takes a second, so it answers after the lookup for the centre that
            // is set next.
            DeviceGeocoder.answerSlowly("Old Town", 1000);
            map.getController().setCenter(new GeoPoint(47500000, -122200000));
            Thread.sleep(600);
            map.getController().setCenter(new GeoPoint(47600100, -122300100));
            waitFor("the address of the new centre", () -> address.getText().toString().equals("1 Pike St, Seattle"));
            // By now the slow answer has arrived; idling delivers it, and the address must still
            // be the newer one.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1 Pike St, Seattle", address.getText().toString());

            // A search with no match shows an alert.
            finder.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Atlantis"));
            waitForDialog("Location not found");
            // Nor does a lookup that answers after a search.
            tap(map, new Point(10, 10));
            // Starts a slow Old Town lookup and then searches by name. The found place becomes the
            // centre and its name becomes the address text, which the late answer must not
            // replace.
            map.getController().setCenter(new GeoPoint(47500000, -122200000));
            Thread.sleep(600);
            finder.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Space Needle"));
            waitFor("the found place", () -> map.getMapCenter().equals(new GeoPoint(47620500, -122349300)));
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Space Needle", address.getText().toString());
        } finally {
            // Ends the activity's lifecycle even when an assertion fails, before any later test
            // runs.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void genericItemizedOverlayHitTestsTheItemsAdded() {
        MultiMapActivity mapScreen = Robolectric.buildActivity(MultiMapActivity.class,
                new Intent().putParcelableArrayListExtra("locationsList", new ArrayList<LocationModel>())).setup().get();
        MapView map = mapScreen.findViewById(R.id.multimap_view);
        int[] tapped = { -1 };
        // onTap records the index it is given, so the test sees which item a tap hit.
        GenericItemizedOverlay<OverlayItem> overlay = new GenericItemizedOverlay<OverlayItem>(mapScreen.getResources().getDrawable(R.drawable.pinorange)) {
            @Override
            protected boolean onTap(int index) {
                tapped[0] = index;
                return true;
            }
        };
        overlay.addOverlayItem(new OverlayItem(new GeoPoint(0, 0), "a", ""));
        // Item b sits one degree north and east of item a: 1000000 microdegrees on each axis.
        overlay.addOverlayItem(new OverlayItem(new GeoPoint(1000000, 1000000), "b", ""));
        map.getOverlays().add(overlay);

        assertEquals("b", overlay.getItem(1).getTitle());
        Point b = pixels(map, 1, 1);
        // A tap 5 pixels above b's point hits item 1.
        tap(map, new Point(b.x, b.y - 5));
        assertEquals(1, tapped[0]);
        // A point 100 pixels right of and below b hits no item, so onTap answers false.
        assertFalse(overlay.onTap(map.getProjection().fromPixels(b.x + 100, b.y + 100), map));
    }
}
