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
 * Base of everything a map view draws above its ground.
 * <p>
 * An overlay draws into the two bitmaps that {@link OverlayImageGenerator} keeps for its slot
 * (its index in the map view's overlay list, so at most one pair of bitmaps per slot exists
 * however many overlays come and go): a new picture is drawn into the back bitmap, which then
 * becomes the front bitmap that the map view shows. The picture is drawn again only when the map
 * moved, {@link #requestRedraw()} was called, or another overlay drew into the slot's bitmaps
 * since. While the generator's bitmaps are smaller than the view (their size is set by the app
 * through {@link OverlayImageGenerator#setFixedImageDimensions(int, int)}), the overlay draws
 * straight onto the view's canvas instead.
 */
public abstract class Overlay {
	private static final String IMAGE_KEY_PREFIX = "overlay-";

	private volatile MapView mapView;
	private volatile boolean redrawRequested = true;
	private OverlayImageGenerator.BitmapId frontBitmap = OverlayImageGenerator.BitmapId.First;
	private String bufferKey;
	private Projection bufferProjection;

	/**
	 * Marks the overlay's picture as outdated and asks the map view that last drew it for a new
	 * frame. May be called from any thread.
	 */
	public void requestRedraw() {
		this.redrawRequested = true;
		MapView view = this.mapView;
		if (view != null) {
			view.postInvalidate();
		}
	}

	/**
	 * Offers a tap to the overlay; true when the overlay used it, so that overlays below do not
	 * see it.
	 */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}

	/**
	 * Draws the overlay's picture in screen pixels of the given projection onto a canvas that
	 * covers the whole view.
	 */
	protected abstract void drawOverlay(Canvas canvas, Projection projection);

	/**
	 * Called by the map view for each frame.
	 *
	 * @param slot the overlay's index in the map view's overlay list
	 */
	public final void draw(Canvas canvas, Projection projection, int slot, MapView mapView) {
		this.mapView = mapView;
		String key = IMAGE_KEY_PREFIX + slot;
		OverlayImageGenerator.createBitmap(key);
		if (OverlayImageGenerator.getOverlayWidth(key) < projection.getWidth()
				|| OverlayImageGenerator.getOverlayHeight(key) < projection.getHeight()) {
			this.redrawRequested = false;
			this.bufferKey = null;
			drawOverlay(canvas, projection);
			return;
		}

		boolean bufferValid = !this.redrawRequested && key.equals(this.bufferKey)
				&& projection.equals(this.bufferProjection) && OverlayImageGenerator.getLastOverlayUser(key) == this;
		if (!bufferValid) {
			OverlayImageGenerator.BitmapId back = this.frontBitmap == OverlayImageGenerator.BitmapId.First
					? OverlayImageGenerator.BitmapId.Second : OverlayImageGenerator.BitmapId.First;
			Bitmap backBitmap = OverlayImageGenerator.getBitmap(key, back, this);
			if (backBitmap == null || backBitmap.isRecycled()) {
				drawOverlay(canvas, projection);
				return;
			}
			this.redrawRequested = false;
			backBitmap.eraseColor(Color.TRANSPARENT);
			drawOverlay(new Canvas(backBitmap), projection);
			this.frontBitmap = back;
			this.bufferKey = key;
			this.bufferProjection = projection;
		}
		Bitmap front = OverlayImageGenerator.getBitmap(key, this.frontBitmap, this);
		if (front != null && !front.isRecycled()) {
			canvas.drawBitmap(front, 0, 0, null);
		}
	}
}
