package com.zalvaren.cityguide.ui.map;

import android.content.Context;
import android.util.Log;

import com.zalvaren.cityguide.CityGuideApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

	private static final String TAG = MapViewGenerator.class.getName();

	/** Name of the map asset and of its copy in the files directory. */
	static final String MAP_FILE_NAME = "lakeview.map";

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
			previous.onMapRelease();
		}

		File mapFile;
		try {
			mapFile = prepareMapFile(ctx);
		} catch (IOException e) {
			throw new IllegalStateException("cannot copy the map file " + MAP_FILE_NAME, e);
		}
		MapView mapView = new MapView(ctx);
		FileOpenResult result = mapView.setMapFile(mapFile);
		if (!result.isSuccess()) {
			mapView.destroy();
			throw new IllegalStateException("cannot open the map file " + mapFile + ": " + result.getErrorMessage());
		}
		mapView.setTextScale(getStoredTextScale());

		currentMapView = mapView;
		currentRelease = release;
		return mapView;
	}

	/**
	 * Forgets the holder of the given map view if it is the current one, so that the next request
	 * does not call its release callback. The view itself is left as it is.
	 */
	public static void releaseMapView(MapView mapView) {
		if (mapView != null && mapView == currentMapView) {
			currentMapView = null;
			currentRelease = null;
		}
	}

	/**
	 * The copy of the map asset in the files directory, made on first use. The copy is written to
	 * a temporary file first, so an interrupted copy is never taken for the map.
	 */
	private static File prepareMapFile(Context ctx) throws IOException {
		File mapFile = new File(ctx.getFilesDir(), MAP_FILE_NAME);
		if (mapFile.isFile() && mapFile.length() > 0) {
			return mapFile;
		}
		File partFile = new File(ctx.getFilesDir(), MAP_FILE_NAME + ".part");
		InputStream in = ctx.getAssets().open(MAP_FILE_NAME);
		try {
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (!partFile.renameTo(mapFile)) {
			partFile.delete();
			throw new IOException("cannot rename " + partFile + " to " + mapFile);
		}
		Log.d(TAG, "Copied map asset to " + mapFile);
		return mapFile;
	}

	/** The map text scale from the settings; 1 while the application is not there. */
	private static float getStoredTextScale() {
		CityGuideApplication application = CityGuideApplication.getInstance();
		float scale = application != null ? application.getMapTextScale() : 1f;
		return scale > 0 ? scale : 1f;
	}
}
