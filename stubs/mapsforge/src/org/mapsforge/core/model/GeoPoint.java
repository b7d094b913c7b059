/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.model;

/**
 * An immutable geographic position stored in microdegrees. The coordinates are not checked, so
 * a point may lie outside the valid ranges; callers that need a checked point validate it
 * themselves.
 */
public final class GeoPoint {
	private static final double CONVERSION_FACTOR = 1000000d;

	/** Latitude in microdegrees (degrees * 10^6). */
	public final int latitudeE6;
	/** Longitude in microdegrees (degrees * 10^6). */
	public final int longitudeE6;

	/**
	 * Degrees are rounded to the nearest microdegree.
	 */
	public GeoPoint(double latitude, double longitude) {
		this((int) Math.round(latitude * CONVERSION_FACTOR), (int) Math.round(longitude * CONVERSION_FACTOR));
	}

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/** Latitude in degrees. */
	public double getLatitude() {
		return this.latitudeE6 / CONVERSION_FACTOR;
	}

	/** Longitude in degrees. */
	public double getLongitude() {
		return this.longitudeE6 / CONVERSION_FACTOR;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) obj;
		return this.latitudeE6 == other.latitudeE6 && this.longitudeE6 == other.longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * this.latitudeE6 + this.longitudeE6;
	}

	@Override
	public String toString() {
		return "GeoPoint[lat=" + getLatitude() + ", lon=" + getLongitude() + "]";
	}
}
