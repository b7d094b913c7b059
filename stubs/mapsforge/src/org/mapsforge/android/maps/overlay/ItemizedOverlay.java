/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.model.GeoPoint;

/**
 * An overlay of items drawn as markers at their points. Subclasses hand out their items through
 * {@link #size()} and {@link #createItem(int)} and call {@link #populate()} whenever the items
 * change; the overlay draws and hit-tests the items as of the last populate, later items on top.
 * <p>
 * A marker's bounds are relative to its item's point. Taps are tested against the marker bounds
 * grown by 6 dp on each side.
 *
 * @param <Item> the type of the items
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Extra space around a marker, in dp, that still counts as a tap on it. */
	private static final float TAP_MARGIN_DP = 6;

	private final Drawable defaultMarker;
	private volatile List<Item> populatedItems = Collections.emptyList();

	/**
	 * @param defaultMarker the marker of items without one of their own, already bound (see
	 *        {@link #boundCenterBottom(Drawable)}); may be null, then such items are not drawn
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the drawable's bounds so that its centre lies on the item's point.
	 *
	 * @return the same drawable, or null for null
	 */
	public static Drawable boundCenter(Drawable drawable) {
		if (drawable != null) {
			int width = Math.max(0, drawable.getIntrinsicWidth());
			int height = Math.max(0, drawable.getIntrinsicHeight());
			drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		}
		return drawable;
	}

	/**
	 * Sets the drawable's bounds so that the middle of its bottom edge lies on the item's point,
	 * as for a pin.
	 *
	 * @return the same drawable, or null for null
	 */
	public static Drawable boundCenterBottom(Drawable drawable) {
		if (drawable != null) {
			int width = Math.max(0, drawable.getIntrinsicWidth());
			int height = Math.max(0, drawable.getIntrinsicHeight());
			drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		}
		return drawable;
	}

	/** Number of items the subclass holds. */
	public abstract int size();

	/** The subclass's item at the given index, for {@link #populate()}. */
	protected abstract Item createItem(int index);

	/**
	 * Takes over the subclass's current items for drawing and tapping, and requests a redraw.
	 */
	protected final void populate() {
		int size = size();
		List<Item> items = new ArrayList<Item>(size);
		for (int i = 0; i < size; i++) {
			items.add(createItem(i));
		}
		this.populatedItems = items;
		requestRedraw();
	}

	/**
	 * Called for a tap on the marker of the item at the given index (as of the last populate).
	 * Returning false passes the tap on to the next marker below it.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Tests the markers from the top one down and calls {@link #onTap(int)} for each one hit,
	 * until one of them returns true.
	 */
	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(geoPoint, null);
		int margin = Math.round(TAP_MARGIN_DP * mapView.getResources().getDisplayMetrics().density);
		List<Item> items = this.populatedItems;
		Point itemPixel = new Point();
		Rect hitArea = new Rect();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable marker = markerOf(item);
			if (item.getPoint() == null || marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), itemPixel);
			hitArea.set(marker.getBounds());
			hitArea.offset(itemPixel.x, itemPixel.y);
			hitArea.inset(-margin, -margin);
			if (hitArea.contains(tap.x, tap.y) && onTap(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws each item's marker at its point; items without point or marker are left out.
	 */
	@Override
	protected void drawOverlay(Canvas canvas, Projection projection) {
		List<Item> items = this.populatedItems;
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (item.getPoint() == null || marker == null) {
				continue;
			}
			float x = projection.toScreenX(item.getPoint().getLongitude());
			float y = projection.toScreenY(item.getPoint().getLatitude());
			Rect bounds = marker.getBounds();
			if (x + bounds.right < 0 || x + bounds.left > projection.getWidth() || y + bounds.bottom < 0
					|| y + bounds.top > projection.getHeight()) {
				continue;
			}
			canvas.save();
			canvas.translate(x, y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** The item's own marker, or the default one. */
	protected Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : this.defaultMarker;
	}
}
