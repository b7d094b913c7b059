/*
 * Shows an offline mapsforge map inside a fragment and draws sightseeing spots, tour routes and
 * the device position on it. Most public map methods post a runnable to a DelayedHandler. The
 * runnable runs only between onResume (or creation of a fresh map view) and onPause or the map
 * view's release; until then it waits in posting order. The spot list and the route list are the
 * lasting state, and prepareSpots and prepareWay rebuild the overlay from them whenever the map
 * view or the location display changes. The stored map position carries the viewport across pauses
 * and refreshes, while GPS and network fixes move a position marker with an accuracy circle.
 */
package com.zalvaren.cityguide.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.internal.view.SupportMenuItem;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvaren.cityguide.BalloonTapHandler;
import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.SpotTapHandler;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;
import com.zalvaren.cityguide.ui.helper.MapFragment;
import com.zalvaren.cityguide.ui.helper.Varia;
import com.zalvaren.cityguide.ui.map.BallonOverlayItem;
import com.zalvaren.cityguide.ui.map.LocationHelper;
import com.zalvaren.cityguide.ui.map.MapHelper;
import com.zalvaren.cityguide.ui.map.MapViewGenerator;
import com.zalvaren.cityguide.ui.map.SightseeItemizedOverlay;
import com.zalvaren.cityguide.ui.map.SightseeOverlayItem;
import com.zalvaren.cityguide.ui.map.SightseeSpot;
import com.zalvaren.cityguide.util.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.android.maps.overlay.OverlayWay;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Subclasses supply the default marker drawable and decide whether the location button is shown
 * and whether a focused item is centred on refresh. The fragment is also the LocationListener
 * handed to the LocationManager.
 */
public abstract class OSMFragment extends MapFragment implements LocationListener {
    /**
     * Used by the two-argument setWayPoints and as the WayContainer default, in pixels as passed
     * to Paint.setStrokeWidth.
     */
    private static final float DEFAULTT_WAY_STROKE = 10f;
    private static final int DEFAULTT_WAY_COLOR = Color.BLUE;
    protected static final String TAG = OSMFragment.class.getName();
    private static final String SHOW_LOCATION_EXTRA = "showLocation";

    /**
     * Every map runnable goes through this handler so it never touches a paused or released map
     * view; messages posted while paused are replayed in their original order.
     */
    private final DelayedHandler mHandler = new DelayedHandler();



    /**
     * Default zoom level to be set by default when map is loaded and position is not set.
     */
    protected static final int MAP_START_ZOOM_LEVEL = 13;
    /**
     * Zoom level for individual location markers.
     */
    protected static final int MAP_SPOT_ZOOM_LEVEL = 16;


    /**
     * Taken from MapViewGenerator and shared with the map screens of other tabs; the release
     * callback sets it to null, so code outside posted runnables must check for null.
     */
    protected MapView mapView;


    private boolean showScaleBar = false;

    /**
     * Viewport to restore on refresh; it is null until a pause, a zoom to a route or a focus
     * request sets it, and while it is null refreshMapInternal falls back to the map file's
     * centre.
     */
    private MapPosition storedMapPosition;
    /**
     * Item whose balloon is shown again after the overlay is rebuilt; the spot tap handler sets it
     * on focus and clears it on focus loss.
     */
    private SightseeOverlayItem currentFocussedItem;

    /**
     * Rebuilt on demand by prepareSpots; it is null after clearMapInternal (without location
     * display), after disableShowMyLocation and after the map view is released.
     */
    private SightseeItemizedOverlay spotOverlay;
    /**
     * Source of truth for all markers, including route start and end markers and the position
     * marker while location display is on; the overlay is filled from it.
     */
    private List<SightseeOverlayItem> sightseeOverlaySpots;
    /**
     * One entry per setWayPoints call; every refresh redraws all entries until clearMap empties
     * the list.
     */
    private List<WayContainer> wayContainerList = new ArrayList<WayContainer>();

    private Context ctx;
    private LinearLayout contentView;
    protected Unit unit;


    // Members for handling Location Service
    private boolean resumeMyLocation = false;
    /**
     * Best fix seen so far, chosen with LocationHelper.isBetterLocation; it is reset to null when
     * a fix falls outside the map.
     */
    private Location currentLoc = null;
    /**
     * True while updates are registered and the position marker is in the spot list; it makes
     * enable and disable idempotent, whereas locationServiceEnabled records the requested state.
     */
    private boolean showMyLocation;
    /**
     * When set, the next position update centres the map once and then clears this flag.
     */
    private boolean centerAtFirstFix;
    private boolean locationServiceEnabled;
    private LocationManager locationManager;
    // Marker for my location, if using Location Manager;
    private SightseeOverlayItem myPositionItem;
    private Paint circleOverlayFill;
    private Paint circleOverlayOutline;
    /**
     * Null until the options menu is inflated with the location action, which happens only while
     * the fragment is visible and showLocationButton is true.
     */
    private SupportMenuItem locationItem;
    private SpotFocusListener focusListener;

