/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The zoom range of a map view and its optional built-in "+" and "-" buttons, drawn as two
 * squares in the bottom right corner.
 */
public final class MapZoomControls {
	private static final byte ZOOM_LEVEL_MIN = 0;
	private static final byte ZOOM_LEVEL_MAX = 20;
	private static final float BUTTON_SIZE_DP = 40;
	private static final float MARGIN_DP = 8;

	private final float density;
	private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showMapZoomControls;

	MapZoomControls(float density) {
		this.density = density;
		this.buttonPaint.setColor(Color.argb(220, 255, 255, 255));
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setColor(Color.GRAY);
		this.borderPaint.setStrokeWidth(density);
		this.signPaint.setStyle(Paint.Style.STROKE);
		this.signPaint.setColor(Color.DKGRAY);
		this.signPaint.setStrokeWidth(3 * density);
	}

	public byte getZoomLevelMin() {
		return ZOOM_LEVEL_MIN;
	}

	public byte getZoomLevelMax() {
		return ZOOM_LEVEL_MAX;
	}

	void setShowMapZoomControls(boolean showMapZoomControls) {
		this.showMapZoomControls = showMapZoomControls;
	}

	/**
	 * +1 for a point on the "+" button, -1 on the "-" button, 0 elsewhere or when hidden.
	 */
	int zoomStepAt(float x, float y, int viewWidth, int viewHeight) {
		if (!this.showMapZoomControls) {
			return 0;
		}
		if (zoomInButton(viewWidth, viewHeight).contains(x, y)) {
			return 1;
		}
		if (zoomOutButton(viewWidth, viewHeight).contains(x, y)) {
			return -1;
		}
		return 0;
	}

	void draw(Canvas canvas, int viewWidth, int viewHeight) {
		if (!this.showMapZoomControls) {
			return;
		}
		RectF zoomIn = zoomInButton(viewWidth, viewHeight);
		RectF zoomOut = zoomOutButton(viewWidth, viewHeight);
		float arm = zoomIn.width() / 4;
		for (RectF button : new RectF[] { zoomIn, zoomOut }) {
			canvas.drawRect(button, this.buttonPaint);
			canvas.drawRect(button, this.borderPaint);
			canvas.drawLine(button.centerX() - arm, button.centerY(), button.centerX() + arm, button.centerY(),
					this.signPaint);
		}
		canvas.drawLine(zoomIn.centerX(), zoomIn.centerY() - arm, zoomIn.centerX(), zoomIn.centerY() + arm,
				this.signPaint);
	}

	private RectF zoomOutButton(int viewWidth, int viewHeight) {
		float size = BUTTON_SIZE_DP * this.density;
		float margin = MARGIN_DP * this.density;
		return new RectF(viewWidth - margin - size, viewHeight - margin - size, viewWidth - margin, viewHeight - margin);
	}

	private RectF zoomInButton(int viewWidth, int viewHeight) {
		RectF zoomOut = zoomOutButton(viewWidth, viewHeight);
		zoomOut.offset(-zoomOut.width(), 0);
		return zoomOut;
	}
}
