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
 * units. Its length is the longest round distance (1, 2 or 5 times a power of ten) that fits in
 * the maximum bar width at the latitude of the map centre.
 */
public final class MapScaleBar {
	private static final float MAX_WIDTH_DP = 120;
	private static final float MARGIN_DP = 8;
	private static final float TICK_HEIGHT_DP = 8;
	private static final float TEXT_SIZE_SP = 12;
	private static final double METERS_PER_FOOT = 0.3048;
	private static final double FEET_PER_MILE = 5280;
	private static final double METERS_PER_KILOMETER = 1000;

	private final float density;
	private final float scaledDensity;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showMapScaleBar;
	private boolean imperialUnits;

	MapScaleBar(float density, float scaledDensity) {
		this.density = density;
		this.scaledDensity = scaledDensity;
		this.barPaint.setStyle(Paint.Style.STROKE);
		this.barPaint.setStrokeCap(Paint.Cap.SQUARE);
		this.barPaint.setStrokeWidth(2 * density);
		this.barPaint.setColor(Color.BLACK);
		this.haloPaint.set(this.barPaint);
		this.haloPaint.setStrokeWidth(5 * density);
		this.haloPaint.setColor(Color.WHITE);
		this.textPaint.setColor(Color.BLACK);
		this.textHaloPaint.set(this.textPaint);
		this.textHaloPaint.setStyle(Paint.Style.STROKE);
		this.textHaloPaint.setStrokeWidth(3 * density);
		this.textHaloPaint.setColor(Color.WHITE);
	}

	public void setShowMapScaleBar(boolean showMapScaleBar) {
		this.showMapScaleBar = showMapScaleBar;
	}

	/**
	 * True for feet and miles, false for metres and kilometres.
	 */
	public void setImperialUnits(boolean imperialUnits) {
		this.imperialUnits = imperialUnits;
	}

	/**
	 * The label of the bar and its length in pixels for a ground resolution in metres per pixel.
	 */
	Scale computeScale(double metersPerPixel, float maxWidthPixels) {
		double maxMeters = metersPerPixel * maxWidthPixels;
		if (this.imperialUnits) {
			double maxFeet = maxMeters / METERS_PER_FOOT;
			if (maxFeet < FEET_PER_MILE) {
				double feet = roundDown(maxFeet);
				return new Scale(format(feet) + " ft", feet * METERS_PER_FOOT / metersPerPixel);
			}
			double miles = roundDown(maxFeet / FEET_PER_MILE);
			return new Scale(format(miles) + " mi", miles * FEET_PER_MILE * METERS_PER_FOOT / metersPerPixel);
		}
		if (maxMeters < METERS_PER_KILOMETER) {
			double meters = roundDown(maxMeters);
			return new Scale(format(meters) + " m", meters / metersPerPixel);
		}
		double kilometers = roundDown(maxMeters / METERS_PER_KILOMETER);
		return new Scale(format(kilometers) + " km", kilometers * METERS_PER_KILOMETER / metersPerPixel);
	}

	/** The largest value of the form 1, 2 or 5 times a power of ten not above the given one. */
	private static double roundDown(double value) {
		double power = Math.pow(10, Math.floor(Math.log10(value)));
		double leading = value / power;
		if (leading >= 5) {
			return 5 * power;
		}
		if (leading >= 2) {
			return 2 * power;
		}
		return power;
	}

	/** Whole numbers without decimals, fractions (distances below one unit) as they are. */
	private static String format(double value) {
		if (value >= 1) {
			return Long.toString(Math.round(value));
		}
		return Double.toString(value);
	}

	void draw(Canvas canvas, Projection projection, double centerLatitude, float textScale) {
		if (!this.showMapScaleBar || projection.getWidth() == 0) {
			return;
		}
		double metersPerPixel = MercatorProjection.calculateGroundResolution(centerLatitude,
				projection.getZoomLevel());
		Scale scale = computeScale(metersPerPixel, Math.min(MAX_WIDTH_DP * this.density, projection.getWidth() / 2f));
		float margin = MARGIN_DP * this.density;
		float tick = TICK_HEIGHT_DP * this.density;
		float left = margin;
		float right = left + (float) scale.lengthPixels;
		float bottom = projection.getHeight() - margin;
		float[] lines = { left, bottom, right, bottom, left, bottom, left, bottom - tick, right, bottom, right,
				bottom - tick };
		canvas.drawLines(lines, this.haloPaint);
		canvas.drawLines(lines, this.barPaint);
		this.textPaint.setTextSize(TEXT_SIZE_SP * this.scaledDensity * textScale);
		this.textHaloPaint.setTextSize(this.textPaint.getTextSize());
		float textX = left + 3 * this.density;
		float textY = bottom - 3 * this.density - this.textPaint.descent();
		canvas.drawText(scale.label, textX, textY, this.textHaloPaint);
		canvas.drawText(scale.label, textX, textY, this.textPaint);
	}

	/** A scale bar label and the bar length in pixels. */
	static final class Scale {
		final String label;
		final double lengthPixels;

		Scale(String label, double lengthPixels) {
			this.label = label;
			this.lengthPixels = lengthPixels;
		}
	}
}
