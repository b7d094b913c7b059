/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.model.GeoPoint;

/**
 * A point on the map with a title, a snippet and an optional marker of its own (null: the
 * overlay's default marker). An item without point is not drawn and cannot be tapped.
 */
public class OverlayItem {
	private GeoPoint point;
	private String title;
	private String snippet;
	private Drawable marker;

	public OverlayItem() {
	}

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return this.point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

	public String getTitle() {
		return this.title;
	}

	public String getSnippet() {
		return this.snippet;
	}

	public Drawable getMarker() {
		return this.marker;
	}

	/** The marker's bounds are relative to the item's point. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
