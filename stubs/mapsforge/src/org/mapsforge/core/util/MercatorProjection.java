/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.util;

/**
 * Spherical Mercator maths for a world of square 256-pixel tiles: at zoom level z the world is
 * 256 * 2^z pixels wide and high, pixel (0, 0) at 180 degrees west and the northern latitude
 * limit.
 */
public final class MercatorProjection {
	/** Highest latitude a square Mercator map shows; latitudes are clamped to it. */
	private static final double LATITUDE_MAX = 85.05112877980659;
	/** The WGS84 equatorial circumference in metres. */
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137d;

	private MercatorProjection() {
	}

	/** Metres on the ground that one pixel covers at the latitude and zoom level. */
	public static double calculateGroundResolution(double latitude, byte zoomLevel) {
		return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / getMapSize(zoomLevel);
	}

	/**
	 * Width and height of the world in pixels.
	 *
	 * @throws IllegalArgumentException for a negative zoom level
	 */
	private static double getMapSize(byte zoomLevel) {
		if (zoomLevel < 0) {
			throw new IllegalArgumentException("zoom level must not be negative: " + zoomLevel);
		}
		return 256 * Math.pow(2, zoomLevel);
	}

	public static double longitudeToPixelX(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * getMapSize(zoomLevel);
	}

	public static double latitudeToPixelY(double latitude, byte zoomLevel) {
		double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
		return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * getMapSize(zoomLevel);
	}

	public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		return pixelX / getMapSize(zoomLevel) * 360 - 180;
	}

	public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		double y = 0.5 - pixelY / getMapSize(zoomLevel);
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}
}
