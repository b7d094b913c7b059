/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.model.GeoPoint;

/**
 * Base of everything a map view draws above its ground. An overlay draws its picture into the
 * back one of the two bitmaps {@link OverlayImageGenerator} keeps for its slot (its index in the
 * overlay list), which then becomes the front one the view shows; the picture is drawn again only
 * when the projection changed, {@link #requestRedraw()} was called or another overlay used the
 * slot's bitmaps since. While those bitmaps are smaller than the view, the overlay draws straight
 * onto the view's canvas.
 */
public abstract class Overlay {
	private MapView mapView;
	private boolean redrawRequested = true;
	private OverlayImageGenerator.BitmapId frontBitmap = OverlayImageGenerator.BitmapId.First;
	private String bufferKey;
	private Projection bufferProjection;

	/** Marks the picture as outdated and asks the map view that last drew it for a new frame. */
	public void requestRedraw() {
		this.redrawRequested = true;
		if (this.mapView != null) {
			this.mapView.postInvalidate();
		}
	}

	/** Offers a tap to the overlay; true when the overlay used it. */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}

	/** Draws the picture in screen pixels of the projection. */
	protected abstract void drawOverlay(Canvas canvas, Projection projection);

	/** Called by the map view for each frame; slot is the overlay's index in its list. */
	public final void draw(Canvas canvas, Projection projection, int slot, MapView mapView) {
		// The picture is drawn on the calling thread during the view's onDraw, unlike mapsforge,
		// where each overlay is a thread that draws in the background.
		this.mapView = mapView;
		String key = "overlay-" + slot;
		OverlayImageGenerator.createBitmap(key);
		if (OverlayImageGenerator.getOverlayWidth(key) < projection.getWidth()
				|| OverlayImageGenerator.getOverlayHeight(key) < projection.getHeight()) {
			this.redrawRequested = false;
			this.bufferKey = null;
			drawOverlay(canvas, projection);
			return;
		}
		if (this.redrawRequested || !key.equals(this.bufferKey) || !projection.equals(this.bufferProjection)
				|| OverlayImageGenerator.getLastOverlayUser(key) != this) {
			OverlayImageGenerator.BitmapId back = this.frontBitmap == OverlayImageGenerator.BitmapId.First
					? OverlayImageGenerator.BitmapId.Second : OverlayImageGenerator.BitmapId.First;
			Bitmap backBitmap = OverlayImageGenerator.getBitmap(key, back, this);
			backBitmap.eraseColor(Color.TRANSPARENT);
			drawOverlay(new Canvas(backBitmap), projection);
			this.redrawRequested = false;
			this.frontBitmap = back;
			this.bufferKey = key;
			this.bufferProjection = projection;
		}
		canvas.drawBitmap(OverlayImageGenerator.getBitmap(key, this.frontBitmap, this), 0, 0, null);
	}
}
