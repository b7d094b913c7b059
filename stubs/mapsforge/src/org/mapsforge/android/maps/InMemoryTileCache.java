/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

/**
 * The stand-in draws its ground directly and caches no tiles, so there is nothing to drop.
 */
public final class InMemoryTileCache {
	/** Drops the cached tiles: none. */
	public void destroy() {
	}
}
