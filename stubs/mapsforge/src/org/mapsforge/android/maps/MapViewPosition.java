/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.MapPosition;

/**
 * The centre and zoom level of one map view.
 */
public class MapViewPosition {
	private GeoPoint center = new GeoPoint(0, 0);
	private byte zoomLevel;

	public GeoPoint getMapCenter() {
		return this.center;
	}

	/** A snapshot of centre and zoom level. */
	public MapPosition getMapPosition() {
		return new MapPosition(this.center, this.zoomLevel);
	}

	public byte getZoomLevel() {
		return this.zoomLevel;
	}

	void setCenter(GeoPoint center) {
		this.center = center;
	}

	void setZoomLevel(byte zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
}
