/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.reader.FileOpenResult;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.MapFileInfo;

/**
 * A map view that draws a plain ground (one flat colour with the edge of the map file's area),
 * then the overlays in list order, then the scale bar. Dragging pans the map; a tap is turned
 * into a {@link GeoPoint} and offered to the overlays from the top one down.
 * <p>
 * The context must be a {@link MapContext}; the view registers there and unregisters in
 * {@link #destroy()}.
 */
public class MapView extends View {

	/** Told once about the next change of the view's size. */
	public interface OnMapViewChangedListener {
		void onMapViewSizeChanged();
	}

	private static final int COLOR_GROUND = 0xFFF2EFE9;
	private static final int COLOR_MAP_EDGE = 0xFFB0ACA4;

	private final MapContext mapContext;
	private final MapViewPosition mapViewPosition = new MapViewPosition();
	private final MapController mapController = new MapController(this);
	private final MapScaleBar mapScaleBar;
	private final MapZoomControls mapZoomControls = new MapZoomControls();
	private final InMemoryTileCache inMemoryTileCache = new InMemoryTileCache();
	private final MapDatabase mapDatabase = new MapDatabase();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final List<OnMapViewChangedListener> sizeChangedListeners = new ArrayList<OnMapViewChangedListener>();
	private final Paint mapEdgePaint = new Paint();
	private final int touchSlop;

	private float textScale = 1;
	private boolean checkMapBoarders;
	private boolean builtInZoomControls;

	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;

