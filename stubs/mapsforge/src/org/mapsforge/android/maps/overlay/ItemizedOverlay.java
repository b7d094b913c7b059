/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.model.GeoPoint;

/**
 * An overlay of items drawn as markers at their points, later items on top. Subclasses hand out
 * their items through {@link #size()} and {@link #createItem(int)} and call {@link #populate()}
 * whenever the items change. A marker's bounds are relative to its item's point.
 *
 * @param <Item> the type of the items
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> populatedItems = new ArrayList<Item>();

	/** @param defaultMarker the marker of items without one of their own, already bound */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the drawable's bounds so that its centre lies on the item's point. */
	public static Drawable boundCenter(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return drawable;
	}

	/** Sets the drawable's bounds so that the middle of its bottom edge lies on the item's point. */
	public static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		drawable.setBounds(-width / 2, -drawable.getIntrinsicHeight(), width - width / 2, 0);
		return drawable;
	}

	/** Number of items the subclass holds. */
	public abstract int size();

	/** The subclass's item at the index, for {@link #populate()}. */
	protected abstract Item createItem(int index);

	/** Takes over the subclass's current items for drawing and tapping, and redraws. */
	protected final void populate() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		this.populatedItems = items;
		requestRedraw();
	}

	/**
	 * Called for a tap on the marker of the item at the index; false passes the tap on to the
	 * marker below.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/** Calls {@link #onTap(int)} for the markers under the tap, top one first, until one returns true. */
	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		float x = projection.toScreenX(geoPoint.getLongitude());
		float y = projection.toScreenY(geoPoint.getLatitude());
		for (int i = this.populatedItems.size() - 1; i >= 0; i--) {
			Item item = this.populatedItems.get(i);
			if (item.getPoint() == null) {
				continue;
			}
			int dx = Math.round(x - projection.toScreenX(item.getPoint().getLongitude()));
			int dy = Math.round(y - projection.toScreenY(item.getPoint().getLatitude()));
			if (markerOf(item).getBounds().contains(dx, dy) && onTap(i)) {
				return true;
			}
		}
		return false;
	}

	/** Draws each item's marker at its point; items without point are left out. */
	@Override
	protected void drawOverlay(Canvas canvas, Projection projection) {
		for (Item item : this.populatedItems) {
			if (item.getPoint() == null) {
				continue;
			}
			canvas.save();
			canvas.translate(projection.toScreenX(item.getPoint().getLongitude()),
					projection.toScreenY(item.getPoint().getLatitude()));
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** The item's own marker, or the default one. */
	protected Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : this.defaultMarker;
	}
}
