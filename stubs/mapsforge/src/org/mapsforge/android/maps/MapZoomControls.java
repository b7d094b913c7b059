/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

/**
 * The zoom range of a map view.
 */
public final class MapZoomControls {
	private static final byte ZOOM_LEVEL_MIN = 0;
	private static final byte ZOOM_LEVEL_MAX = 20;

	public byte getZoomLevelMin() {
		return ZOOM_LEVEL_MIN;
	}

	public byte getZoomLevelMax() {
		return ZOOM_LEVEL_MAX;
	}
}
