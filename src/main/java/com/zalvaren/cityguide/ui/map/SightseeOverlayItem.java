/*
 * Represents a map overlay item in one of three kinds: a balloon for a sightseeing spot, a plain
 * way marker, or the moving own-position marker. The static factories pick the kind and set it
 * alongside the spot data. Equality treats all position markers as one item. Other items match on
 * their spot's coordinates, item id and title.
 */
package com.zalvaren.cityguide.ui.map;

import android.graphics.drawable.Drawable;

import com.zalvaren.cityguide.BalloonTapHandler;
import com.zalvaren.cityguide.SpotTapHandler;

import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.core.model.GeoPoint;

public class SightseeOverlayItem extends BallonOverlayItem {

	protected enum OverlayType {
		BalloonOverlay, SimpleOverly, MovingOverly
	}

	private OverlayType overlayType;
	private SightseeSpot spot;
	/**
	 * These public links to neighbouring items are not assigned anywhere in this class.
	 */
	public SightseeOverlayItem predecessor;
	public SightseeOverlayItem successor;

	private SightseeOverlayItem(SightseeSpot sightseeSpot, BalloonTapHandler balloonTapHandler,
			BalloonType balloonType, SpotTapHandler spotTapHandler) {
		super(sightseeSpot.location, sightseeSpot.title, sightseeSpot.address, balloonTapHandler, balloonType,
				spotTapHandler);
		spot = sightseeSpot;
		overlayType = OverlayType.BalloonOverlay;
	}

	/**
	 * Only newMyPositionSpot uses this constructor, so position markers carry a null spot and no
	 * location.
	 */
	private SightseeOverlayItem() {
		spot = null;
	}

	public static SightseeOverlayItem newBalloonSightseeSpot(SightseeSpot sightseeSpot,
			BalloonTapHandler balloonTapHandler, BalloonType balloonType, SpotTapHandler spotTapHandler) {
		SightseeOverlayItem model = new SightseeOverlayItem(sightseeSpot, balloonTapHandler, balloonType, spotTapHandler);
		model.overlayType = OverlayType.BalloonOverlay;
		return model;
	}

	/**
	 * creating a simple marker spot, for example a way marker
	 */
	public static SightseeOverlayItem newMarkerSpot(GeoPoint geoPoint, Drawable waymarker) {
		// A way marker gets a spot with null title and address, item id 0, WaySpot type, no
		// balloon and no tap handlers.
		SightseeOverlayItem model = new SightseeOverlayItem(new SightseeSpot(geoPoint, null, null, 0,
				SightseeSpot.SpotType.WaySpot), null, BalloonType.NoBallon, null);
		// boundCenter sets the drawable's bounds so its centre sits on the geo point.
		model.setMarker(ItemizedOverlay.boundCenter(waymarker));
		model.overlayType = OverlayType.SimpleOverly;
		return model;
	}

	public static SightseeOverlayItem newMyPositionSpot() {
		SightseeOverlayItem model = new SightseeOverlayItem();
		model.overlayType = OverlayType.MovingOverly;
		return model;
	}

	public SightseeSpot getSightseeSpot() {
		return spot;
	}

	// we use overlayType && location && itemId && title for match!
	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		if (o instanceof SightseeOverlayItem) {
			SightseeOverlayItem model = (SightseeOverlayItem) o;
			// Position markers equal only each other. This branch also keeps their null spot from
			// reaching the field comparison below.
			if ((overlayType == OverlayType.MovingOverly) || //
					(model.overlayType == OverlayType.MovingOverly)) { // one is position marker
				result = (overlayType == OverlayType.MovingOverly) && //
						(model.overlayType == OverlayType.MovingOverly); // both position marker
			} else { // compare location & itemid & title
				// Titles match when both are null or both are equal strings. For example, null
				// versus "Museum" gives false even with the same location and id.
				result = ((spot.location.latitudeE6 == model.spot.location.latitudeE6) && //
						(spot.location.longitudeE6 == model.spot.location.longitudeE6)) && //
						(spot.itemId == model.spot.itemId) && //
						(((spot.title != null) && (model.spot.title != null)) ? spot.title.equals(model.spot.title)
						: ((spot.title == null) && (model.spot.title == null)));
			}
		}
		return result;
	}
}
