/*
 * Drives the map tab of MainNavigationActivity under Robolectric on a 480 by 800 dp screen with
 * native graphics, covering search, markers and their balloons, my-location, text scale, shaking,
 * route zoom and route drawing. Before each test a ContentServer is made on the app and the
 * content is installed, and after it the server is stopped. start() builds the activity and keeps
 * its controller, so a test can later save, destroy and rebuild the activity. Helpers type a
 * search and wait for its results, pick a result by name, and compare the map's zoom and centre.
 * drawn() renders the map into a bitmap and samples pixels along a line to tell whether a way was
 * painted there.
 */
package com.zalvaren.cityguide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.appcompat.R.id;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.zalvaren.cityguide.AppDriver;
import com.zalvaren.cityguide.ContentServer;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.ui.map.Balloon;
import com.zalvaren.cityguide.ui.map.SightseeSpot;
import com.zalvaren.cityguide.util.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The map tab, used through its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class MapTabTest {

    /**
     * Made anew in setUp for each test and stopped in tearDown.
     */
    private ContentServer server;
    /**
     * Kept so that a test can take the started activity through pause, state saving and destroy,
     * and then replace it with a rebuilt one.
     */
    private ActivityController<MainNavigationActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(AppDriver.app());
        AppDriver.installContent();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainNavigationActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        // The condition never holds, so waitFor serves only as a pause of the given length,
        // letting the activity's start-up work run before anything is read.
        AppDriver.waitFor(() -> false, 1000);
        return controller.get();
    }

    private static MapMainFragment map(MainNavigationActivity activity) {
        // Page 0 of the activity is the map tab.
        return (MapMainFragment) AppDriver.page(activity, 0);
    }

    /** Types the query into the action bar's search field and waits for the results. */
    private static StickyListHeadersListView search(MainNavigationActivity activity, String query) throws Exception {
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_action);
        // The search field is opened through its appcompat button first; the query is then set
        // without submitting, so the results must come from the typed text alone.
        searchView.findViewById(id.search_button).performClick();
        searchView.setQuery(query, false);
        final StickyListHeadersListView list =
                (StickyListHeadersListView) activity.findViewById(R.id.normal_map_search_list_view);
        // Waits up to 5 s for a non-empty adapter; assertTrue fails at once if the results never
        // come.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty(), 5000));
        return list;
    }

    private static List<String> names(StickyListHeadersListView list) {
        // Reads the names in adapter order; every row is cast to GenericItem.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((GenericItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void pick(StickyListHeadersListView list, String name) throws Exception {
        // indexOf takes the first row with that name, which matters because a name can appear in
        // more than one group of results.
        int position = names(list).indexOf(name);
        // The click goes to the wrapped ListView, because the sticky-header view only wraps it.
        list.getWrappedList().performItemClick(null, position, position);
        AppDriver.waitFor(() -> false, 500);
    }

    private static List<View> find(View root, String text) {
        ArrayList<View> views = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches every view whose text contains the string, ignoring case,
        // so the list can hold more than one view.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void assertMap(MapMainFragment map, int zoom, double latitude, double longitude) {
        // The zoom must match exactly, while the centre may differ by up to 1e-5 degrees, about a
        // metre of latitude.
        assertEquals(zoom, map.mapView.getMapPosition().getZoomLevel());
        GeoPoint centre = map.mapView.getMapPosition().getMapCenter();
        assertEquals(latitude, centre.getLatitude(), 1e-5);
        assertEquals(longitude, centre.getLongitude(), 1e-5);
    }

    /**
     * Follows a search result from the list to its marker, then through the balloon's text to the
     * item's detail and through its right part to walking directions.
     */
    @Test
    public void aSearchResultBecomesAMarkerWhoseBalloonOpensTheItemOrTheWayThere() throws Exception {
        AppDriver.app().setDistanceUnit(Unit.Miles);
        MainNavigationActivity activity = start();
        MapMainFragment map = map(activity);
        // The map opens at zoom 13 on 45.04, 10.06.
        assertMap(map, 13, 45.04, 10.06);
        AppDriver.screenshot(activity, "map-1-start");

        StickyListHeadersListView list = search(activity, "Cathedral");
        AppDriver.screenshot(activity, "map-2-search");
        pick(list, "St. Mary's Cathedral");
        // Picking a result hides the list, focusses a marker for it and zooms in to 16 on its
        // position.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("St. Mary's Cathedral", map.getCurrentFocussedSpot().title);
        assertMap(map, 16, 45.0425, 10.0608);
        AppDriver.screenshot(activity, "map-3-marker");

        // Tapping the balloon's text opens the item in the tab at index 2.
        Balloon.tap(map.mapView, "St. Mary's Cathedral", Balloon.TEXT);
        AppDriver.waitFor(() -> false, 1000);
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        View detail = ((ParentFragment<?>) AppDriver.page(activity, 2)).getCurrentActiveChild().getView();
        // The product of the two counts is 1 only when each text is found exactly once, e.g. 1 *
        // 1; a missing or repeated text gives 0 or 2 or more.
        assertEquals(1, find(detail, "Churches").size() * find(detail, "St. Mary's Cathedral").size());
        activity.onBackPressed();
        AppDriver.waitFor(() -> false, 500);
        // Back leads from the detail to the map tab.
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());

        // The balloon's right part starts an ACTION_VIEW intent instead of opening a tab.
        Balloon.tap(map.mapView, "St. Mary's Cathedral", Balloon.RIGHT);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The whole data string is passed as the failure message so a mismatch shows the full URI.
        assertTrue(intent.getDataString(), intent.getDataString().contains("daddr=45.0425,10.0608 (St. Mary's Cathedral)&mode=walking"));
    }

    @Test
    public void myLocationTheTextSizeAndAShake() throws Exception {
        // the host has no accelerometer of its own
        SensorManager sensors = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
        // Registered before start(), so the sensor is already present while the activity is
        // created.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainNavigationActivity activity = start();
        MapMainFragment map = map(activity);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the location action must show the no-location dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.location_action).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_location_title), shadowOf(dialog).getTitle());
        dialog.dismiss();

        // Only GPS is turned back on; the simulated fix moves the map's centre to its point and
        // keeps zoom 13.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.location_action).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.05);
        fix.setLongitude(10.08);
        shadowOf(locationManager).simulateLocation(fix);
        AppDriver.waitFor(() -> false, 300);
        assertTrue(map.isLocationServiceEnabled());
        assertMap(map, 13, 45.05, 10.08);
        AppDriver.screenshot(activity, "map-5-location");
        // A second click on the same action turns location off again.
        activity.findViewById(R.id.location_action).performClick();
        assertFalse(map.isLocationServiceEnabled());

        activity.findViewById(R.id.fontscale_action).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        // The picker's choices must be exactly the map_font_scale_values array, in order.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.map_font_scale_values)),
                Arrays.asList(picker.getDisplayedValues()));
        AppDriver.screenshot(dialog.getWindow().getDecorView(), "map-6-text-size");
        // Picker value 4 is expected to give a text scale of 3.0, stored both in the app's
        // settings and on the map view.
        picker.setValue(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's button before the scale is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3.0f, AppDriver.app().getMapTextScale(), 0);
        assertEquals(3.0f, map.mapView.getTextScale(), 0);

        // Places one item spot on the map so there is something for the shake to remove.
        activity.showMapForItem(new SightseeSpot(new GeoPoint(45.041, 10.0585), "Lakeview City Museum", "",
                101, SightseeSpot.SpotType.ItemSpot));
        AppDriver.waitFor(() -> false, 300);
        assertEquals(1, map.getAllSpotsOnMap().size());
        // five strong jolts, more than a tenth of a second apart
        for (int i = 0; i < 7; i++) {
            // Readings alternate between +10 and -10 on all three axes, so each one after the
            // first reverses the previous direction; the 120 ms sleep keeps them more than a tenth
            // of a second apart in real time.
            float jolt = i % 2 == 0 ? 10 : -10;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {jolt, jolt, jolt}).build());
            Thread.sleep(120);
        }
        AppDriver.waitFor(() -> false, 300);
        // After the shake the map holds no spots at all.
        assertEquals(0, map.getAllSpotsOnMap().size());
    }

    /**
     * Opens item 104, goes to the map from its address, adds a searched guide spot, and checks
     * that both markers and the focus survive a tab switch and a full rebuild of the activity.
     */
    @Test
    public void showOnMapFocussesTheItemAndTheMarkersStayWhenTheTabOrTheScreenIsLeft() throws Exception {
        MainNavigationActivity activity = start();
        activity.showItemScreenForItem(104);
        AppDriver.waitFor(() -> false, 1000);
        View line = find(AppDriver.page(activity, 2).getView(), "Cathedral Lane 1, Lakeview").get(0);
        // The address text may sit inside a clickable row, so the search climbs the parents until
        // it reaches the view that has a click listener.
        while (!line.hasOnClickListeners()) {
            line = (View) line.getParent();
        }
        line.performClick();
        AppDriver.waitFor(() -> false, 500);
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("St. Mary's Cathedral", map(activity).getCurrentFocussedSpot().title);
        assertMap(map(activity), 16, 45.0425, 10.0608);
        pick(search(activity, "Lake Promenade"), "Lake Promenade");

        AppDriver.selectTab(activity, 3);
        AppDriver.selectTab(activity, 0);
        // Leaving for tab 3 and coming back must keep both markers and the focus.
        assertMarkers(activity);
        assertMap(map(activity), 16, 45.0385, 10.0372);

        // the screen is made again as a device does it: its messages run before its first frame
        Bundle state = new Bundle();
        // The old activity is paused, its state saved into the bundle, then stopped and destroyed.
        controller.pause().saveInstanceState(state).stop().destroy();
        // The new activity gets the same bundle at create, restoreInstanceState and postCreate, in
        // the order a device uses.
        controller = Robolectric.buildActivity(MainNavigationActivity.class).create(state).start()
                .restoreInstanceState(state).postCreate(state).resume();
        // Idling before visible() makes the queued messages run while the view is not yet shown.
        shadowOf(Looper.getMainLooper()).idle();
        controller.visible();
        AppDriver.waitFor(() -> false, 1000);
        assertMarkers(controller.get());
        AppDriver.screenshot(controller.get(), "map-8-recreated");
    }

    private static void assertMarkers(MainNavigationActivity activity) {
        List<SightseeSpot> spots = map(activity).getAllSpotsOnMap();
        // Exactly two spots in order: item 104's spot from the detail screen, then the guide spot
        // from the search, with the search result focussed.
        assertEquals(2, spots.size());
        assertEquals(SightseeSpot.SpotType.ItemSpot, spots.get(0).type);
        assertEquals(104, spots.get(0).itemId);
        assertEquals(SightseeSpot.SpotType.GuideSpot, spots.get(1).type);
        assertEquals("Lake Promenade", map(activity).getCurrentFocussedSpot().title);
    }

    /**
     * Checks the order and grouping of search results: explore items sorted by name, then guide
     * entries sorted by name, each group under its own header.
     */
    @Test
    public void searchListsTheExploreItemsOfEveryDatabaseByNameThenTheGuideByName() throws Exception {
        StickyListHeadersListView list = search(start(), "Lake");
        // Lakeview City Museum appears once in each group, so the two groups are told apart only
        // by their headers.
        assertEquals(Arrays.asList("Grand Hotel Lakeview", "Lakeside Gardens", "Lakeside Lodge",
                "Lakeview Chamber Music Week", "Lakeview City Museum", "Museum of Lake Navigation",
                "Lake Promenade", "Lakeview Cinema", "Lakeview City Museum", "Lakeview Pharmacy",
                "Lakeview Railway Station", "Lakeview Savings Bank"), names(list));
        StickyListHeadersAdapter adapter = list.getAdapter();
        // Positions 0 to 5 share one header and 6 to 11 another; the unequal ids at 5 and 6 mark
        // where the groups meet.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(5));
        assertEquals(adapter.getHeaderId(6), adapter.getHeaderId(11));
        assertNotEquals(adapter.getHeaderId(5), adapter.getHeaderId(6));
    }

    @Test
    public void aRouteIsCentredAtTheDeepestZoomThatShowsItAll() throws Exception {
        MapMainFragment map = map(start());
        GeoPoint north = new GeoPoint(45.0552, 10.0748);
        GeoPoint south = new GeoPoint(45.0399, 10.0400);
        map.setWayPoints(Arrays.asList(Arrays.asList(north, south)), false);
        map.zoomToLastWay();
        AppDriver.waitFor(() -> false, 300);
        // The centre is the midpoint of the two ends: (45.0552 + 45.0399) / 2 = 45.04755 and
        // (10.0748 + 10.0400) / 2 = 10.0574.
        assertMap(map, 14, 45.04755, 10.0574);
        // the route is inside the view and wider than half of its 95%: a zoom deeper would cut it
        Point northEast = map.mapView.getProjection().toPixels(north, null);
        Point southWest = map.mapView.getProjection().toPixels(south, null);
        // 456 is 95% of 480 px, so a span over 228 px would pass 456 px at the next zoom level,
        // where pixel distances double.
        assertTrue(southWest.x >= 0 && northEast.x <= 480 && northEast.x - southWest.x > 456 / 2);

        // A way of a single point has no extent, so the map zooms to 20 centred on that point.
        map.setWayPoints(Arrays.asList(Arrays.asList(north)), false);
        map.zoomToLastWay();
        AppDriver.waitFor(() -> false, 300);
        assertMap(map, 20, 45.0552, 10.0748);
    }

    /** Whether the map draws a way from a to b: some pixel on the line between them is blue. */
    private static boolean drawn(MapMainFragment map, GeoPoint a, GeoPoint b) {
        Bitmap bitmap = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        map.mapView.draw(new Canvas(bitmap));
        Point from = map.mapView.getProjection().toPixels(a, null);
        Point to = map.mapView.getProjection().toPixels(b, null);
        // Taking the larger of the two pixel distances moves each sample at most one pixel along
        // either axis; e.g. from (10, 10) to (50, 20) there are 40 steps, one per column.
        int steps = Math.max(Math.abs(to.x - from.x), Math.abs(to.y - from.y));
        for (int i = 0; i <= steps; i++) {
            int pixel = bitmap.getPixel(from.x + (to.x - from.x) * i / steps, from.y + (to.y - from.y) * i / steps);
            // A pixel counts as part of a way when its blue exceeds its red by more than 60.
            if (Color.blue(pixel) > Color.red(pixel) + 60) {
                return true;
            }
        }
        return false;
    }

    /**
     * Corners of a rectangle 0.02 degrees of latitude high and 0.04 degrees of longitude wide.
     */
    private static final GeoPoint WEST_NORTH = new GeoPoint(45.05, 10.04);
    private static final GeoPoint EAST_NORTH = new GeoPoint(45.05, 10.08);
    private static final GeoPoint WEST_SOUTH = new GeoPoint(45.03, 10.04);
    private static final GeoPoint EAST_SOUTH = new GeoPoint(45.03, 10.08);

    @Test
    public void everyWayOfEveryRouteIsDrawn() throws Exception {
        MapMainFragment map = map(start());
        // The first call sets one route of two ways, the north and south edges; the second call
        // adds a route along the west edge.
        map.setWayPoints(Arrays.asList(Arrays.asList(WEST_NORTH, EAST_NORTH), Arrays.asList(WEST_SOUTH, EAST_SOUTH)), false);
        map.setWayPoints(Arrays.asList(Arrays.asList(WEST_NORTH, WEST_SOUTH)), false);
        map.refreshMap();
        AppDriver.waitFor(() -> false, 300);
        assertTrue(drawn(map, WEST_NORTH, EAST_NORTH));
        assertTrue(drawn(map, WEST_SOUTH, EAST_SOUTH));
        assertTrue(drawn(map, WEST_NORTH, WEST_SOUTH));
        // The east edge was never set, so it must stay undrawn; this shows the sampling does not
        // find blue everywhere.
        assertFalse(drawn(map, EAST_NORTH, EAST_SOUTH));
    }

    @Test
    public void aClearedRouteIsNotDrawnAgain() throws Exception {
        MapMainFragment map = map(start());
        map.setWayPoints(Arrays.asList(Arrays.asList(WEST_NORTH, EAST_NORTH)), false);
        map.refreshMap();
        AppDriver.waitFor(() -> false, 300);
        assertTrue(drawn(map, WEST_NORTH, EAST_NORTH));
        // After clearMap and a fresh refresh, no blue may remain on the old way's line.
        map.clearMap();
        map.refreshMap();
        AppDriver.waitFor(() -> false, 300);
        assertFalse(drawn(map, WEST_NORTH, EAST_NORTH));
    }
}
