/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.model;

/**
 * An immutable latitude/longitude rectangle in microdegrees; the edges belong to the box.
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

	/**
	 * False for null. A box whose minimum lies above its maximum contains nothing.
	 */
	public boolean contains(GeoPoint geoPoint) {
		return geoPoint != null
				&& geoPoint.latitudeE6 >= this.minLatitudeE6 && geoPoint.latitudeE6 <= this.maxLatitudeE6
				&& geoPoint.longitudeE6 >= this.minLongitudeE6 && geoPoint.longitudeE6 <= this.maxLongitudeE6;
	}

	/**
	 * The middle of the box, computed in longs so that extreme values do not overflow.
	 */
	public GeoPoint getCenterPoint() {
		int latitudeE6 = (int) (((long) this.minLatitudeE6 + this.maxLatitudeE6) / 2);
		int longitudeE6 = (int) (((long) this.minLongitudeE6 + this.maxLongitudeE6) / 2);
		return new GeoPoint(latitudeE6, longitudeE6);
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

	@Override
	public String toString() {
		return "BoundingBox[" + getMinLatitude() + ", " + getMinLongitude() + ", " + getMaxLatitude() + ", "
				+ getMaxLongitude() + "]";
	}
}
