package com.zalvaren.cityguide.ui.map;

import com.zalvaren.cityguide.BalloonTapHandler;
import com.zalvaren.cityguide.SpotTapHandler;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.model.GeoPoint;

/**
 * Map item that can show a balloon with its title and snippet. Taps on the balloon go to the
 * balloon handler, focus changes to the spot handler.
 */
public class BallonOverlayItem extends OverlayItem {

	/**
	 * The balloon's end sections: ItemBalloon and GuideBalloon have walking directions at the right;
	 * StartWayBallon a "next" arrow at the right, MiddleWayBallon "previous" and "next",
	 * EndWayBallon "previous" at the left. NoBallon shows only the marker.
	 */
	public enum BalloonType {
		ItemBalloon, GuideBalloon, StartWayBallon, MiddleWayBallon, EndWayBallon, NoBallon
	}

	private final BalloonTapHandler balloonTapHandler;
	private final SpotTapHandler spotTapHandler;
	private final BalloonType balloonType;

	/** An item without point, texts, handlers or balloon. */
	public BallonOverlayItem() {
		// The NoBallon type and the null balloon handler both keep hasBalloon false.
		this(null, null, null, null, BalloonType.NoBallon, null);
	}

	public BallonOverlayItem(GeoPoint point, String title, String snippet, BalloonTapHandler balloonTapHandler,
			BalloonType balloonType, SpotTapHandler spotTapHandler) {
		super(point, title, snippet);
		this.balloonTapHandler = balloonTapHandler;
		this.spotTapHandler = spotTapHandler;
		this.balloonType = balloonType;
	}

	public BalloonTapHandler getBalloonTapHandler() {
		return balloonTapHandler;
	}

	public SpotTapHandler getSpotTapHandler() {
		return spotTapHandler;
	}

	public BalloonType getBalloonType() {
		return balloonType;
	}

	/** A balloon is shown for a balloon type other than NoBallon with a handler for its taps. */
	public boolean hasBalloon() {
		// Both conditions are needed: a type alone would open a balloon whose taps reach no
		// handler.
		return balloonType != BalloonType.NoBallon && balloonTapHandler != null;
	}
}
