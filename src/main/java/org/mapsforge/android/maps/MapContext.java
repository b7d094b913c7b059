/*
 * Contract for a context that supplies a map view id and registers and unregisters map views.
 */
package org.mapsforge.android.maps;

public interface MapContext {
	int getMapViewId();

	void registerMapView(MapView mapView);

	void unregisterMapView(MapView mapView);
}
