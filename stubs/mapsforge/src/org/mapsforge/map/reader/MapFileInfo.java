/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.map.reader;

import org.mapsforge.core.model.BoundingBox;

/**
 * What the stand-in keeps from a map file header.
 */
public final class MapFileInfo {
	/** The area the map file covers. */
	public final BoundingBox boundingBox;
	/** The zoom level a map view starts at on this map, or null when the file gives none. */
	public final Byte startZoomLevel;

	MapFileInfo(BoundingBox boundingBox, Byte startZoomLevel) {
		this.boundingBox = boundingBox;
		this.startZoomLevel = startZoomLevel;
	}
}
