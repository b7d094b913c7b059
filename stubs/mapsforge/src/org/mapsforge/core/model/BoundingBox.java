/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.model;

/**
 * A latitude/longitude rectangle in microdegrees; the edges belong to the box.
 */
public final class BoundingBox {
	private static final double CONVERSION_FACTOR = 1000000d;

	public final int minLatitudeE6;
	public final int minLongitudeE6;
	public final int maxLatitudeE6;
	public final int maxLongitudeE6;

	public BoundingBox(int minLatitudeE6, int minLongitudeE6, int maxLatitudeE6, int maxLongitudeE6) {
		this.minLatitudeE6 = minLatitudeE6;
		this.minLongitudeE6 = minLongitudeE6;
		this.maxLatitudeE6 = maxLatitudeE6;
		this.maxLongitudeE6 = maxLongitudeE6;
	}

	public boolean contains(GeoPoint geoPoint) {
		return geoPoint.latitudeE6 >= this.minLatitudeE6 && geoPoint.latitudeE6 <= this.maxLatitudeE6
				&& geoPoint.longitudeE6 >= this.minLongitudeE6 && geoPoint.longitudeE6 <= this.maxLongitudeE6;
	}

	public GeoPoint getCenterPoint() {
		return new GeoPoint((this.minLatitudeE6 + this.maxLatitudeE6) / 2,
				(this.minLongitudeE6 + this.maxLongitudeE6) / 2);
	}

	public double getMinLatitude() {
		return this.minLatitudeE6 / CONVERSION_FACTOR;
	}

	public double getMaxLatitude() {
		return this.maxLatitudeE6 / CONVERSION_FACTOR;
	}

	public double getMinLongitude() {
		return this.minLongitudeE6 / CONVERSION_FACTOR;
	}

	public double getMaxLongitude() {
		return this.maxLongitudeE6 / CONVERSION_FACTOR;
	}
}
