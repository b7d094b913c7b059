/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.reader.FileOpenResult;
import org.mapsforge.map.reader.MapDatabase;

/**
 * A map view that draws a plain ground instead of rendered map data: the area of the open map
 * file in one flat colour with a light tile grid, the rest of the world a shade darker. Above it
 * come the overlays in list order, then the scale bar and, when switched on, the zoom buttons.
 * <p>
 * Dragging pans the map, a pinch zooms by whole levels when it ends, and a tap is turned into a
 * {@link GeoPoint} and offered to the overlays from the top one down.
 * <p>
 * The view must be created with a context that is a {@link MapContext}; it takes its id from it,
 * registers itself there on creation and unregisters in {@link #destroy()}.
 */
public class MapView extends View {

	/**
	 * Told once about the next change of the view's size.
	 */
	public interface OnMapViewChangedListener {
		void onMapViewSizeChanged();
	}

	private static final int COLOR_GROUND = 0xFFF2EFE9;
	private static final int COLOR_OUTSIDE_MAP = 0xFFD8D5CF;
	private static final int COLOR_GRID = 0xFFE3DFD7;
	private static final int COLOR_MAP_EDGE = 0xFFB0ACA4;

	private final MapContext mapContext;
	private final int mapViewId;
	private final MapViewPosition mapViewPosition;
	private final MapController mapController = new MapController(this);
	private final MapScaleBar mapScaleBar;
	private final MapZoomControls mapZoomControls;
	private final InMemoryTileCache inMemoryTileCache = new InMemoryTileCache();
	private final MapDatabase mapDatabase = new MapDatabase();
	private final OverlayList overlays = new OverlayList();
	private final List<OnMapViewChangedListener> sizeChangedListeners = new ArrayList<OnMapViewChangedListener>();
	private final Paint groundPaint = new Paint();
	private final Paint gridPaint = new Paint();
	private final Paint mapEdgePaint = new Paint();
	private final ScaleGestureDetector scaleGestureDetector;
	private final int touchSlop;

	private float textScale = 1;
	private boolean checkMapBoarders;
	private boolean destroyed;

	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;
	private boolean gestureCancelled;
	private float pinchScale;

	/**
	 * @throws IllegalArgumentException if the context is not a {@link MapContext}
	 */
	public MapView(Context context) {
		super(context);
		if (!(context instanceof MapContext)) {
			throw new IllegalArgumentException("context is not an instance of MapContext");
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics);
		this.mapScaleBar = new MapScaleBar(metrics.density, scaledDensity);
		this.mapZoomControls = new MapZoomControls(metrics.density);
		this.mapViewPosition = new MapViewPosition(this.mapZoomControls.getZoomLevelMin());
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.scaleGestureDetector = new ScaleGestureDetector(context, new PinchListener());
		this.scaleGestureDetector.setQuickScaleEnabled(false);

		this.groundPaint.setColor(COLOR_GROUND);
		this.gridPaint.setColor(COLOR_GRID);
		this.mapEdgePaint.setStyle(Paint.Style.STROKE);
		this.mapEdgePaint.setColor(COLOR_MAP_EDGE);
		this.mapEdgePaint.setStrokeWidth(2);

		this.mapContext = (MapContext) context;
		this.mapViewId = this.mapContext.getMapViewId();
		this.mapContext.registerMapView(this);
	}

	/**
	 * Unregisters the view from its {@link MapContext}, removes all overlays, drops the cached
	 * tiles and closes the map file. Calling it again does nothing.
	 */
	public void destroy() {
		if (this.destroyed) {
			return;
		}
		this.destroyed = true;
		this.mapContext.unregisterMapView(this);
		this.overlays.clear();
		synchronized (this.sizeChangedListeners) {
			this.sizeChangedListeners.clear();
		}
		this.inMemoryTileCache.destroy();
		this.mapDatabase.closeFile();
	}

	public MapController getController() {
		return this.mapController;
	}

	public InMemoryTileCache getInMemoryTileCache() {
		return this.inMemoryTileCache;
	}

	/** The map file reader; see {@link #setMapFile(File)}. */
	public MapDatabase getMapDatabase() {
		return this.mapDatabase;
	}

	public MapViewPosition getMapPosition() {
		return this.mapViewPosition;
	}

	public MapScaleBar getMapScaleBar() {
		return this.mapScaleBar;
	}