    /**
     * The map context and the distance unit are read here because prepareMapView later needs them
     * to build the map view and to configure the scale bar units.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ctx = getMapContext();
        sightseeOverlaySpots = new ArrayList<SightseeOverlayItem>();

        unit = CityGuideApplication.getInstance().getDistanceUnit();


        // Preparation for location Service
        setupLocationService();

        if (savedInstanceState != null && savedInstanceState.containsKey(SHOW_LOCATION_EXTRA)) {
            resumeMyLocation = savedInstanceState.getBoolean(SHOW_LOCATION_EXTRA);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is paused first so that runnables posted from now on are queued rather than
        // run against a map view that may be handed to another tab.
        mHandler.setPaused();

        disableShowMyLocation();
        // The map position is saved before pausing so onResume and refreshMapInternal can restore
        // the same view after the map view is released or recreated. The map screen of a
        // neighbouring tab may have taken the map view already.
        if (mapView != null) {
            storedMapPosition = mapView.getMapPosition().getMapPosition();
        }

        // remember current status to apply it again on resume
        resumeMyLocation = isLocationServiceEnabled();

    }

    /**
     * The view is only an empty vertical container; prepareMapView adds the map view on resume if
     * none exists yet. An existing map view is first detached from its old parent, because a view
     * can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        contentView = new LinearLayout(ctx);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        if (mapView != null) {
            if (mapView.getParent() != null) {
                ((ViewGroup) mapView.getParent()).removeView(mapView);
            }
            contentView.addView(mapView);
        }
        return contentView;

    }



    @Override
    public void onResume() {
        super.onResume();
        // Runs before refreshMap, so a new map view is already attached when the refresh runnable
        // eventually executes.
        prepareMapView();

        if (isFragmentVisible()) {
            // The refresh is only posted here and runs once mHandler.setRunning is called below,
            // or earlier if prepareMapView just created a new map view.
            refreshMap();
        }

        // restore location Service if before paused
        setLocationService(resumeMyLocation, true);

        mHandler.setRunning();
    }

    /**
     * Called from onResume, and from requestRefresh after the map screen of a neighbouring tab
     * has taken the map view away.
     */
    private void prepareMapView() {
        // check if the Map is already initialzed. If not, do here.
        if (mapView == null) {
            // The map view comes from a shared generator. The release callback detaches it from
            // its parent, removes this fragment's overlay and clears the field, so the next
            // onResume or requestRefresh builds a new one; the map work posted meanwhile waits.
            mapView = MapViewGenerator.getNewInstance(ctx, new MapViewGenerator.MapViewRelease() {
                @Override
                public void onMapRelease() {
                    Log.d(TAG, "OnMapRelease");
                    ((ViewGroup) mapView.getParent()).removeView(mapView);

                    if (spotOverlay != null) {
                        mapView.getOverlays().remove(spotOverlay);
                        spotOverlay.clear();
                        spotOverlay.setWay(null);
                        spotOverlay = null;
                    }
                    disableShowMyLocation();
                    mapView.destroyDrawingCache();
                    mapView.destroy();
                    mapView = null;
                    mHandler.setPaused();

                }
            });

            // contentView is set in onCreateView, so this path needs the view to have been created
            // first.
            contentView.addView(mapView);
            mapView.setClickable(true);
            mapView.setBuiltInZoomControls(false);
            // Scale bar units follow the app's distance unit: imperial only when the unit is
            // miles.
            mapView.setCheckMapBoarders(true);
            mapView.getMapScaleBar().setShowMapScaleBar(showScaleBar);
            mapView.getMapScaleBar().setImperialUnits(unit == Unit.Miles);
            // A freshly built map view lets queued runnables run at once, including those held
            // back after the previous map view was released.
            mHandler.setRunning();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hands the map view back to the shared generator; mapView may already be null if the
        // generator had released it.
        MapViewGenerator.releaseMapView(mapView);
    }


    /**
     * The location action is only added while this fragment (or its parent) is the current screen,
     * so hidden tab fragments do not add duplicate actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(isFragmentVisible() && showLocationButton()) {
            inflater.inflate(R.menu.general_map_actions, menu);
            locationItem = (SupportMenuItem) menu.findItem(R.id.location_action);
            updateLocationIcon();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A fragment nested in a parent is visible when the parent is the activity's current fragment;
     * otherwise the fragment itself is checked. The cast requires the host to be a
     * MainNavigationActivity.
     */
    protected boolean isFragmentVisible(){
        if(isAdded()){
            if(getParent() != null) {
                if (((MainNavigationActivity) getActivity()).isCurrentFragment(getParent())) {
                    return true;
                }

            }else{
                if (((MainNavigationActivity) getActivity()).isCurrentFragment(this)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Hidden fragments still receive menu callbacks, so returning false lets the visible one
        // handle the item.
        if(!isFragmentVisible()) return false;

        if (item.getItemId() == R.id.location_action) {
            if (Varia.isPhoneLocationSettingEnabled(getActivity())) {
                // Setting this before toggling makes the first fix after turning location on
                // centre the map; when turning off it has no effect until the next enable.
                centerAtFirstFix = true;
                setLocationService(!isLocationServiceEnabled(), false);
                updateLocationIcon();
            } else {
                // With the phone's location setting off, the state is not changed; only a dialog
                // is shown.
                Varia.showNoLoactionAvailableDialog(this);
            }
        } else if (item.getItemId() == R.id.fontscale_action) {
            showMapScalePicker();
        } else {
            // nothing found, pass to super
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Does nothing until the menu has been inflated; onLocationChanged sets the unselected icon
     * directly when it turns location off.
     */
    private void updateLocationIcon() {
        if (locationItem != null) {
            if (isLocationServiceEnabled()) {
                locationItem.setIcon(R.drawable.map_screen_location_selected);
            } else {
                locationItem.setIcon(R.drawable.map_screen_location_unselected);
            }
        }
    }


    protected MapPosition getCurrentMapPosition() {
        return storedMapPosition;
    }


    protected void setCurrentMapPosition(MapPosition mapPosition) {
        this.storedMapPosition = mapPosition;
    }


    /**
     * Adds the spot and zooms the map to it at MAP_SPOT_ZOOM_LEVEL with its balloon open. Spots
     * outside the map file's bounds show a toast and are not focused. A duplicate spot reuses the
     * item already in the list.
     */
    public void requestNewMarkerAndFocus(final SightseeSpot spot, final BalloonTapHandler balloonHandler, final BallonOverlayItem.BalloonType type) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SpotToPlace: [Lat: " + spot.location.latitudeE6 + ", Lon: " + spot.location.longitudeE6 + "]");

                // Returns null when the spot lies outside the map file's bounds; the toast has
                // already been shown.
                SightseeOverlayItem item = addSpotToList(spot, balloonHandler, type);
                if (item != null) {
                    if (storedMapPosition == null) {
                        storedMapPosition = mapView.getMapPosition().getMapPosition();
                    }
                    setCurrentPosition(new MapPosition(spot.location, (byte) MAP_SPOT_ZOOM_LEVEL), item);
                    showSpot();
                }

            }
        });
    }

    /**
     * Only the spot list is changed here, so the marker appears on the next refresh or whenever
     * prepareSpots runs.
     */
    public void requestNewMarker(final SightseeSpot spot, final BalloonTapHandler balloonHandler, final BallonOverlayItem.BalloonType type) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                addSpotToList(spot, balloonHandler, type);
            }
        });
    }

    /**
     * Used only when prepareSpots creates a new overlay, as the overlay's default marker.
     */
    abstract Drawable getDeafultMarkerDrawable();

    public void registerSpotFocusListener(SpotFocusListener listener) {
        this.focusListener = listener;
    }


    /**
     * Affects the map only on the next refresh or showSpot, which read both values.
     */
    public void setCurrentPosition(MapPosition mapPosition, SightseeOverlayItem focussedItem) {
        storedMapPosition = mapPosition;
        currentFocussedItem = focussedItem;
    }


    public void clearMap() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ClearMap");
                clearMapInternal();
            }
        });


    }


    /**
     * When location display is on, the overlay is kept and only the position marker is added back,
     * so the location circle stays. Otherwise the overlay is taken off the map view, and
     * prepareSpots creates a fresh one. The routes are dropped, so no refresh draws them again.
     */
    private void clearMapInternal() {
        if (spotOverlay != null) {
            spotOverlay.clearAllBallons();
            spotOverlay.clear();
            spotOverlay.setWay(null);
            // The position marker is put back straight into the overlay, because the spot list is
            // emptied below.
            if( locationServiceEnabled){
                spotOverlay.addItem(myPositionItem);
            }else{
                mapView.getOverlays().remove(spotOverlay);
                spotOverlay = null;
            }
        }
        sightseeOverlaySpots.clear();
        wayContainerList.clear();

    }


    /**
     * Example: in onResume with resumeMyLocation false and the service already off, forceSet still
     * calls disableShowMyLocation, which returns at once because showMyLocation is false.
     */
    public void setLocationService(boolean enabled, boolean forceSet) {

        if (forceSet || enabled != locationServiceEnabled) {

            locationServiceEnabled = enabled;

            if (locationServiceEnabled) {
                enableShowMyLocation(centerAtFirstFix);
                // enableShowMyLocation already calls prepareSpots; this call makes sure the
                // overlay exists before updateCurrentPosition draws the circle.
                prepareSpots();
                if (currentLoc != null) {
                    updateCurrentPosition();
                }


            } else {
                disableShowMyLocation();
            }

        }

    }

    public boolean isLocationServiceEnabled() {
        return locationServiceEnabled;
    }


    /**
     * The flag is stored at once so a map view created later by prepareMapView uses it; the posted
     * runnable updates the current map view.
     */
    public void setMapScaleBar(final boolean enabled) {
        showScaleBar = enabled;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SetMapScaleBar " + enabled);
                mapView.getMapScaleBar().setShowMapScaleBar(enabled);
            }


        });
    }

    public void focusSpot(final SightseeSpot spot, final boolean centerMapToSpot) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Focus to Spot " + spot.title);
                focusSpotInternal(spot, centerMapToSpot);
            }


        });
    }

    /**
     * Without an overlay the item is only remembered as focused, so the next refresh shows its
     * balloon. Spots not found in the list are ignored.
     */
    private void focusSpotInternal(SightseeSpot spot, boolean centerMapToSpot) {
        if (sightseeOverlaySpots != null) {
            SightseeOverlayItem item = getOverlayForSpot(spot);
            if (item != null) {
                if (spotOverlay != null) {
                    spotOverlay.showBallonForItem(item);
                    if (centerMapToSpot) {
                        centerMapToPoint(item.getPoint());
                    }
                } else {
                    currentFocussedItem = item;
                    if (centerMapToSpot) {
                        centerMapToPoint(item.getPoint());
                    }
                }
            }
        }
    }

    private void centerMapToPoint(GeoPoint location) {
        mapView.setCenter(location);
    }


    /**
     * Markers without a SightseeSpot, such as route start and end markers and the position marker,
     * are skipped and never match.
     */
    private SightseeOverlayItem getOverlayForSpot(SightseeSpot spot) {
        for (SightseeOverlayItem item : sightseeOverlaySpots) {
            if (item.getSightseeSpot() != null) {
                // check for Place
                if (item.getSightseeSpot().equals(spot)) {
                    return item;
                }
            }
        }

        return null;
    }

    public void refreshMap() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "refresh Map");
                refreshMapInternal();
            }
        });

    }

    /**
     * prepareMap always leaves an overlay in place, so the balloon call below has a non-null
     * overlay.
     */
    private void refreshMapInternal() {

        prepareMap();


        if (storedMapPosition == null) {
            mapView.setCenter(mapView.getMapDatabase().getMapFileInfo().boundingBox.getCenterPoint());
            // zoom takes a relative step; for example, if the map is at level 10 the step is 13 -
            // 10 = 3, so the map ends at level 13.
            mapView.zoom((byte) (MAP_START_ZOOM_LEVEL - mapView.getMapPosition().getZoomLevel()), 1.0f);
            // no center set.
        } else {
            mapView.setCenter(storedMapPosition.geoPoint);
            mapView.zoom((byte) (storedMapPosition.zoomLevel - mapView.getMapPosition().getZoomLevel()), 1.0f);
        }

        if (currentFocussedItem != null) {
            spotOverlay.showBallonForItem(currentFocussedItem);
            // The stored position has already been applied above; subclasses that return true
            // override its centre with the focused item.
            if( isCenterOnResume()){
                mapView.setCenter(currentFocussedItem.getPoint());
            }
        }
    }


    abstract boolean isCenterOnResume();
    abstract boolean showLocationButton();


    private void prepareMap() {
        prepareSpots();
        prepareWay();
    }


    /**
     * Needs storedMapPosition and currentFocussedItem set beforehand; requestNewMarkerAndFocus
     * sets both through setCurrentPosition.
     */
    private void showSpot() {
        prepareSpots();
        spotOverlay.showBallonForItem(currentFocussedItem);
        mapView.zoom((byte) (storedMapPosition.zoomLevel - mapView.getMapPosition().getZoomLevel()), 1.0f);
        centerMapToPoint(storedMapPosition.geoPoint);

    }

    /**
     * Creates the overlay if needed and adds each listed item not yet on it, so repeated calls
     * never add an item twice; items removed from the list are dropped only when the overlay is
     * rebuilt.
     */
    private void prepareSpots() {


        if (spotOverlay == null) {
            Drawable itemMarker = getDeafultMarkerDrawable();
            spotOverlay =  new SightseeItemizedOverlay(itemMarker, mapView);
            mapView.getOverlays().add(spotOverlay);
        }

        for(SightseeOverlayItem spotToDraw : sightseeOverlaySpots) {
                if (!spotOverlay.containsItem(spotToDraw)) {
                    spotOverlay.addItem(spotToDraw);
                }
        }
    }

    public void setWayPoints(List<List<GeoPoint>> ways, boolean setStartStopMarkers) {
        setWayPoints(ways, setStartStopMarkers, DEFAULTT_WAY_STROKE, DEFAULTT_WAY_COLOR);
    }

    public void setWayPoints(final List<List<GeoPoint>> ways, final boolean setStartStopMarkers, final float strokeWidth, final int color) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SetWayPoints");
                setWayPointsInternal(ways, setStartStopMarkers, strokeWidth, color);
            }
        });
    }

    private void prepareWay() {

        // An empty list leaves the ways already on the overlay as they are.
        if (!wayContainerList.isEmpty()) {
            spotOverlay.setWay(null);
            for (WayContainer container : wayContainerList) {
                setupWay(container);
            }
        } else {
            return;
        }
    }

    /**
     * Nothing is drawn while no overlay exists; prepareWay runs this again on the next refresh.
     * Each call to setWay adds a way with the paint set before it, so every segment of every
     * container is drawn; prepareWay removes the ways drawn before.
     */
    private void setupWay(WayContainer wayContainer) {
        if (spotOverlay != null) {
            // Half-transparent dashed stroke: 10 pixels drawn, then 10 pixels gap.
            Paint wayDefaultPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
            wayDefaultPaintOutline.setStyle(Paint.Style.STROKE);
            wayDefaultPaintOutline.setColor(wayContainer.color);
            wayDefaultPaintOutline.setAlpha(128);
            wayDefaultPaintOutline.setStrokeWidth(wayContainer.strokeWidth);
            wayDefaultPaintOutline.setStrokeJoin(Paint.Join.ROUND);
            wayDefaultPaintOutline.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));


            // A null fill paint means only the outline is set for the ways added below.
            spotOverlay.setWayPaint(null, wayDefaultPaintOutline);

            for (GeoPoint[][] segment : wayContainer.waySegments) {
                spotOverlay.setWay(new OverlayWay(segment));
            }

            return;

        } else {
            return;
        }

    }

    /**
     * Splits each way into two node arrays for OverlayWay and tracks the bounding box of all
     * points in E6 units. Start and end markers only enter the spot list, so they appear on the
     * next refresh.
     */
    private void setWayPointsInternal(List<List<GeoPoint>> ways, boolean setTourStartStopMarkers, float strokeWidth, final int color) {

        Iterator<List<GeoPoint>> it = ways.iterator();

        int minLongitude = Integer.MAX_VALUE;
        int maxLongitude = Integer.MIN_VALUE;
        int minLatitude = Integer.MAX_VALUE;
        int maxLatitude = Integer.MIN_VALUE;


        WayContainer container = new WayContainer();
        container.color = color;
        container.strokeWidth = strokeWidth;

        while (it.hasNext()) {
            List<GeoPoint> way = it.next();

            // Empty ways are skipped entirely: they get no segment, no markers and no part in the
            // bounds.
            if (way.size() > 0) {
                // A way of n points gives two rows of n - 1 points: row 0 holds points 0 to n-2
                // and row 1 holds points 1 to n-1. For A, B, C the rows are {A, B} and {B, C}; a
                // single point gives two empty rows.
                GeoPoint[][] segment = new GeoPoint[2][way.size() - 1];


                if (setTourStartStopMarkers) {
                    // Both markers are added for each non-empty way; for a one-point way they
                    // share one location.
                    addMarkerToList(way.get(0), getResources().getDrawable(R.drawable.route_start));
                    addMarkerToList(way.get(way.size() - 1), getResources().getDrawable(R.drawable.route_end));
                }
                // copy to seg.

                for (int i = 0; i < way.size(); i++) {
                    GeoPoint current = way.get(i);
                    if (i < way.size() - 1) {
                        segment[0][i] = current;
                    }
                    if (i > 0) {
                        segment[1][i - 1] = current;
                    }

                    // Example: points at longitudeE6 8000000 and 8500000 give a minimum of 8000000
                    // and a maximum of 8500000.
                    if (minLongitude > current.longitudeE6) {
                        minLongitude = current.longitudeE6;
                    }
                    if (maxLongitude < current.longitudeE6) {
                        maxLongitude = current.longitudeE6;
                    }
                    if (minLatitude > current.latitudeE6) {
                        minLatitude = current.latitudeE6;
                    }
                    if (maxLatitude < current.latitudeE6) {
                        maxLatitude = current.latitudeE6;
                    }


                }
                container.waySegments.add(segment);

            }
        }

        // Each call appends one container; only clearMap removes them. prepareWay draws every
        // stored container, and zoomToLastWay uses only the bounding box of the newest one.
        container.bb = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
        wayContainerList.add(container);
        // Clearing the focus keeps the next refresh from reopening an earlier balloon over the new
        // route.
        currentFocussedItem = null;
    }

    /**
     * Holds one setWayPoints call: its node arrays, the stroke width and colour to draw them with,
     * and their bounding box for zoomToLastWay.
     */
    private class WayContainer {
        private BoundingBox bb;
        private List<GeoPoint[][]> waySegments = new ArrayList<GeoPoint[][]>();
        private int color = DEFAULTT_WAY_COLOR;
        private float strokeWidth = DEFAULTT_WAY_STROKE;
    }

    /**
     * Each spot becomes a balloon item linked to its neighbours, so the balloon's left and right
     * taps step back and forth along the tour.
     */
    public void setTourSpots(final List<SightseeSpot> spots) {
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"SetTourSpots");
                setTourSpotsInternal((spots));
            }
        });
    }

    public void zoomToLastWay() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!wayContainerList.isEmpty()){
                    Log.d(TAG,"ZoomToWayrectangle");
                    BoundingBox bb = wayContainerList.get(wayContainerList.size() - 1).bb;
                    zoomToRectangle(bb);
                }
            }
        });

    }

    /**
     * Spots outside the map give null items and are left out of the chain, so the previous kept
     * item links straight to the next kept one.
     */
    private void setTourSpotsInternal(final List<SightseeSpot> spots) {

        SightseeOverlayItem recentItem = null;
        SightseeOverlayItem newItem = null;
        boolean firstFound = false;
        BallonOverlayItem.BalloonType balloonType = BallonOverlayItem.BalloonType.StartWayBallon;

        for (int i = 0; i < spots.size(); i++) {

            BalloonTapHandler balloonHandler = new BalloonTapHandler() {


                @Override
                public void onRightItemTab(OverlayItem item) {
                    SightseeOverlayItem sitem = (SightseeOverlayItem) item;
                    if (sitem.successor != null) {
                        // spotOverlay is read when the tap happens, so the balloon opens on the
                        // overlay current at that moment.
                        spotOverlay.showBallonForItem(sitem.successor);
                        centerMapToPoint(sitem.successor.getPoint());
                    }
                }

                @Override
                public void onLeftItemTab(OverlayItem item) {
                    SightseeOverlayItem sitem = (SightseeOverlayItem) item;
                    if (sitem.predecessor != null) {
                        spotOverlay.showBallonForItem(sitem.predecessor);
                        centerMapToPoint(sitem.predecessor.getPoint());

                    }

                }

                @Override
                public void onTextSectionTab(OverlayItem item) {

                }

            };

            // The first spot is always a start balloon, so a single spot never gets an end
            // balloon. With three spots the types are start, middle and end.
            if (i == 0) {
                balloonType = BallonOverlayItem.BalloonType.StartWayBallon;
            }else if( i == spots.size() -1 ){
                balloonType = BallonOverlayItem.BalloonType.EndWayBallon;
            }else{
                balloonType = BallonOverlayItem.BalloonType.MiddleWayBallon;
            }

            newItem = addSpotToList(spots.get(i), balloonHandler, balloonType);


            // recentItem stays null until the first spot inside the map is found; that item
            // becomes the head of the chain with no predecessor.
            if (!firstFound) {
                if (newItem != null) {
                    firstFound = true;
                    recentItem = newItem;
                }

            } else {
                if (recentItem != null && newItem != null) {
                    recentItem.successor = newItem;
                    newItem.predecessor = recentItem;
                    recentItem = newItem;
                }
            }
        }
    }


    /**
     * Called from the spot tap handler created in addSpotToList, with the item's spot, whenever a
     * marker gains or loses focus.
     */
    public interface SpotFocusListener {
        void onFocus(SightseeSpot spot);

        void onFocusLost(SightseeSpot spot);
    }

    /**
     * Centres the map on the box, then finds the deepest zoom at which 95 percent of the view
     * still covers the box's width and height in metres. Width is measured along the centre
     * latitude and height along the centre longitude.
     */
    private void zoomToRectangle(final BoundingBox b) {

        double graphMWidth = MapHelper.sphericalDistanceInMeters(
                b.getMinLongitude(),
                b.getCenterPoint().getLatitude(),
                b.getMaxLongitude(),
                b.getCenterPoint().getLatitude());

        double graphMHeight = MapHelper.sphericalDistanceInMeters(
                b.getCenterPoint().getLongitude(),
                b.getMinLatitude(),
                b.getCenterPoint().getLongitude(),
                b.getMaxLatitude());


        // Only 95 percent of the view is used, leaving a margin around the box.
        final int viewWidth = (int) (mapView.getWidth() * 0.95);
        final int viewHeight = (int) (mapView.getHeight() * 0.95);

        mapView.setCenter(b.getCenterPoint());

        // The search starts at the minimum zoom and moves in one level at a time while the next
        // level still fits, so it stops at the last level that fits.
        byte zoom = mapView.getMapZoomControls().getZoomLevelMin();
        if (viewHeight != 0 && viewWidth != 0) {
            while (zoom < mapView.getMapZoomControls().getZoomLevelMax()) {
                // Ground resolution is meters per pixel at this latitude and is about halved at
                // each zoom step, so width times resolution is the ground span the view shows. A
                // box of one point fits at every zoom, so the map's deepest zoom ends the loop.
                double groundResolution = MercatorProjection.calculateGroundResolution(mapView.getMapPosition().getMapCenter().getLatitude(), (byte) (zoom + 1));


                // Example: a box 2000 metres wide in a view of 950 usable pixels fits only while
                // the resolution is at least about 2.1 metres per pixel, so zoom stops one level
                // before that limit is crossed.
                if (viewWidth * groundResolution < graphMWidth || viewHeight * groundResolution < graphMHeight) {
                    break;
                }

                zoom++;
            }
        } else {
            // With no size yet, the zoom is computed again once the view has been laid out;
            // meanwhile the code below zooms to the minimum level.
            mapView.registerSingleMapViewSizeChangedListener(new MapView.OnMapViewChangedListener() {
                @Override
                public void onMapViewSizeChanged() {
                    zoomToRectangle(b);
                }
            });
        }


        mapView.setCheckMapBoarders(false);
        Log.d(TAG, "Zoom: " + zoom + " Height: " + mapView.getHeight() + ", measured: " + mapView.getMeasuredHeight());
        mapView.zoom((byte) (zoom - mapView.getMapPosition().getZoomLevel()), 1.0f);
        // The result is stored so a later pause or refresh keeps this viewport.
        storedMapPosition = mapView.getMapPosition().getMapPosition();
        mapView.setCheckMapBoarders(true);

    }

    /**
     * Wraps a spot in a balloon item whose tap handler reports focus changes to the listener and
     * tracks the focused item. Returns the item already in the list when an equal one exists, or
     * null with a long toast when the spot lies outside the map file's bounds.
     */
    private SightseeOverlayItem addSpotToList(final SightseeSpot spot, final BalloonTapHandler balloonHandler, final BallonOverlayItem.BalloonType balloonType) {

        SpotTapHandler spotHandler = new SpotTapHandler(){


            @Override
            public void onFocus(OverlayItem item) {
                if(focusListener != null){
                    focusListener.onFocus(((SightseeOverlayItem)item).getSightseeSpot());
                }
                currentFocussedItem = ((SightseeOverlayItem)item);
            }

            @Override
            public void onFocusLost(OverlayItem item) {
                if(focusListener != null){
                    focusListener.onFocusLost(((SightseeOverlayItem)item).getSightseeSpot());
                }
                currentFocussedItem = null;
            }
        };


        if (isLocationInsideMap(spot.location)) {
            SightseeOverlayItem spotOverlayItem = SightseeOverlayItem.newBalloonSightseeSpot(spot, balloonHandler, balloonType, spotHandler);
            // indexOf relies on SightseeOverlayItem.equals; when an equal item is found, the newly
            // built item and its handlers are discarded.
            int index = sightseeOverlaySpots.indexOf(spotOverlayItem);
            if (index < 0) {
                sightseeOverlaySpots.add(spotOverlayItem);
            } else {
                Log.d(TAG, "Item already added");
                spotOverlayItem = sightseeOverlaySpots.get(index);
            }
            return spotOverlayItem;
        } else {
            Toast.makeText(getActivity(), getString(R.string.location_not_on_map), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Like addSpotToList but for plain route markers with no handlers, and the toast is short.
     */
    private SightseeOverlayItem addMarkerToList(GeoPoint location, final Drawable marker) {

        if (isLocationInsideMap(location)) {
            SightseeOverlayItem spotOverlayItem = SightseeOverlayItem.newMarkerSpot(location, marker);
            int index = sightseeOverlaySpots.indexOf(spotOverlayItem);
            if (index < 0) {
                sightseeOverlaySpots.add(spotOverlayItem);
            } else {
                Log.d(TAG, "Item already added");
                spotOverlayItem = sightseeOverlaySpots.get(index);
            }
            return spotOverlayItem;
        } else {
            Toast.makeText(getActivity(), getString(R.string.location_not_on_map), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Uses the bounds stored in the loaded map file, so a map view with a map database must exist.
     */
    private boolean isLocationInsideMap(GeoPoint location) {
        return mapView.getMapDatabase().getMapFileInfo().boundingBox.contains(location);
    }


    /**
     * One entry per listed item, in list order, with the value getSightseeSpot returns for each.
     */
    protected List<SightseeSpot> getAllSpotsOnMap() {
        List<SightseeSpot> spotsOnMap = new ArrayList<SightseeSpot>();
        for (SightseeOverlayItem item : sightseeOverlaySpots) {
            spotsOnMap.add(item.getSightseeSpot());
        }
        return spotsOnMap;
    }


    protected SightseeSpot getCurrentFocussedSpot() {
        return currentFocussedItem != null ? currentFocussedItem.getSightseeSpot() : null;
    }




    /**
     * Offers the application's scale factors as picker labels, indexed from 0 to length minus 1.
     * On OK the chosen label is parsed as a float, stored in the application and applied to the
     * map view if one exists.
     */
    private void showMapScalePicker() {
        View pickerDialog = android.view.View.inflate(getActivity(), R.layout.settings_map_scale_dialog, null);

        final NumberPicker np = (NumberPicker) pickerDialog.findViewById(R.id.number_picker);

        final String[] values = CityGuideApplication.getInstance().getAvailableMapScaleFactors();


        np.setDisplayedValues(values);
        np.setMaxValue(values.length - 1);
        np.setMinValue(0);
        np.setValue(CityGuideApplication.getInstance().getIndexInMapScaleFactors());

        np.setFocusable(true);
        np.setFocusableInTouchMode(true);


        View title = android.view.View.inflate(getActivity(), R.layout.update_dialog_title, null);
        ((TextView)title.findViewById(R.id.textView1)).setText(getString(R.string.font_size));
        // The title text is forced to white on API level 10 and below.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
            ((TextView)title.findViewById(R.id.textView1)).setTextColor(Color.WHITE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(pickerDialog);
        builder.setCustomTitle(title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                try {
                    // A label that does not parse leaves both the stored and the displayed scale
                    // unchanged.
                    float scale = Float.valueOf(values[np.getValue()]);
                    CityGuideApplication.getInstance().setMapTextScale(scale);
                    if (mapView != null) {
                        mapView.setTextScale(scale);
                    }

                } catch (NumberFormatException e) {
                    // invalid value, keep the current scale
                }
                dialog.dismiss();
            }
        });

        builder.setInverseBackgroundForced(true);

        AlertDialog ad = builder.create();
        ad.show();

    }


    // ----------------- Code for showing location Data -----------------------
    private void setupLocationService() {


        // The paints below are built once here and handed to each overlay by
        // updateCurrentPosition.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);



        circleOverlayFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleOverlayFill.setStyle(Paint.Style.FILL);
        // Red paints: the fill alpha is 48 out of 255 and the outline alpha is 128, so the circle
        // stays see-through over the map.
        circleOverlayFill.setColor(0xffff0000);
        circleOverlayFill.setAlpha(48);

        circleOverlayOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleOverlayOutline.setStyle(Paint.Style.STROKE);
        circleOverlayOutline.setColor(0xffff0000);
        circleOverlayOutline.setAlpha(128);
        circleOverlayOutline.setStrokeWidth(2);
    }

    /**
     * The flag check means a second call neither registers updates twice nor adds the position
     * marker twice; prepareSpots still runs on every call. The marker is created once and reused
     * across enables.
     */
    private void enableShowMyLocation(boolean centerAtFirstFix) {
        if (!showMyLocation) {
            showMyLocation = true;


            if (myPositionItem == null) {
                myPositionItem = SightseeOverlayItem.newMyPositionSpot();
                myPositionItem.setMarker(ItemizedOverlay.boundCenter(getResources().getDrawable(R.drawable.ic_maps_indicator_current_position)));


            }
            sightseeOverlaySpots.add(myPositionItem);


            this.centerAtFirstFix = centerAtFirstFix;
            // Both providers report at most once every 1000 ms with no minimum distance, so every
            // fix reaches onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);


            // A cached fix is shown at once if one exists, GPS first and then network, so the
            // marker appears before a new fix arrives.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {

                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastKnownLocation != null) {
                onLocationChanged(lastKnownLocation);

            }
        }
        prepareSpots();

    }

    /**
     * The overlay is rebuilt from the spot list without the position marker, which also drops the
     * location circle, and the focused balloon is opened again. Package-private and also called
     * from onPause and on map release.
     */
    void disableShowMyLocation() {
        if (showMyLocation) {
            showMyLocation = false;
            locationManager.removeUpdates(this);
            sightseeOverlaySpots.remove(myPositionItem);
            if (spotOverlay != null) {
                mapView.getOverlays().remove(spotOverlay);
                spotOverlay = null;
                prepareSpots();
                if (currentFocussedItem != null && spotOverlay != null) {
                    spotOverlay.showBallonForItem(currentFocussedItem);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes that arrive after the fragment is detached are ignored, because the dialog and
        // resources below need an activity.
        if (!isAdded()) {
            return;
        }
        if (currentLoc == null) {
            currentLoc = location;
        } else {
            // With an earlier fix present, the new one replaces it only when LocationHelper judges
            // it better; otherwise the old fix is drawn again.
            if (LocationHelper.isBetterLocation(location, currentLoc)) {
                currentLoc = location;
            }
        }

        GeoPoint myPosition = new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());

        // When location display is off and the fix is inside the map, only currentLoc is updated.
        if (showMyLocation && isLocationInsideMap(myPosition)) {
            updateCurrentPosition();
        } else if (!isLocationInsideMap(myPosition)) {
            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.position_outside_bb_title)
                    .setMessage(R.string.position_outside_bb_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            // setLocationService is called without force, so it disables only if location is
            // currently enabled; currentLoc is then reset so the next fix is taken as it is.
            setLocationService(false, false);
            if (locationItem != null) {
                locationItem.setIcon(R.drawable.map_screen_location_unselected);
            }
            currentLoc = null;
        }
    }

    /**
     * Needs currentLoc and myPositionItem set; both callers reach here only after a fix has been
     * recorded. The circle radius is the fix's accuracy from Location.getAccuracy.
     */
    private void updateCurrentPosition() {
        GeoPoint myPosition = new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());
        myPositionItem.setPoint(myPosition);
        if (spotOverlay != null) {
            spotOverlay.setLocationCirclePaint(circleOverlayFill, circleOverlayOutline);
            spotOverlay.setShowLocationCircle(true);
            spotOverlay.setCircleData(myPosition, currentLoc.getAccuracy());
            spotOverlay.requestRedraw();
        }

        // center the map only on the first fix after enabling
        if (centerAtFirstFix) {
            centerAtFirstFix = false;
            mapView.getController().setCenter(myPosition);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Reattaches or recreates the map view if another tab took it, drops the cached tiles so the
     * map redraws them, then queues a refresh.
     */
    @Override
    public void requestRefresh(CityAppFragment.RefreshType type) {
        super.requestRefresh(type);
        updateLocationIcon();
        prepareMapView();
        mapView.getInMemoryTileCache().destroy();
        refreshMap();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate into resumeMyLocation, so location display comes back after the
        // fragment is recreated.
        outState.putBoolean(SHOW_LOCATION_EXTRA, isLocationServiceEnabled());
    }

    // Queues messages while paused and replays them once running again
    static class DelayedHandler extends Handler {
        /**
         * Holds copies rather than the original messages, because the looper recycles each message
         * once dispatchMessage returns.
         */
        private final LinkedList<Message> mQueue = new LinkedList<Message>();
        private boolean mRunning = false;

        @Override
        public void dispatchMessage(Message msg) {
            // The unsynchronized read is the fast path; the state is checked again under the lock
            // so a message is not queued just after setRunning has emptied the queue.
            if (mRunning) {
                Log.d(TAG, "dispatching message");
                super.dispatchMessage(msg);
            } else {


                synchronized (mQueue) {

                    if (mRunning) {
                        Log.d(TAG, "dispatching message");
                        super.dispatchMessage(msg);

                    } else {
                        Log.d(TAG, "queing message");
                        mQueue.add(Message.obtain(msg));
                    }
                }


            }
        }


        /**
         * Queued messages are sent back to the handler in order and are dispatched later by the
         * looper, so they run after this method returns rather than inside it.
         */
        public void setRunning() {
            synchronized (mQueue) {
                Log.d(TAG, "Set MapHandler running");
                mRunning = true;
                while (true) {
                    Message msg = mQueue.poll();

                    if (msg == null) {
                        return;
                    }

                    sendMessage(msg);
                }
            }
        }

        /**
         * Messages already in the looper's queue are not removed; they are caught by
         * dispatchMessage and queued again.
         */
        public void setPaused() {
            synchronized (mQueue) {
                mRunning = false;
            }
        }
    }
}
