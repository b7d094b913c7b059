/*
 * Callback for a map overlay item gaining or losing focus.
 */
package com.zalvaren.cityguide;

import org.mapsforge.android.maps.overlay.OverlayItem;

public interface SpotTapHandler {

	public void onFocus(OverlayItem item);

	public void onFocusLost(OverlayItem item);
}
