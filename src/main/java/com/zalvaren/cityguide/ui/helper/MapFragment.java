package com.zalvaren.cityguide.ui.helper;

import android.content.Context;
import android.content.ContextWrapper;

import com.zalvaren.cityguide.ui.TourChildFragment;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.MapContext;
import org.mapsforge.android.maps.MapView;

/**
 * A child fragment that shows a map. A MapView takes its MapContext from the context it is
 * created with, so the fragment hands out the activity wrapped as its own MapContext.
 */
public abstract class MapFragment extends TourChildFragment implements MapContext {

    /**
     * Static, so ids stay distinct across all map fragments in the process; every call takes the
     * next number.
     */
    private static int lastMapViewId = 0;

    private final List<MapView> mapViews = new ArrayList<MapView>();
    private Context mapContext;

    /**
     * The activity as a context that answers the MapView's calls to its MapContext.
     */
    public Context getMapContext() {
        if (mapContext == null) {
            // Built on the first call and then reused, so every MapView of this fragment reports
            // to the same wrapper.
            mapContext = new MapContextWrapper(getActivity());
        }
        return mapContext;
    }

    @Override
    public int getMapViewId() {
        return ++lastMapViewId;
    }

    @Override
    public void registerMapView(MapView mapView) {
        // Registering the same view twice keeps a single entry.
        if (!mapViews.contains(mapView)) {
            mapViews.add(mapView);
        }
    }

    @Override
    public void unregisterMapView(MapView mapView) {
        mapViews.remove(mapView);
    }

    private class MapContextWrapper extends ContextWrapper implements MapContext {

        MapContextWrapper(Context base) {
            super(base);
        }

        @Override
        public int getMapViewId() {
            // Each call is forwarded to the fragment, so the wrapper keeps no state of its own.
            return MapFragment.this.getMapViewId();
        }

        @Override
        public void registerMapView(MapView mapView) {
            MapFragment.this.registerMapView(mapView);
        }

        @Override
        public void unregisterMapView(MapView mapView) {
            MapFragment.this.unregisterMapView(mapView);
        }
    }
}