	public MapZoomControls getMapZoomControls() {
		return this.mapZoomControls;
	}

	/**
	 * The overlays, drawn in list order (the last one on top). Changing the list redraws the view;
	 * null overlays are refused.
	 */
	public List<Overlay> getOverlays() {
		return this.overlays;
	}

	/**
	 * How the view shows the world right now, for turning positions into screen pixels.
	 */
	public Projection getProjection() {
		byte zoomLevel = this.mapViewPosition.getZoomLevel();
		return new Projection(zoomLevel,
				MercatorProjection.longitudeToPixelX(this.mapViewPosition.getLongitude(), zoomLevel),
				MercatorProjection.latitudeToPixelY(this.mapViewPosition.getLatitude(), zoomLevel), getWidth(),
				getHeight());
	}

	/** The factor for the size of all text the map draws. */
	public float getTextScale() {
		return this.textScale;
	}

	/**
	 * The listener is called once, at the next change of the view's size to a non-empty one, and
	 * then dropped.
	 */
	public void registerSingleMapViewSizeChangedListener(OnMapViewChangedListener listener) {
		if (listener == null || this.destroyed) {
			return;
		}
		synchronized (this.sizeChangedListeners) {
			this.sizeChangedListeners.add(listener);
		}
	}

	/** Shows or hides the "+" and "-" buttons in the bottom right corner. */
	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.mapZoomControls.setShowMapZoomControls(builtInZoomControls);
		postInvalidate();
	}

	/**
	 * Moves the map centre to the given point (null is ignored). With border checking on, the
	 * centre is kept inside the map file's bounding box.
	 */
	public void setCenter(GeoPoint geoPoint) {
		if (geoPoint != null) {
			moveCenter(geoPoint.getLatitude(), geoPoint.getLongitude());
		}
	}

	/**
	 * While on, the map centre cannot leave the bounding box of the open map file; switching it
	 * on moves a centre outside the box to the nearest point inside.
	 */
	public void setCheckMapBoarders(boolean checkMapBoarders) {
		this.checkMapBoarders = checkMapBoarders;
		if (checkMapBoarders) {
			moveCenter(this.mapViewPosition.getLatitude(), this.mapViewPosition.getLongitude());
		}
	}

	/**
	 * Opens the given map file, drops the cached tiles and centres the map on the file's bounding
	 * box.
	 */
	public FileOpenResult setMapFile(File mapFile) {
		FileOpenResult result = this.mapDatabase.openFile(mapFile);
		this.inMemoryTileCache.destroy();
		if (result.isSuccess()) {
			setCenter(this.mapDatabase.getMapFileInfo().boundingBox.getCenterPoint());
		}
		postInvalidate();
		return result;
	}

	/**
	 * @param textScale factor for the size of all text the map draws, greater than 0
	 */
	public void setTextScale(float textScale) {
		if (!(textScale > 0)) {
			throw new IllegalArgumentException("text scale must be greater than 0: " + textScale);
		}
		this.textScale = textScale;
		for (Overlay overlay : this.overlays.snapshot()) {
			overlay.requestRedraw();
		}
		postInvalidate();
	}

	/**
	 * Changes the zoom level by the given number of levels, clamped to the zoom range of
	 * {@link #getMapZoomControls()}. The change is applied at once; the start scale of an
	 * animation is not used.
	 *
	 * @return whether the zoom level changed
	 */
	public boolean zoom(byte zoomLevelDiff, float zoomStart) {
		byte current = this.mapViewPosition.getZoomLevel();
		int target = Math.max(this.mapZoomControls.getZoomLevelMin(),
				Math.min(this.mapZoomControls.getZoomLevelMax(), current + zoomLevelDiff));
		if (target == current) {
			return false;
		}
		this.mapViewPosition.setZoomLevel((byte) target);
		postInvalidate();
		return true;
	}

	private void moveCenter(double latitude, double longitude) {
		double lat = clamp(latitude, -MercatorProjection.LATITUDE_MAX, MercatorProjection.LATITUDE_MAX);
		double lon = clamp(longitude, -180, 180);
		if (this.checkMapBoarders && this.mapDatabase.hasOpenFile()) {
			BoundingBox box = this.mapDatabase.getMapFileInfo().boundingBox;
			lat = clamp(lat, box.getMinLatitude(), box.getMaxLatitude());
			lon = clamp(lon, box.getMinLongitude(), box.getMaxLongitude());
		}
		this.mapViewPosition.setCenter(lat, lon);
		postInvalidate();
	}

	private void moveCenterByPixels(float dx, float dy) {
		byte zoomLevel = this.mapViewPosition.getZoomLevel();
		double pixelX = MercatorProjection.longitudeToPixelX(this.mapViewPosition.getLongitude(), zoomLevel) + dx;
		double pixelY = MercatorProjection.latitudeToPixelY(this.mapViewPosition.getLatitude(), zoomLevel) + dy;
		moveCenter(MercatorProjection.pixelYToLatitude(pixelY, zoomLevel),
				MercatorProjection.pixelXToLongitude(pixelX, zoomLevel));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (width <= 0 || height <= 0) {
			return;
		}
		List<OnMapViewChangedListener> listeners;
		synchronized (this.sizeChangedListeners) {
			listeners = new ArrayList<OnMapViewChangedListener>(this.sizeChangedListeners);
			this.sizeChangedListeners.clear();
		}
		for (OnMapViewChangedListener listener : listeners) {
			listener.onMapViewSizeChanged();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Projection projection = getProjection();
		if (projection.getWidth() == 0 || projection.getHeight() == 0) {
			return;
		}
		drawGround(canvas, projection);
		List<Overlay> currentOverlays = this.overlays.snapshot();
		for (int i = 0; i < currentOverlays.size(); i++) {
			currentOverlays.get(i).draw(canvas, projection, i, this);
		}
		this.mapScaleBar.draw(canvas, projection, this.mapViewPosition.getLatitude(), this.textScale);
		this.mapZoomControls.draw(canvas, projection.getWidth(), projection.getHeight());
	}

	/**
	 * Draws the visible ground tiles, taking them from the tile cache or drawing them anew.
	 */
	private void drawGround(Canvas canvas, Projection projection) {
		canvas.drawColor(COLOR_OUTSIDE_MAP);
		byte zoomLevel = projection.getZoomLevel();
		int tileSize = MercatorProjection.TILE_SIZE;
		long tilesPerSide = (long) (MercatorProjection.getMapSize(zoomLevel) / tileSize);
		double left = projection.getLeftPixelX();
		double top = projection.getTopPixelY();
		long firstX = Math.max(0, (long) Math.floor(left / tileSize));
		long lastX = Math.min(tilesPerSide - 1, (long) Math.floor((left + projection.getWidth() - 1) / tileSize));
		long firstY = Math.max(0, (long) Math.floor(top / tileSize));
		long lastY = Math.min(tilesPerSide - 1, (long) Math.floor((top + projection.getHeight() - 1) / tileSize));
		if (lastX < firstX || lastY < firstY) {
			return;
		}
		this.inMemoryTileCache.ensureCapacity((int) ((lastX - firstX + 1) * (lastY - firstY + 1)));
		BoundingBox box = this.mapDatabase.hasOpenFile() ? this.mapDatabase.getMapFileInfo().boundingBox : null;
		for (long tileY = firstY; tileY <= lastY; tileY++) {
			for (long tileX = firstX; tileX <= lastX; tileX++) {
				Bitmap tile = this.inMemoryTileCache.get(zoomLevel, tileX, tileY);
				if (tile == null || tile.isRecycled()) {
					tile = drawTile(zoomLevel, tileX, tileY, box);
					this.inMemoryTileCache.put(zoomLevel, tileX, tileY, tile);
				}
				canvas.drawBitmap(tile, (float) (tileX * tileSize - left), (float) (tileY * tileSize - top), null);
			}
		}
	}

	/**
	 * One ground tile: ground colour inside the map file's box (everywhere when no file is
	 * open), the darker colour outside with a line along the box edge, and grid lines along the
	 * tile's top and left edges.
	 */
	private Bitmap drawTile(byte zoomLevel, long tileX, long tileY, BoundingBox box) {
		int tileSize = MercatorProjection.TILE_SIZE;
		Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(tile);
		if (box == null) {
			canvas.drawColor(COLOR_GROUND);
		} else {
			canvas.drawColor(COLOR_OUTSIDE_MAP);
			double tileLeft = (double) tileX * tileSize;
			double tileTop = (double) tileY * tileSize;
			float left = tileCoordinate(MercatorProjection.longitudeToPixelX(box.getMinLongitude(), zoomLevel) - tileLeft);
			float right = tileCoordinate(MercatorProjection.longitudeToPixelX(box.getMaxLongitude(), zoomLevel) - tileLeft);
			float top = tileCoordinate(MercatorProjection.latitudeToPixelY(box.getMaxLatitude(), zoomLevel) - tileTop);
			float bottom = tileCoordinate(MercatorProjection.latitudeToPixelY(box.getMinLatitude(), zoomLevel) - tileTop);
			canvas.drawRect(left, top, right, bottom, this.groundPaint);
			canvas.drawRect(left, top, right, bottom, this.mapEdgePaint);
		}
		canvas.drawLine(0, 0, tileSize, 0, this.gridPaint);
		canvas.drawLine(0, 0, 0, tileSize, this.gridPaint);
		return tile;
	}

	/** Keeps far-away coordinates just outside the tile so float precision does not matter. */
	private static float tileCoordinate(double value) {
		return (float) clamp(value, -4, MercatorProjection.TILE_SIZE + 4);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.scaleGestureDetector.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.downX = x;
			this.downY = y;
			this.lastX = x;
			this.lastY = y;
			this.dragging = false;
			this.gestureCancelled = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// a second finger makes the gesture a pinch: no panning and no tap until all are up
			this.gestureCancelled = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.gestureCancelled) {
				break;
			}
			if (!this.dragging && Math.hypot(x - this.downX, y - this.downY) > this.touchSlop) {
				this.dragging = true;
			}
			if (this.dragging) {
				moveCenterByPixels(this.lastX - x, this.lastY - y);
				this.lastX = x;
				this.lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!this.dragging && !this.gestureCancelled) {
				performClick();
				onTap(x, y);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			this.gestureCancelled = true;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * A tap on a zoom button zooms; any other tap goes to the overlays from the top one down until
	 * one of them uses it.
	 */
	private void onTap(float x, float y) {
		int zoomStep = this.mapZoomControls.zoomStepAt(x, y, getWidth(), getHeight());
		if (zoomStep != 0) {
			zoom((byte) zoomStep, 1);
			return;
		}
		GeoPoint geoPoint = getProjection().fromPixels(x, y);
		List<Overlay> currentOverlays = this.overlays.snapshot();
		for (int i = currentOverlays.size() - 1; i >= 0; i--) {
			if (currentOverlays.get(i).onTap(geoPoint, this)) {
				return;
			}
		}
	}

	@Override
	public String toString() {
		return "MapView[id=" + this.mapViewId + ", " + this.mapViewPosition.getMapPosition() + "]";
	}

	/**
	 * Collects the scale of a pinch and zooms by the nearest whole number of levels at its end.
	 */
	private final class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			MapView.this.pinchScale = 1;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			MapView.this.pinchScale *= detector.getScaleFactor();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			long levels = Math.round(Math.log(MapView.this.pinchScale) / Math.log(2));
			if (levels != 0) {
				zoom((byte) Math.max(-20, Math.min(20, levels)), 1);
			}
		}
	}

	/**
	 * The overlay list: thread-safe, refuses null and redraws the view on every change.
	 */
	private final class OverlayList extends AbstractList<Overlay> {
		private final List<Overlay> list = new ArrayList<Overlay>();

		@Override
		public synchronized Overlay get(int index) {
			return this.list.get(index);
		}

		@Override
		public synchronized int size() {
			return this.list.size();
		}

		@Override
		public synchronized void add(int index, Overlay overlay) {
			if (overlay == null) {
				throw new NullPointerException("overlay must not be null");
			}
			this.list.add(index, overlay);
			this.modCount++;
			postInvalidate();
		}

		@Override
		public synchronized Overlay set(int index, Overlay overlay) {
			if (overlay == null) {
				throw new NullPointerException("overlay must not be null");
			}
			Overlay previous = this.list.set(index, overlay);
			postInvalidate();
			return previous;
		}

		@Override
		public synchronized Overlay remove(int index) {
			Overlay removed = this.list.remove(index);
			this.modCount++;
			postInvalidate();
			return removed;
		}

		synchronized List<Overlay> snapshot() {
			return new ArrayList<Overlay>(this.list);
		}
	}
}
