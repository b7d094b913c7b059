/*
 * Tests the sightseeing overlay through a real map view. setUp lays out a 480 by 800 view centred
 * on SPOT at zoom 16 and adds the overlay with a 24 by 36 oval default marker. Each test then adds
 * spots and taps through MapView.dispatchTouchEvent. The two handlers log every callback as
 * "kind:itemId" in calls, so a test checks both which callbacks ran and their order by comparing
 * one list.
 */
package com.zalvaren.cityguide.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalvaren.cityguide.BalloonTapHandler;
import com.zalvaren.cityguide.SpotTapHandler;
import com.zalvaren.cityguide.ui.map.BallonOverlayItem.BalloonType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapContext;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.model.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Taps go through the map view's touch handling, as a finger's would.
 */
@RunWith(RobolectricTestRunner.class)
public class SightseeItemizedOverlayTest {

	private static final GeoPoint SPOT = new GeoPoint(45.04, 10.06);

	/**
	 * JUnit makes a new test instance per test method, so each test starts with an empty log.
	 */
	private final List<String> calls = new ArrayList<String>();
	private MapView mapView;
	private SightseeItemizedOverlay overlay;

	/** The context a map view needs. */
	private static class TestMapContext extends ContextWrapper implements MapContext {
		TestMapContext(Context base) {
			super(base);
		}

		@Override
		public int getMapViewId() {
			return 1;
		}

		@Override
		public void registerMapView(MapView mapView) {
		}

		@Override
		public void unregisterMapView(MapView mapView) {
		}
	}

	private final BalloonTapHandler balloonHandler = new BalloonTapHandler() {
		@Override
		public void onLeftItemTab(OverlayItem item) {
			calls.add("left:" + id(item));
		}

		@Override
		public void onRightItemTab(OverlayItem item) {
			calls.add("right:" + id(item));
		}

		@Override
		public void onTextSectionTab(OverlayItem item) {
			calls.add("text:" + id(item));
		}
	};

	private final SpotTapHandler spotHandler = new SpotTapHandler() {
		@Override
		public void onFocus(OverlayItem item) {
			calls.add("focus:" + id(item));
		}

		@Override
		public void onFocusLost(OverlayItem item) {
			calls.add("lost:" + id(item));
		}
	};

	/**
	 * The cast holds because every item in these tests comes from addSpot.
	 */
	private static int id(OverlayItem item) {
		return ((SightseeOverlayItem) item).getSightseeSpot().itemId;
	}

	@Before
	public void setUp() {
		mapView = new MapView(new TestMapContext(RuntimeEnvironment.getApplication()));
		// Without a layout the width and height stay 0. The projection would then put the map
		// centre at screen pixel (0,0), and the computed tap positions would miss.
		mapView.layout(0, 0, 480, 800);
		mapView.setCenter(SPOT);
		// MapViewPosition starts at zoom level 0, so a difference of 16 gives level 16, inside the
		// 0 to 20 clamp.
		mapView.zoom((byte) 16, 1);
		ShapeDrawable marker = new ShapeDrawable(new OvalShape());
		marker.setIntrinsicWidth(24);
		marker.setIntrinsicHeight(36);
		overlay = new SightseeItemizedOverlay(marker, mapView);
		mapView.getOverlays().add(overlay);
	}

	private SightseeOverlayItem addSpot(int itemId, GeoPoint location, BalloonType type) {
		SightseeSpot spot = new SightseeSpot(location, "Old Harbour", "Quay 1", itemId, SightseeSpot.SpotType.ItemSpot);
		SightseeOverlayItem item = SightseeOverlayItem.newBalloonSightseeSpot(spot, balloonHandler, type, spotHandler);
		overlay.addItem(item);
		return item;
	}

	/**
	 * Down and up come at the same point with no move, so MapView never starts dragging. ACTION_UP
	 * then turns the touch into a GeoPoint via fromPixels and offers it to the overlays from the
	 * top one down.
	 */
	private void tap(float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
		mapView.dispatchTouchEvent(down);
		mapView.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	private void tapMiddleOf(RectF part) {
		tap(part.centerX(), part.centerY());
	}

	@Test
	public void tapsOnTheBalloonPartsReachTheMatchingHandlerMethods() {
		SightseeOverlayItem item = addSpot(7, SPOT, BalloonType.MiddleWayBallon);
		overlay.showBallonForItem(item);
		// Clearing here leaves only the callbacks of the taps below in the log.
		calls.clear();

		// The layout is taken from the current projection, so its rectangles are in the same
		// screen pixels that tap uses.
		SightseeItemizedOverlay.BalloonLayout balloon = overlay.layoutBalloon(item, mapView.getProjection());
		tapMiddleOf(balloon.left);
		tapMiddleOf(balloon.text);
		tapMiddleOf(balloon.right);

		assertEquals(Arrays.asList("left:7", "text:7", "right:7"), calls);
	}

	@Test
	public void itemBalloonHasTextAtItsLeftEndAndTheActionAtItsRightEnd() {
		SightseeOverlayItem item = addSpot(3, SPOT, BalloonType.ItemBalloon);
		overlay.showBallonForItem(item);
		calls.clear();

		SightseeItemizedOverlay.BalloonLayout balloon = overlay.layoutBalloon(item, mapView.getProjection());
		assertNull(balloon.left);
		// With no left part, a tap 2 pixels inside the box's left edge is expected to reach the
		// text section.
		tap(balloon.box.left + 2, balloon.box.centerY());
		tap(balloon.box.right - 2, balloon.box.centerY());

		assertEquals(Arrays.asList("text:3", "right:3"), calls);
	}

	@Test
	public void tapOnAMarkerFocussesItsItemAndATapElsewhereTakesTheFocusAway() {
		Point first = mapView.getProjection().toPixels(SPOT, null);
		addSpot(1, SPOT, BalloonType.ItemBalloon);
		// The second spot lies 150 pixels right of the first on the same row, well clear of the 24
		// pixel wide marker.
		addSpot(2, mapView.getProjection().fromPixels(first.x + 150, first.y), BalloonType.ItemBalloon);

		// the pin stands on its point, so tap a little above it
		tap(first.x, first.y - 10);
		tap(first.x + 150, first.y - 10);
		// Point (20,20) is far from both markers, which sit around the view centre (240,400).
		tap(20, 20);

		// Focus moves to item 2 only after item 1 loses it.
		assertEquals(Arrays.asList("focus:1", "lost:1", "focus:2", "lost:2"), calls);
	}
}
