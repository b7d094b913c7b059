package com.zalvaren.cityguide.ui.map;

import android.content.Context;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.data.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.map.reader.FileOpenResult;

/**
 * Hands out the one map view the app shows at a time. A new request first calls the release
 * callback of the current holder, which detaches and destroys its view, and then builds a fresh
 * view on the city's map file.
 * <p>
 * The map file ships as the asset {@value #MAP_FILE_NAME}; it is copied once into the app's files
 * directory, because the map reader needs a real file. Meant to be used from the UI thread.
 */
public final class MapViewGenerator {

	/**
	 * Called when the holder of the map view has to give it up for a new request.
	 */
	public interface MapViewRelease {
		void onMapRelease();
	}

	/** Name of the map asset and of its copy in the files directory. */
	static final String MAP_FILE_NAME = "lakeview.map";

	/**
	 * Static, so there is one holder for the whole process; only the UI thread touches these
	 * fields.
	 */
	private static MapView currentMapView;
	private static MapViewRelease currentRelease;

	private MapViewGenerator() {
	}

	/**
	 * Releases the current map view through its holder's callback, then creates a new map view
	 * on the city's map file with the stored map text scale.
	 *
	 * @param ctx the context for the map view; it must be a MapContext
	 * @param release called when a later request takes the map view away
	 * @throws IllegalStateException when the map file cannot be copied or opened
	 */
	public static MapView getNewInstance(Context ctx, MapViewRelease release) {
		MapViewRelease previous = currentRelease;
		// forgotten first, so that a releaseMapView from inside the callback finds nothing to do
		currentRelease = null;
		currentMapView = null;
		if (previous != null) {
			// The previous holder detaches and destroys its view in this callback, before the new
			// view is built.
			previous.onMapRelease();
		}

		File mapFile;
		try {
			mapFile = prepareMapFile(ctx);
		} catch (IOException e) {
			throw new IllegalStateException("cannot copy the map file " + MAP_FILE_NAME, e);
		}
		// ctx must be a MapContext, because the MapView takes its id and its registration from it.
		MapView mapView = new MapView(ctx);
		FileOpenResult result = mapView.setMapFile(mapFile);
		if (!result.isSuccess()) {
			// Destroyed before throwing, so a view that failed to open is not left behind.
			mapView.destroy();
			throw new IllegalStateException("cannot open the map file " + mapFile + ": " + result.getErrorMessage());
		}
		mapView.setTextScale(CityGuideApplication.getInstance().getMapTextScale());

		// Recorded only after success, so a failed request leaves no holder.
		currentMapView = mapView;
		currentRelease = release;
		return mapView;
	}

	/**
	 * Forgets the holder of the given map view if it is the current one, so that the next request
	 * does not call its release callback. The view itself is left as it is.
	 */
	public static void releaseMapView(MapView mapView) {
		// Only the current view clears the holder; a view from an earlier request changes nothing.
		if (mapView != null && mapView == currentMapView) {
			currentMapView = null;
			currentRelease = null;
		}
	}

	/**
	 * The copy of the map asset in the files directory, made on first use.
	 */
	private static File prepareMapFile(Context ctx) throws IOException {
		File mapFile = new File(ctx.getFilesDir(), MAP_FILE_NAME);
		// An existing file is reused as it is; only a missing file is copied.
		if (!mapFile.isFile()) {
			UpdateManager.copyInputStream(ctx.getAssets().open(MAP_FILE_NAME), new FileOutputStream(mapFile));
		}
		return mapFile;
	}
}
