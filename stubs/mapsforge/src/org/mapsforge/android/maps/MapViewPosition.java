/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.MapPosition;

/**
 * The live centre and zoom level of one map view. The centre is kept in degrees as doubles so
 * that panning by single pixels does not drift; getters hand out immutable snapshots.
 */
public class MapViewPosition {
	private double latitude;
	private double longitude;
	private byte zoomLevel;

	MapViewPosition(byte zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public synchronized GeoPoint getMapCenter() {
		return new GeoPoint(this.latitude, this.longitude);
	}

	/**
	 * A snapshot of centre and zoom level, not changed by later moves of the map.
	 */
	public synchronized MapPosition getMapPosition() {
		return new MapPosition(getMapCenter(), this.zoomLevel);
	}

	public synchronized byte getZoomLevel() {
		return this.zoomLevel;
	}

	synchronized double getLatitude() {
		return this.latitude;
	}

	synchronized double getLongitude() {
		return this.longitude;
	}

	synchronized void setCenter(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	synchronized void setZoomLevel(byte zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
}
