/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.model;

/**
 * A map centre and zoom level.
 */
public final class MapPosition {
	public final GeoPoint geoPoint;
	public final byte zoomLevel;

	public MapPosition(GeoPoint geoPoint, byte zoomLevel) {
		this.geoPoint = geoPoint;
		this.zoomLevel = zoomLevel;
	}
}
