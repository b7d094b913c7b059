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

	/** The geographic position shown at the screen pixel. */
	public GeoPoint fromPixels(float x, float y) {
		return new GeoPoint(MercatorProjection.pixelYToLatitude(getTopPixelY() + y, this.zoomLevel),
				MercatorProjection.pixelXToLongitude(getLeftPixelX() + x, this.zoomLevel));
	}

	public float toScreenX(double longitude) {
		return (float) (MercatorProjection.longitudeToPixelX(longitude, this.zoomLevel) - getLeftPixelX());
	}

	public float toScreenY(double latitude) {
		return (float) (MercatorProjection.latitudeToPixelY(latitude, this.zoomLevel) - getTopPixelY());
	}

	/** The screen pixel of the point, rounded, in out or in a new Point when out is null. */
	public Point toPixels(GeoPoint in, Point out) {
		Point result = out != null ? out : new Point();
		result.set(Math.round(toScreenX(in.getLongitude())), Math.round(toScreenY(in.getLatitude())));
		return result;
	}

	/** Screen pixels that a distance on the ground covers at the latitude. */
	public float metersToPixels(float meters, double latitude) {
		return (float) (meters / MercatorProjection.calculateGroundResolution(latitude, this.zoomLevel));
	}

	/** World pixel X of the view's left edge. */
	private double getLeftPixelX() {
		return this.centerPixelX - this.width / 2d;
	}

	/** World pixel Y of the view's top edge. */
	private double getTopPixelY() {
		return this.centerPixelY - this.height / 2d;
	}

	/** Same zoom level, centre and size; the overlays redraw their picture when this changes. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Projection)) {
			return false;
		}
		Projection other = (Projection) obj;
		return this.zoomLevel == other.zoomLevel && this.centerPixelX == other.centerPixelX
				&& this.centerPixelY == other.centerPixelY && this.width == other.width && this.height == other.height;
	}

	@Override
	public int hashCode() {
		return (int) Double.doubleToLongBits(this.centerPixelX + this.centerPixelY) + 31 * this.zoomLevel;
	}
}
