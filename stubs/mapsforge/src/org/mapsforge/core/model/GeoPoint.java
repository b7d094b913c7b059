/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.model;

/**
 * A geographic position in microdegrees (degrees * 10^6); the coordinates are not checked.
 */
public final class GeoPoint {
	private static final double CONVERSION_FACTOR = 1000000d;

	public final int latitudeE6;
	public final int longitudeE6;

	/** Degrees are rounded to the nearest microdegree. */
	public GeoPoint(double latitude, double longitude) {
		this((int) Math.round(latitude * CONVERSION_FACTOR), (int) Math.round(longitude * CONVERSION_FACTOR));
	}

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public double getLatitude() {
		return this.latitudeE6 / CONVERSION_FACTOR;
	}

	public double getLongitude() {
		return this.longitudeE6 / CONVERSION_FACTOR;
	}
}
