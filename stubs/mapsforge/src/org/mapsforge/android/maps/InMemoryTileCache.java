/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently drawn ground tiles of a map view, least recently used first out. The
 * capacity grows with the number of tiles the view shows at once, so one frame never evicts a
 * tile it still needs.
 */
public final class InMemoryTileCache {
	private static final int MIN_CAPACITY = 16;

	private final LinkedHashMap<Long, Bitmap> tiles = new LinkedHashMap<Long, Bitmap>(32, 0.75f, true);
	private int capacity = MIN_CAPACITY;

	InMemoryTileCache() {
		// created by the map view only
	}

	/**
	 * Drops and recycles every cached tile, so all tiles are drawn again on the next frame.
	 */
	public synchronized void destroy() {
		for (Bitmap bitmap : this.tiles.values()) {
			bitmap.recycle();
		}
		this.tiles.clear();
	}

	synchronized Bitmap get(byte zoomLevel, long tileX, long tileY) {
		return this.tiles.get(key(zoomLevel, tileX, tileY));
	}

	synchronized void put(byte zoomLevel, long tileX, long tileY, Bitmap bitmap) {
		Bitmap previous = this.tiles.put(key(zoomLevel, tileX, tileY), bitmap);
		if (previous != null && previous != bitmap) {
			previous.recycle();
		}
		Iterator<Map.Entry<Long, Bitmap>> eldest = this.tiles.entrySet().iterator();
		while (this.tiles.size() > this.capacity && eldest.hasNext()) {
			eldest.next().getValue().recycle();
			eldest.remove();
		}
	}

	/**
	 * Makes room for at least twice the tiles visible in one frame.
	 */
	synchronized void ensureCapacity(int visibleTiles) {
		this.capacity = Math.max(MIN_CAPACITY, 2 * visibleTiles);
	}

	/** Zoom level in the top byte, then 28 bits each for tile x and y (enough up to zoom 28). */
	private static Long key(byte zoomLevel, long tileX, long tileY) {
		return ((long) zoomLevel << 56) | ((tileX & 0xFFFFFFFL) << 28) | (tileY & 0xFFFFFFFL);
	}
}