	/** Registers the view with its context, which must be a {@link MapContext}. */
	public MapView(Context context) {
		super(context);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		this.mapScaleBar = new MapScaleBar(metrics.density,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics));
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.mapEdgePaint.setStyle(Paint.Style.STROKE);
		this.mapEdgePaint.setColor(COLOR_MAP_EDGE);
		this.mapEdgePaint.setStrokeWidth(2);
		this.mapContext = (MapContext) context;
		this.mapContext.registerMapView(this);
	}

	/** Unregisters the view from its {@link MapContext}. */
	public void destroy() {
		this.mapContext.unregisterMapView(this);
	}

	public MapController getController() {
		return this.mapController;
	}

	public InMemoryTileCache getInMemoryTileCache() {
		return this.inMemoryTileCache;
	}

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

	/** The overlays, drawn in list order (the last one on top). */
	public List<Overlay> getOverlays() {
		return this.overlays;
	}

	/** How the view shows the world right now. */
	public Projection getProjection() {
		byte zoomLevel = this.mapViewPosition.getZoomLevel();
		GeoPoint center = this.mapViewPosition.getMapCenter();
		return new Projection(zoomLevel, MercatorProjection.longitudeToPixelX(center.getLongitude(), zoomLevel),
				MercatorProjection.latitudeToPixelY(center.getLatitude(), zoomLevel), getWidth(), getHeight());
	}

	/** The factor for the size of all text the map draws. */
	public float getTextScale() {
		return this.textScale;
	}

	/** The listener is called at the next change of the view's size, then dropped. */
	public void registerSingleMapViewSizeChangedListener(OnMapViewChangedListener listener) {
		this.sizeChangedListeners.add(listener);
	}

	/** Only kept: the stand-in draws no zoom buttons. */
	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	/** Moves the map centre to the point. */
	public void setCenter(GeoPoint geoPoint) {
		moveCenter(geoPoint.getLatitude(), geoPoint.getLongitude());
	}

	/** While on, the map centre is kept inside the map file's bounding box. */
	public void setCheckMapBoarders(boolean checkMapBoarders) {
		this.checkMapBoarders = checkMapBoarders;
		if (checkMapBoarders) {
			setCenter(this.mapViewPosition.getMapCenter());
		}
	}

	/** Reads the map file's header and shows its bounding box's centre at its start zoom level. */
	public FileOpenResult setMapFile(File mapFile) {
		FileOpenResult result = this.mapDatabase.openFile(mapFile);
		if (result.isSuccess()) {
			MapFileInfo mapFileInfo = this.mapDatabase.getMapFileInfo();
			setCenter(mapFileInfo.boundingBox.getCenterPoint());
			if (mapFileInfo.startZoomLevel != null) {
				this.mapViewPosition.setZoomLevel(mapFileInfo.startZoomLevel);
			}
		}
		return result;
	}

	/** Sets the factor for the size of all text the map draws and redraws the overlays. */
	public void setTextScale(float textScale) {
		this.textScale = textScale;
		for (Overlay overlay : this.overlays) {
			overlay.requestRedraw();
		}
		postInvalidate();
	}

	/**
	 * Changes the zoom level by the given number of levels, clamped to the zoom range of
	 * {@link #getMapZoomControls()}; zoomStart is not used.
	 */
	public void zoom(byte zoomLevelDiff, float zoomStart) {
		int target = Math.min(this.mapZoomControls.getZoomLevelMax(),
				this.mapViewPosition.getZoomLevel() + zoomLevelDiff);
		this.mapViewPosition.setZoomLevel((byte) Math.max(this.mapZoomControls.getZoomLevelMin(), target));
		postInvalidate();
	}

	private void moveCenter(double latitude, double longitude) {
		if (this.checkMapBoarders) {
			BoundingBox box = this.mapDatabase.getMapFileInfo().boundingBox;
			latitude = Math.max(box.getMinLatitude(), Math.min(box.getMaxLatitude(), latitude));
			longitude = Math.max(box.getMinLongitude(), Math.min(box.getMaxLongitude(), longitude));
		}
		this.mapViewPosition.setCenter(new GeoPoint(latitude, longitude));
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		List<OnMapViewChangedListener> listeners = new ArrayList<OnMapViewChangedListener>(this.sizeChangedListeners);
		this.sizeChangedListeners.clear();
		for (OnMapViewChangedListener listener : listeners) {
			listener.onMapViewSizeChanged();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Projection projection = getProjection();
		canvas.drawColor(COLOR_GROUND);
		MapFileInfo mapFileInfo = this.mapDatabase.getMapFileInfo();
		if (mapFileInfo != null) {
			BoundingBox box = mapFileInfo.boundingBox;
			canvas.drawRect(projection.toScreenX(box.getMinLongitude()), projection.toScreenY(box.getMaxLatitude()),
					projection.toScreenX(box.getMaxLongitude()), projection.toScreenY(box.getMinLatitude()),
					this.mapEdgePaint);
		}
		for (int i = 0; i < this.overlays.size(); i++) {
			this.overlays.get(i).draw(canvas, projection, i, this);
		}
		this.mapScaleBar.draw(canvas, projection, this.mapViewPosition.getMapCenter().getLatitude(), this.textScale);
	}

	/** Dragging pans the map; a touch that ends without dragging is a tap. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Only one-finger drags and taps are handled; mapsforge also zooms on a double tap and on
		// pinching.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.downX = x;
			this.downY = y;
			this.lastX = x;
			this.lastY = y;
			this.dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!this.dragging && Math.hypot(x - this.downX, y - this.downY) > this.touchSlop) {
				this.dragging = true;
			}
			if (this.dragging) {
				GeoPoint center = getProjection().fromPixels(getWidth() / 2f + this.lastX - x,
						getHeight() / 2f + this.lastY - y);
				moveCenter(center.getLatitude(), center.getLongitude());
				this.lastX = x;
				this.lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!this.dragging) {
				onTap(getProjection().fromPixels(x, y));
			}
			break;
		default:
			break;
		}
		return true;
	}

	/** Offers the tap to the overlays from the top one down until one of them uses it. */
	private void onTap(GeoPoint geoPoint) {
		for (int i = this.overlays.size() - 1; i >= 0; i--) {
			if (this.overlays.get(i).onTap(geoPoint, this)) {
				return;
			}
		}
	}
}
