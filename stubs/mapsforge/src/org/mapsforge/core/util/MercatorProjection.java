/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.core.util;

/**
 * Spherical Mercator maths for a world made of square tiles of 256 pixels: at zoom level z the
 * whole world is 256 * 2^z pixels wide and high, with pixel (0, 0) at 180 degrees west and the
 * northern latitude limit.
 */
public final class MercatorProjection {
	/** Equatorial radius of the WGS84 ellipsoid in metres, used as the sphere radius. */
	public static final double EARTH_RADIUS = 6378137d;

	/** Highest latitude a square Mercator map shows; the projection is clamped to it. */
	public static final double LATITUDE_MAX = 85.05112877980659;

	/** Pixels along one tile edge. */
	public static final int TILE_SIZE = 256;

	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * EARTH_RADIUS;

	private MercatorProjection() {
		// static helpers only
	}

	/**
	 * Metres on the ground that one pixel covers at the given latitude and zoom level.
	 *
	 * @throws IllegalArgumentException for a negative zoom level
	 */
	public static double calculateGroundResolution(double latitude, byte zoomLevel) {
		return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / getMapSize(zoomLevel);
	}

	/**
	 * Width and height of the whole world in pixels at the given zoom level.
	 *
	 * @throws IllegalArgumentException for a negative zoom level
	 */
	public static double getMapSize(byte zoomLevel) {
		if (zoomLevel < 0) {
			throw new IllegalArgumentException("zoom level must not be negative: " + zoomLevel);
		}
		return TILE_SIZE * Math.pow(2, zoomLevel);
	}

	public static double longitudeToPixelX(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * getMapSize(zoomLevel);
	}

	/**
	 * Latitudes beyond {@link #LATITUDE_MAX} are clamped to the map edge.
	 */
	public static double latitudeToPixelY(double latitude, byte zoomLevel) {
		double clamped = Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude));
		double sinLatitude = Math.sin(Math.toRadians(clamped));
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		return y * getMapSize(zoomLevel);
	}

	public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		return pixelX / getMapSize(zoomLevel) * 360 - 180;
	}

	public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		double y = 0.5 - pixelY / getMapSize(zoomLevel);
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}
}
