/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.model.GeoPoint;

/**
 * Moves the map view it belongs to.
 */
public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Same as {@link MapView#setCenter(GeoPoint)}. */
	public void setCenter(GeoPoint geoPoint) {
		this.mapView.setCenter(geoPoint);
	}
}
