/*
 * Receives the map OverlayItem that a tap on a balloon's left part, right part or text section
 * belongs to.
 */
package com.zalvaren.cityguide;

import org.mapsforge.android.maps.overlay.OverlayItem;

public interface BalloonTapHandler {

    void onLeftItemTab(OverlayItem item);

    void onRightItemTab(OverlayItem item);

    void onTextSectionTab(OverlayItem item);

}
