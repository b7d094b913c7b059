/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.mapsforge.core.util.MercatorProjection;

/**
 * A scale bar in the bottom left corner of a map view, in metric (m, km) or imperial (ft, mi)
 * units: the longest round distance (1, 2 or 5 times a power of ten) that fits in the bar's
 * maximum width at the latitude of the map centre.
 */
public final class MapScaleBar {
	private static final float MAX_WIDTH_DP = 120;
	private static final float MARGIN_DP = 8;
	private static final float TICK_HEIGHT_DP = 8;
	private static final float TEXT_SIZE_SP = 12;
	private static final double METERS_PER_FOOT = 0.3048;
	private static final double FEET_PER_MILE = 5280;

	private final float density;
	private final float scaledDensity;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showMapScaleBar;
	private boolean imperialUnits;

	MapScaleBar(float density, float scaledDensity) {
		this.density = density;
		this.scaledDensity = scaledDensity;
		this.barPaint.setStyle(Paint.Style.STROKE);
		this.barPaint.setStrokeWidth(2 * density);
		this.barPaint.setColor(Color.BLACK);
		this.textPaint.setColor(Color.BLACK);
	}

	public void setShowMapScaleBar(boolean showMapScaleBar) {
		this.showMapScaleBar = showMapScaleBar;
	}

	/** True for feet and miles, false for metres and kilometres. */
	public void setImperialUnits(boolean imperialUnits) {
		this.imperialUnits = imperialUnits;
	}

	void draw(Canvas canvas, Projection projection, double centerLatitude, float textScale) {
		if (!this.showMapScaleBar) {
			return;
		}
		double metersPerPixel = MercatorProjection.calculateGroundResolution(centerLatitude, projection.getZoomLevel());
		double maxMeters = metersPerPixel * Math.min(MAX_WIDTH_DP * this.density, projection.getWidth() / 2f);
		String unit;
		double metersPerUnit;
		if (this.imperialUnits) {
			boolean miles = maxMeters >= FEET_PER_MILE * METERS_PER_FOOT;
			unit = miles ? " mi" : " ft";
			metersPerUnit = miles ? FEET_PER_MILE * METERS_PER_FOOT : METERS_PER_FOOT;
		} else {
			boolean kilometers = maxMeters >= 1000;
			unit = kilometers ? " km" : " m";
			metersPerUnit = kilometers ? 1000 : 1;
		}
		double length = roundDown(maxMeters / metersPerUnit);
		String label = (length >= 1 ? Long.toString(Math.round(length)) : Double.toString(length)) + unit;

		float left = MARGIN_DP * this.density;
		float right = left + (float) (length * metersPerUnit / metersPerPixel);
		float bottom = projection.getHeight() - MARGIN_DP * this.density;
		float top = bottom - TICK_HEIGHT_DP * this.density;
		float[] lines = { left, bottom, right, bottom, left, bottom, left, top, right, bottom, right, top };
		canvas.drawLines(lines, this.barPaint);
		this.textPaint.setTextSize(TEXT_SIZE_SP * this.scaledDensity * textScale);
		canvas.drawText(label, left + 3 * this.density, bottom - 3 * this.density - this.textPaint.descent(),
				this.textPaint);
	}

	/** The largest value of the form 1, 2 or 5 times a power of ten not above the given one. */
	private static double roundDown(double value) {
		double power = Math.pow(10, Math.floor(Math.log10(value)));
		double leading = value / power;
		return (leading >= 5 ? 5 : leading >= 2 ? 2 : 1) * power;
	}
}
