package com.zalvaren.cityguide.ui.map;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;

/**
 * Taps the open balloon of a map screen where it is drawn, as a finger would.
 */
public final class Balloon {

    /**
     * Which part of the balloon to tap.
     */
    public static final int LEFT = -1;
    public static final int TEXT = 0;
    public static final int RIGHT = 1;

    /** Taps the left end, the text or the right end of the balloon of the item with the title. */
    public static void tap(MapView mapView, String title, int part) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof SightseeItemizedOverlay) {
                SightseeItemizedOverlay items = (SightseeItemizedOverlay) overlay;
                for (int i = 0; i < items.size(); i++) {
                    if (title.equals(items.createItem(i).getTitle())) {
                        SightseeItemizedOverlay.BalloonLayout balloon =
                                items.layoutBalloon(items.createItem(i), mapView.getProjection());
                        RectF r = part == LEFT ? balloon.left : part == RIGHT ? balloon.right : balloon.text;
                        long time = SystemClock.uptimeMillis();
                        // Down and up at one point 50 ms apart make a tap rather than a drag.
                        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
                        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
                        return;
                    }
                }
            }
        }
        // No overlay has an item with this title.
        throw new AssertionError("no balloon item " + title);
    }
}
