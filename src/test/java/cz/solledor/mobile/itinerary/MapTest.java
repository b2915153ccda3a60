/*
 * Tests the contract and itinerary map screens: markers, route lines, camera placement and the
 * camera following the first location fix. It also tests tap handling that picks the nearest
 * marker and toggles its balloon, the balloon's close and Street View buttons, and the location
 * permission prompt. Helpers build a screen with its parcel extra and block until the map is laid
 * out and holds the expected markers. tap() and tapBalloon() then send raw touch events to the
 * fragment's wrapper layout at screen points computed from the map projection. Street View tests
 * register an outside app for the google.streetview scheme, or leave it out, and make unresolved
 * starts fail, which decides between that app and the in-app StreetViewActivity.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import cz.solledor.mobile.itinerary.activity.ContractMapActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryMapActivity;
import cz.solledor.mobile.itinerary.activity.StreetViewActivity;
import cz.solledor.mobile.itinerary.fragment.MyGoogleMapFragment;
import cz.solledor.mobile.itinerary.fragment.StreetViewFragment;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.widget.BaloonLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import nil.android.widget.MapWrapperLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends AppTest {

    /** demo's itinerary as the contract list has it (the extras its menu and map button hand on). */
    static Itinerary itinerary(int id) throws Exception {
        signIn("demo", "demo");
        for (Itinerary it : itineraries()) {
            if (it.getId() == id) return it;
        }
        // Fails the test when demo has no itinerary with that id.
        throw new AssertionError("no itinerary " + id);
    }

    static MyGoogleMapFragment mapOf(Activity a) {
        return (MyGoogleMapFragment) a.getFragmentManager().findFragmentByTag("lib.nil.fragment.google.map.fragment");
    }

    /** Starts the screen and waits until its laid-out map holds n markers. */
    static MyGoogleMapFragment open(Class<? extends Activity> c, String extra, android.os.Parcelable value, int n) {
        // The parcelable goes in under the key the screen reads, "itinerary" or "contract".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra(extra, value);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        // A width above zero means layout has happened, which the projection used by at() needs.
        // The marker count shows the map has been filled.
        waitFor(() -> mapOf(a) != null && mapOf(a).getMap() != null && mapOf(a).getView().getWidth() > 0
                && mapOf(a).getMap().getMarkers().size() == n);
        return mapOf(a);
    }

    /** Itinerary 10 on the map, with the location permission granted. */
    static MyGoogleMapFragment itineraryMap() throws Exception {
        // Granted before the screen opens so location turns on without a prompt.
        // locationIsShownOnceGrantedAtThePrompt covers the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return open(ItineraryMapActivity.class, "itinerary", itinerary(10), 5);
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            // Matching uses title.equals, so the branch marker, whose title is null, can never be
            // found by name.
            if (title.equals(m.getTitle())) return m;
        }
        throw new AssertionError(title);
    }

    /** A single tap on the map at p, confirmed once the double-tap time has passed. */
    static void tap(MyGoogleMapFragment f, Point p) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share one time stamp, so the gesture is a tap with no movement or delay.
        f.mapWrapperLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        f.mapWrapperLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Point at(GoogleMap map, Marker m) {
        // The marker's pixel position on the map view under the current camera.
        return map.getProjection().toScreenLocation(m.getPosition());
    }

    /** A tap on the map where the shown balloon draws the given view of it (20 dp and the marker's height above the marker). */
    static void tapBalloon(MyGoogleMapFragment f, Marker m, int viewId) {
        BaloonLayout b = f.baloonWindowAdapter.baloonLayout;
        View v = b.findViewById(viewId);
        Point p = at(f.getMap(), m);
        // The height of the green ball marker image, part of the gap between the marker point and
        // the balloon's bottom.
        int marker = f.getResources().getDrawable(R.drawable.marker_ball_green).getIntrinsicHeight();
        // For x, the balloon is centred on the marker, so its left edge is p.x minus half its
        // width, plus the view's centre within it. For y, its top is p.y minus its height, the
        // wrapper's bottom offset and the marker height, plus the view's centre.
        tap(f, new Point(p.x - b.getWidth() / 2 + v.getLeft() + v.getWidth() / 2,
                p.y - b.getHeight() - f.mapWrapperLayout.bottomOffsetPixels - marker + v.getTop() + v.getHeight() / 2));
    }

    static View streetViewButton(MyGoogleMapFragment f) {
        return f.baloonWindowAdapter.baloonLayout.findViewById(R.id.streetview_btn);
    }

    @Test
    public void contractMapCentresOnTheContract() throws Exception {
        // The first contract of itinerary 10 goes to the contract map, which shows it as the only
        // marker.
        Contract c = (Contract) itinerary(10).getContractArrayList().get(0);
        GoogleMap map = open(ContractMapActivity.class, "contract", c, 1).getMap();
        Marker m = map.getMarkers().get(0);
        assertEquals("C-2024-100", m.getTitle());
        assertEquals("Boiler service", m.getSnippet());
        // The camera targets that contract's own coordinates.
        assertEquals(50.087f, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(14.421f, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void itineraryMapShowsRoutesAndFollowsFirstFix() throws Exception {
        GoogleMap map = itineraryMap().getMap();
        // The untitled first marker is the branch, at 50.0755 as in getPointsToCenterMap. The four
        // contracts follow in list order.
        assertEquals(Arrays.asList(null, "C-2024-100", "C-2024-101", "C-2024-102", "C-2024-105"),
                map.getMarkers().stream().map(Marker::getTitle).collect(java.util.stream.Collectors.toList()));
        assertEquals(50.0755f, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        // There are five route lines. The first holds five points and the last holds two.
        assertEquals(5, map.getPolylines().size());
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getPolylines().get(4).getPoints().size());
        // the bounds of branch and contracts: latitudes 50.072..50.087, longitudes 14.421..14.44
        assertEquals(50.0795, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(14.4305, map.getCameraPosition().target.longitude, 1e-4);

        // Half a second of main-looper time lets the delayed location step run. Location is then
        // on because permission was granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(map.isMyLocationEnabled());
        map.getOnMyLocationChangeListener().onMyLocationChange(fix(50.1670, 14.4210));
        // The first fix widens the latitudes to 50.072..50.167, so the camera moves to their
        // middle: (50.072 + 50.167) / 2 = 50.1195.
        assertEquals(50.1195, map.getCameraPosition().target.latitude, 1e-4);
        map.getOnMyLocationChangeListener().onMyLocationChange(fix(49.0, 14.0));
        // A second, distant fix leaves the camera where it was, so only the first fix is followed.
        assertEquals(50.1195, map.getCameraPosition().target.latitude, 1e-4);
    }

    static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void tappedMarkerShowsBalloonThatItsCloseButtonHides() throws Exception {
        MyGoogleMapFragment f = itineraryMap();
        Marker m = marker(f.getMap(), "C-2024-101");
        // A tap at the marker's own pixel opens its balloon.
        tap(f, at(f.getMap(), m));
        assertTrue(m.isInfoWindowShown());
        BaloonLayout b = f.baloonWindowAdapter.baloonLayout;
        assertEquals("C-2024-101", ((TextView) b.findViewById(R.id.note_label)).getText().toString());
        // The note text holds the contract description and its status label on two lines. trim
        // drops surrounding whitespace.
        assertEquals("Filter replacement\nAssigned", ((TextView) b.findViewById(R.id.note_text)).getText().toString().trim());

        // Tapping the balloon's close button hides it again.
        tapBalloon(f, m, R.id.close_button);
        assertFalse(m.isInfoWindowShown());
    }

    @Test
    public void streetViewOpensInAnAppThatTakesIt() throws Exception {
        ComponentName app = new ComponentName("com.example.streetview", "com.example.streetview.Viewer");
        // Registers an outside activity with a filter for ACTION_VIEW, the DEFAULT category and
        // the google.streetview scheme, so the Street View intent resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.streetview");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        // With activity checking on, starting an intent that resolves to no activity throws, so
        // the app has to pick a target that exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MyGoogleMapFragment f = itineraryMap();
        Marker m = marker(f.getMap(), "C-2024-100");
        tap(f, at(f.getMap(), m));
        // The button becomes clickable only once the panorama lookup for this contract has
        // answered.
        waitFor(() -> streetViewButton(f).isClickable());

        tapBalloon(f, m, R.id.streetview_btn);
        Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
        // The intent carries position and heading in a streetview URI instead of naming a
        // component.
        assertEquals("google.streetview:cbll=50.08705,14.42110&cbp=1,85.5,,0,1.0", started.getDataString());
    }

    @Test
    public void streetViewOpensInTheAppWhenNoOtherTakesIt() throws Exception {
        // Nothing is registered for the scheme this time, so the app falls back to its own
        // StreetViewActivity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MyGoogleMapFragment f = itineraryMap();
        Marker m = marker(f.getMap(), "C-2024-100");
        tap(f, at(f.getMap(), m));
        waitFor(() -> streetViewButton(f).isClickable());
        tapBalloon(f, m, R.id.streetview_btn);
        Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), started.getComponent().getClassName());

        // The started intent is fed into the in-app viewer to check the page its WebView loads.
        Activity sv = Robolectric.buildActivity(StreetViewActivity.class, started).setup().get();
        WebView web = ((StreetViewFragment) sv.getFragmentManager().findFragmentByTag(StreetViewFragment.class.getName())).webView;
        String html = shadowOf(web).getLastLoadData().data;
        // The page shows the contract number as a heading and the same position and heading as the
        // streetview URI in the test above.
        assertTrue(html, html.contains("<h3>C-2024-100</h3>") && html.contains("50.08705, 14.42110, heading 85.5"));
    }

    @Test
    public void locationIsShownOnceGrantedAtThePrompt() throws Exception {
        // No permission is granted here, so opening the map leads to the permission request.
        MyGoogleMapFragment f = open(ItineraryMapActivity.class, "itinerary", itinerary(10), 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Activity a = f.getActivity();
        // The request comes after the half second idled above, with request code 167. Location
        // stays off until the result arrives.
        assertEquals(167, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(f.getMap().isMyLocationEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Handing the granted result back to the activity under the same code turns location on.
        a.onRequestPermissionsResult(167, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(f.getMap().isMyLocationEnabled());
    }

    @Test
    public void tapsReachTheNearestMarkerWithin25dpAndToggleItsBalloon() throws Exception {
        MyGoogleMapFragment f = itineraryMap();
        GoogleMap map = f.getMap();
        MapWrapperLayout w = f.mapWrapperLayout;
        Point first = at(map, map.getMarkers().get(0));
        Point p = at(map, marker(map, "C-2024-105"));
        // a third of the way from contract 105 to the branch: both within reach, 105 nearer
        Point between = new Point((2 * p.x + first.x) / 3, (2 * p.y + first.y) / 3);
        // The branch is also within 25 dp of the tap on each axis, so the nearer marker has to
        // win, not merely the only one in reach.
        assertTrue(Math.abs(between.x - first.x) <= 25 * w.density && Math.abs(between.y - first.y) <= 25 * w.density);
        tap(f, between);
        // Contract 105 is a third of the way from the tap and the branch two thirds, so 105 is
        // chosen.
        assertEquals("C-2024-105", w.getTitleOfMarkerWithInfoWindowShown());
        // the camera moves so that the marker sits 80 dp below the centre, under its balloon
        p = at(map, marker(map, "C-2024-105"));
        // density turns 80 dp into pixels. The one-pixel tolerance allows for rounding of the
        // projected point.
        assertEquals(f.getView().getHeight() / 2 + 80 * w.density, p.y, 1);
        // Tapping the marker whose balloon is open closes it, and -1 means no balloon is shown.
        tap(f, p);
        assertEquals(-1, w.getIndexOfMarkerWithInfoWindowShown());

        Point corner = at(map, marker(map, "C-2024-100"));
        // 26 dp to the left lies just past the 25 dp reach, so the tap selects nothing.
        tap(f, new Point(corner.x - (int) (26 * w.density), corner.y));
        assertEquals(-1, w.getIndexOfMarkerWithInfoWindowShown());
    }

    @Test
    public void streetViewButtonStaysInactiveWithoutPanorama() throws Exception {
        MyGoogleMapFragment f = itineraryMap();
        // The first balloon's lookup finishes, so its button is active before another marker is
        // chosen.
        tap(f, at(f.getMap(), marker(f.getMap(), "C-2024-100")));
        waitFor(() -> streetViewButton(f).isClickable());
        Marker m = marker(f.getMap(), "C-2024-101");
        tap(f, at(f.getMap(), m));
        assertTrue(m.isInfoWindowShown());
        // Contract 101's button stays inactive, so the tap on it below starts nothing.
        assertFalse(streetViewButton(f).isClickable());
        tapBalloon(f, m, R.id.streetview_btn);
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
    }

    /** The map left before its location check, then left with a fix on its way: neither reaches the gone screen. */
    @Test
    public void leftMapTakesNoLocationCheckNorLateFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItineraryMapActivity.class).putExtra("itinerary", itinerary(10));
        // With 0 the screen is torn down before the delayed location step. With 500 it is torn
        // down after that step has run and may have set a listener.
        for (int wait : new int[] {0, 500}) {
            ActivityController<ItineraryMapActivity> c = Robolectric.buildActivity(ItineraryMapActivity.class, intent).setup();
            waitFor(() -> mapOf(c.get()) != null && mapOf(c.get()).getMap() != null && mapOf(c.get()).getMap().getMarkers().size() == 5);
            GoogleMap map = mapOf(c.get()).getMap();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            // Captured before teardown so a fix can be delivered as if it arrived late.
            GoogleMap.OnMyLocationChangeListener late = map.getOnMyLocationChangeListener();
            // Ends the activity through pause, stop and destroy, the order Android uses.
            c.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The late fix must not reach the destroyed screen, and the map must hold no listener
            // afterwards.
            if (late != null) late.onMyLocationChange(fix(50.1, 14.4));
            assertNull(map.getOnMyLocationChangeListener());
        }
    }

    @Test
    public void balloonOpensWhileStreetViewLookupWaits() throws Exception {
        MyGoogleMapFragment f = itineraryMap();
        Marker m = marker(f.getMap(), "C-2024-100");
        synchronized (server) { // the stand-in server answers nothing meanwhile, as on a slow network
            // While the lock is held, the tap still opens the balloon at once, with its Street
            // View button inactive.
            tap(f, at(f.getMap(), m));
            assertTrue(m.isInfoWindowShown());
            assertFalse(streetViewButton(f).isClickable());
        }
        // Once the lock is released the lookup answers and the button turns active.
        waitFor(() -> streetViewButton(f).isClickable());
    }

    @Test
    public void pointsToCentreAreTheBranchUnlessAtZeroAndEveryContract() throws Exception {
        Itinerary it = itinerary(10);
        // The branch comes first, then each contract, with the last at 50.072.
        ArrayList<LatLng> points = it.getPointsToCenterMap();
        assertEquals(5, points.size());
        assertEquals(50.0755f, points.get(0).latitude, 1e-6);
        assertEquals(50.072f, points.get(4).latitude, 1e-6);
        // One zero coordinate keeps the branch. Only both at zero drop it, leaving the four
        // contracts with 50.087 first.
        it.setBranchLat(0);
        assertEquals(5, it.getPointsToCenterMap().size());
        it.setBranchLng(0);
        points = it.getPointsToCenterMap();
        assertEquals(4, points.size());
        assertEquals(50.087f, points.get(0).latitude, 1e-6);
    }

    @Test
    public void itineraryWithoutBranchOrContractsOpensItsMap() throws Exception {
        com.google.gson.JsonObject unassigned = server.data().getAsJsonArray("itineraries").get(2).getAsJsonObject();
        // A branch at 0,0 and no contracts leave getPointsToCenterMap with no points, and the map
        // must still open.
        unassigned.addProperty("branchLat", 0);
        unassigned.addProperty("branchLng", 0);
        unassigned.add("contracts", new com.google.gson.JsonArray());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItineraryMapActivity.class).putExtra("itinerary", itinerary(13));
        Activity a = Robolectric.buildActivity(ItineraryMapActivity.class, intent).setup().get();
        // One route line is drawn even with no markers, and the wait keys on that line.
        waitFor(() -> mapOf(a) != null && mapOf(a).getMap() != null && mapOf(a).getMap().getPolylines().size() == 1);
        assertEquals(0, mapOf(a).getMap().getMarkers().size());
    }
}
