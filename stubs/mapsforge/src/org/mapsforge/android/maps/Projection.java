/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.util.MercatorProjection;

/**
 * An immutable snapshot of how a map view shows the world: zoom level, the world pixel at the
 * view's centre and the view size. Screen pixels are relative to the view's top left corner.
 */
public final class Projection {
	private final byte zoomLevel;
	private final double centerPixelX;
	private final double centerPixelY;
	private final int width;
	private final int height;

	Projection(byte zoomLevel, double centerPixelX, double centerPixelY, int width, int height) {
		this.zoomLevel = zoomLevel;
		this.centerPixelX = centerPixelX;
		this.centerPixelY = centerPixelY;
		this.width = width;
		this.height = height;
	}

	public byte getZoomLevel() {
		return this.zoomLevel;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	/** World pixel X of the view's left edge. */
	double getLeftPixelX() {
		return this.centerPixelX - this.width / 2d;
	}

	/** World pixel Y of the view's top edge. */
	double getTopPixelY() {
		return this.centerPixelY - this.height / 2d;
	}

	/**
	 * The geographic position shown at the given screen pixel.
	 */
	public GeoPoint fromPixels(float x, float y) {
		double latitude = MercatorProjection.pixelYToLatitude(getTopPixelY() + y, this.zoomLevel);
		double longitude = MercatorProjection.pixelXToLongitude(getLeftPixelX() + x, this.zoomLevel);
		return new GeoPoint(latitude, longitude);
	}

	/** Screen X of a longitude, unrounded. */
	public float toScreenX(double longitude) {
		return (float) (MercatorProjection.longitudeToPixelX(longitude, this.zoomLevel) - getLeftPixelX());
	}

	/** Screen Y of a latitude, unrounded. */
	public float toScreenY(double latitude) {
		return (float) (MercatorProjection.latitudeToPixelY(latitude, this.zoomLevel) - getTopPixelY());
	}

	/**
	 * The screen pixel of the given point, rounded; written into out, or into a new Point when out
	 * is null.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		Point result = out != null ? out : new Point();
		result.set(Math.round(toScreenX(in.getLongitude())), Math.round(toScreenY(in.getLatitude())));
		return result;
	}

	/**
	 * How many screen pixels a distance on the ground covers at the given latitude.
	 */
	public float metersToPixels(float meters, double latitude) {
		return (float) (meters / MercatorProjection.calculateGroundResolution(latitude, this.zoomLevel));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Projection)) {
			return false;
		}
		Projection other = (Projection) obj;
		return this.zoomLevel == other.zoomLevel && this.centerPixelX == other.centerPixelX
				&& this.centerPixelY == other.centerPixelY && this.width == other.width && this.height == other.height;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(this.centerPixelX) * 31 + Double.doubleToLongBits(this.centerPixelY);
		return (int) (bits ^ (bits >>> 32)) * 31 + this.zoomLevel * 961 + this.width * 29791 + this.height;
	}
}
