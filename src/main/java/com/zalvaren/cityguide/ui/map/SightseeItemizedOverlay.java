package com.zalvaren.cityguide.ui.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zalvaren.cityguide.BalloonTapHandler;
import com.zalvaren.cityguide.SpotTapHandler;
import com.zalvaren.cityguide.ui.map.BallonOverlayItem.BalloonType;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayWay;
import org.mapsforge.core.model.GeoPoint;

/**
 * The overlay of the map screens: sightseeing items with their markers, at most one open
 * balloon, one way and a location circle. Drawn bottom to top: way, location circle, markers,
 * balloon.
 * <p>
 * At most one item has the focus. A tap on a marker focusses its item: the item that had the
 * focus gets onFocusLost, the tapped one onFocus, and its balloon opens. Items that have neither
 * a balloon nor a SpotTapHandler (way markers, the position marker) cannot be tapped. A tap on
 * the open balloon goes to the item's BalloonTapHandler by the part it hit: onLeftItemTab for the
 * left arrow section, onRightItemTab for the right end section, onTextSectionTab for the text
 * between them. A tap anywhere else takes the focus away (onFocusLost).
 * <p>
 * Meant to be used from the UI thread.
 */
public class SightseeItemizedOverlay extends ItemizedOverlay<SightseeOverlayItem> {

	/** The parts of a balloon a tap can hit. */
	enum BalloonPart {
		Left, Text, Right
	}

	private static final float BALLOON_MARGIN_DP = 8;
	private static final float BALLOON_MAX_WIDTH_DP = 320;
	private static final float BALLOON_MIN_HEIGHT_DP = 48;
	private static final float BALLOON_PADDING_DP = 10;
	private static final float BALLOON_CORNER_DP = 6;
	private static final float SECTION_WIDTH_DP = 44;
	private static final float MIN_TEXT_WIDTH_DP = 60;
	private static final float POINTER_HEIGHT_DP = 10;
	private static final float POINTER_HALF_WIDTH_DP = 8;
	private static final float LINE_GAP_DP = 2;
	private static final float TITLE_TEXT_SP = 15;
	private static final float SNIPPET_TEXT_SP = 13;
	private static final float WAY_STROKE_DP = 4;

	private final MapView mapView;
	private final float density;
	private final float scaledDensity;
	private final List<SightseeOverlayItem> items = new ArrayList<SightseeOverlayItem>();
	private SightseeOverlayItem focusedItem;

	private OverlayWay way;
	private Paint wayFill;
	private Paint wayOutline;

	private boolean showLocationCircle;
	private GeoPoint circleCenter;
	private float circleRadiusMeters;
	private Paint circleFill;
	private Paint circleOutline;

	private final Paint balloonFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint balloonShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint balloonBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arrowSectionFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint actionSectionFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arrowStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint actionStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint snippetPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param defaultMarker marker of items without their own, drawn with the middle of its bottom
	 *        edge on the item's point
	 * @param mapView the map view the overlay is shown in
	 */
	public SightseeItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		density = metrics.density;
		scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics);

		wayOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
		wayOutline.setStyle(Paint.Style.STROKE);
		wayOutline.setColor(Color.BLUE);
		wayOutline.setStrokeWidth(WAY_STROKE_DP * density);

		balloonFill.setColor(Color.WHITE);
		balloonShadow.setColor(Color.argb(60, 0, 0, 0));
		balloonBorder.setStyle(Paint.Style.STROKE);
		balloonBorder.setStrokeWidth(density);
		balloonBorder.setColor(Color.rgb(150, 150, 150));
		arrowSectionFill.setColor(Color.rgb(232, 232, 232));
		actionSectionFill.setColor(Color.rgb(25, 118, 210));
		arrowStroke.setStyle(Paint.Style.STROKE);
		arrowStroke.setStrokeWidth(3 * density);
		arrowStroke.setStrokeCap(Paint.Cap.ROUND);
		arrowStroke.setStrokeJoin(Paint.Join.ROUND);
		arrowStroke.setColor(Color.rgb(70, 70, 70));
		actionStroke.set(arrowStroke);
		actionStroke.setColor(Color.WHITE);
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		snippetPaint.setColor(Color.rgb(90, 90, 90));
	}

	// ---------------------------------------------------------------- items

	/**
	 * Adds the item on top of the others.
	 */
	public void addItem(SightseeOverlayItem item) {
		items.add(item);
		populate();
	}

	/**
	 * Whether an equal item (see SightseeOverlayItem.equals) is on the overlay.
	 */
	public boolean containsItem(SightseeOverlayItem item) {
		return items.contains(item);
	}

	/**
	 * Removes all items. The focus is dropped without telling anyone, so the owner can show the
	 * same balloon again on a new overlay.
	 */
	public void clear() {
		items.clear();
		focusedItem = null;
		populate();
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected SightseeOverlayItem createItem(int index) {
		return items.get(index);
	}

	// ---------------------------------------------------------------- focus and balloons

	/**
	 * Closes the open balloon, if any; the item that had the focus gets onFocusLost.
	 */
	public void clearAllBallons() {
		SightseeOverlayItem previous = focusedItem;
		if (previous != null) {
			focusedItem = null;
			notifyFocusLost(previous);
			requestRedraw();
		}
	}

	/**
	 * Gives the item the focus and opens its balloon, closing any other. The item that had the
	 * focus before gets onFocusLost first, then the item gets onFocus (also when it had the focus
	 * already). An item not yet on the overlay is added; for an item equal to one on the overlay,
	 * the one on the overlay takes the focus. Null closes the open balloon.
	 */
	public void showBallonForItem(SightseeOverlayItem item) {
		if (item == null) {
			clearAllBallons();
			return;
		}
		int index = items.indexOf(item);
		SightseeOverlayItem target = item;
		if (index < 0) {
			addItem(item);
		} else {
			target = items.get(index);
		}
		SightseeOverlayItem previous = focusedItem;
		focusedItem = target;
		if (previous != null && previous != target) {
			notifyFocusLost(previous);
		}
		SpotTapHandler spotTapHandler = target.getSpotTapHandler();
		if (spotTapHandler != null) {
			spotTapHandler.onFocus(target);
		}
		requestRedraw();
	}

	private static void notifyFocusLost(SightseeOverlayItem item) {
		SpotTapHandler spotTapHandler = item.getSpotTapHandler();
		if (spotTapHandler != null) {
			spotTapHandler.onFocusLost(item);
		}
	}

	// ---------------------------------------------------------------- way and location circle

	/**
	 * Replaces the way drawn under the markers; null removes it.
	 */
	public void setWay(OverlayWay way) {
		this.way = way;
		requestRedraw();
	}

	/**
	 * Paints for the way; either may be null to leave that part out.
	 */
	public void setWayPaint(Paint fill, Paint outline) {
		wayFill = fill;
		wayOutline = outline;
		requestRedraw();
	}

	/**
	 * Paints for the location circle; either may be null to leave that part out.
	 */
	public void setLocationCirclePaint(Paint fill, Paint outline) {
		circleFill = fill;
		circleOutline = outline;
		requestRedraw();
	}

	public void setShowLocationCircle(boolean show) {
		showLocationCircle = show;
		requestRedraw();
	}

	/**
	 * Centre and radius of the location circle; the radius is in metres on the ground.
	 */
	public void setCircleData(GeoPoint center, float radiusMeters) {
		circleCenter = center;
		circleRadiusMeters = radiusMeters;
		requestRedraw();
	}

	// ---------------------------------------------------------------- taps

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView tappedMapView) {
		Projection projection = tappedMapView.getProjection();
		SightseeOverlayItem open = focusedItem;
		if (open != null && open.hasBalloon() && open.getPoint() != null) {
			BalloonPart part = layoutBalloon(open, projection).partAt(projection.toScreenX(geoPoint.getLongitude()),
					projection.toScreenY(geoPoint.getLatitude()));
			if (part != null) {
				BalloonTapHandler handler = open.getBalloonTapHandler();
				switch (part) {
				case Left:
					handler.onLeftItemTab(open);
					break;
				case Right:
					handler.onRightItemTab(open);
					break;
				default:
					handler.onTextSectionTab(open);
					break;
				}
				return true;
			}
		}
		if (super.onTap(geoPoint, tappedMapView)) {
			return true;
		}
		// a tap elsewhere takes the focus away but leaves the tap to the overlays below
		clearAllBallons();
		return false;
	}

	/**
	 * A tap on a marker focusses its item, unless the item has neither balloon nor SpotTapHandler;
	 * then the tap goes on to the markers below.
	 */
	@Override
	protected boolean onTap(int index) {
		if (index < 0 || index >= items.size()) {
			return false;
		}
		SightseeOverlayItem item = items.get(index);
		if (!item.hasBalloon() && item.getSpotTapHandler() == null) {
			return false;
		}
		showBallonForItem(item);
		return true;
	}

	// ---------------------------------------------------------------- drawing

	@Override
	protected void drawOverlay(Canvas canvas, Projection projection) {
		if (way != null) {
			way.draw(canvas, projection, wayFill, wayOutline);
		}
		drawLocationCircle(canvas, projection);
		super.drawOverlay(canvas, projection);
		SightseeOverlayItem open = focusedItem;
		if (open != null && open.hasBalloon() && open.getPoint() != null) {
			drawBalloon(canvas, open, layoutBalloon(open, projection));
		}
	}

	private void drawLocationCircle(Canvas canvas, Projection projection) {
		if (!showLocationCircle || circleCenter == null || circleRadiusMeters <= 0) {
			return;
		}
		float x = projection.toScreenX(circleCenter.getLongitude());
		float y = projection.toScreenY(circleCenter.getLatitude());
		float radius = projection.metersToPixels(circleRadiusMeters, circleCenter.getLatitude());
		if (circleFill != null) {
			canvas.drawCircle(x, y, radius, circleFill);
		}
		if (circleOutline != null) {
			canvas.drawCircle(x, y, radius, circleOutline);
		}
	}

	private void drawBalloon(Canvas canvas, SightseeOverlayItem item, BalloonLayout layout) {
		float corner = BALLOON_CORNER_DP * density;
		float pointerHalfWidth = POINTER_HALF_WIDTH_DP * density;
		Path outline = new Path();
		outline.addRoundRect(layout.box, corner, corner, Path.Direction.CW);
		Path pointer = new Path();
		pointer.moveTo(layout.pointerX - pointerHalfWidth, layout.box.bottom - density);
		pointer.lineTo(layout.tipX, layout.tipY);
		pointer.lineTo(layout.pointerX + pointerHalfWidth, layout.box.bottom - density);
		pointer.close();

		canvas.save();
		canvas.translate(density, 2 * density);
		canvas.drawPath(outline, balloonShadow);
		canvas.drawPath(pointer, balloonShadow);
		canvas.restore();
		canvas.drawPath(outline, balloonFill);

		// end sections are paths rounded at their outer corners only, as clipPath is not
		// available on hardware canvases before API 18
		if (layout.left != null) {
			drawSection(canvas, layout.left, new float[] { corner, corner, 0, 0, 0, 0, corner, corner },
					arrowSectionFill);
			canvas.drawLine(layout.left.right, layout.box.top, layout.left.right, layout.box.bottom, balloonBorder);
			drawChevron(canvas, layout.left, false);
		}
		if (layout.right != null) {
			boolean action = isActionBalloon(item.getBalloonType());
			drawSection(canvas, layout.right, new float[] { 0, 0, corner, corner, corner, corner, 0, 0 },
					action ? actionSectionFill : arrowSectionFill);
			canvas.drawLine(layout.right.left, layout.box.top, layout.right.left, layout.box.bottom, balloonBorder);
			if (action) {
				drawDirectionsArrow(canvas, layout.right);
			} else {
				drawChevron(canvas, layout.right, true);
			}
		}
		canvas.drawPath(outline, balloonBorder);

		// the pointer covers the border below it and gets borders on its two slanted sides
		canvas.drawPath(pointer, balloonFill);
		canvas.drawLine(layout.pointerX - pointerHalfWidth, layout.box.bottom, layout.tipX, layout.tipY, balloonBorder);
		canvas.drawLine(layout.pointerX + pointerHalfWidth, layout.box.bottom, layout.tipX, layout.tipY, balloonBorder);

		float textX = layout.text.left + BALLOON_PADDING_DP * density;
		canvas.drawText(layout.title, 0, layout.title.length(), textX, layout.titleBaseline, titlePaint);
		if (layout.snippet != null) {
			canvas.drawText(layout.snippet, 0, layout.snippet.length(), textX, layout.snippetBaseline, snippetPaint);
		}
	}

	/** Fills the section; radii as for Path.addRoundRect, clockwise from the top left corner. */
	private static void drawSection(Canvas canvas, RectF section, float[] radii, Paint fill) {
		Path path = new Path();
		path.addRoundRect(section, radii, Path.Direction.CW);
		canvas.drawPath(path, fill);
	}

	/** A "previous" (pointing left) or "next" (pointing right) chevron in the section's middle. */
	private void drawChevron(Canvas canvas, RectF section, boolean pointingRight) {
		float size = 7 * density;
		float cx = section.centerX();
		float cy = section.centerY();
		float tip = pointingRight ? cx + size / 2 : cx - size / 2;
		float back = pointingRight ? cx - size / 2 : cx + size / 2;
		Path chevron = new Path();
		chevron.moveTo(back, cy - size);
		chevron.lineTo(tip, cy);
		chevron.lineTo(back, cy + size);
		canvas.drawPath(chevron, arrowStroke);
	}

	/** The walking-directions sign: a white arrow with a shaft, pointing right. */
	private void drawDirectionsArrow(Canvas canvas, RectF section) {
		float cx = section.centerX();
		float cy = section.centerY();
		float size = 9 * density;
		Path arrow = new Path();
		arrow.moveTo(cx - size, cy);
		arrow.lineTo(cx + size, cy);
		arrow.moveTo(cx + size / 3, cy - 2 * size / 3);
		arrow.lineTo(cx + size, cy);
		arrow.lineTo(cx + size / 3, cy + 2 * size / 3);
		canvas.drawPath(arrow, actionStroke);
	}

	private static boolean isActionBalloon(BalloonType type) {
		return type == BalloonType.ItemBalloon || type == BalloonType.GuideBalloon;
	}

	/**
	 * Where the item's balloon and its parts lie in the projection's screen pixels: centred above
	 * the item's marker (moved sideways to stay inside the view when it fits), with the pointer
	 * tip at the top of the marker. Package-private so that tests can find the parts.
	 */
	BalloonLayout layoutBalloon(SightseeOverlayItem item, Projection projection) {
		BalloonType type = item.getBalloonType();
		boolean hasLeft = type == BalloonType.MiddleWayBallon || type == BalloonType.EndWayBallon;
		boolean hasRight = type != BalloonType.EndWayBallon;
		float textScale = mapView.getTextScale();
		titlePaint.setTextSize(TITLE_TEXT_SP * scaledDensity * textScale);
		snippetPaint.setTextSize(SNIPPET_TEXT_SP * scaledDensity * textScale);

		float margin = BALLOON_MARGIN_DP * density;
		float padding = BALLOON_PADDING_DP * density;
		float sectionWidth = SECTION_WIDTH_DP * density;
		float minTextWidth = MIN_TEXT_WIDTH_DP * density;
		float sectionsWidth = (hasLeft ? sectionWidth : 0) + (hasRight ? sectionWidth : 0);
		float maxBoxWidth = BALLOON_MAX_WIDTH_DP * density;
		if (projection.getWidth() > 0) {
			maxBoxWidth = Math.min(maxBoxWidth, projection.getWidth() - 2 * margin);
		}
		float maxTextWidth = Math.max(minTextWidth, maxBoxWidth - sectionsWidth - 2 * padding);

		CharSequence title = TextUtils.ellipsize(item.getTitle() != null ? item.getTitle() : "", titlePaint,
				maxTextWidth, TextUtils.TruncateAt.END);
		CharSequence snippet = null;
		if (!TextUtils.isEmpty(item.getSnippet())) {
			snippet = TextUtils.ellipsize(item.getSnippet(), snippetPaint, maxTextWidth, TextUtils.TruncateAt.END);
		}
		float textWidth = titlePaint.measureText(title, 0, title.length());
		if (snippet != null) {
			textWidth = Math.max(textWidth, snippetPaint.measureText(snippet, 0, snippet.length()));
		}
		textWidth = Math.max(minTextWidth, Math.min(maxTextWidth, textWidth));
		float titleHeight = titlePaint.descent() - titlePaint.ascent();
		float snippetHeight = snippet != null ? LINE_GAP_DP * density + snippetPaint.descent() - snippetPaint.ascent() : 0;
		float textHeight = titleHeight + snippetHeight;
		float boxHeight = Math.max(BALLOON_MIN_HEIGHT_DP * density, textHeight + 2 * padding);
		float boxWidth = sectionsWidth + 2 * padding + textWidth;

		float x = projection.toScreenX(item.getPoint().getLongitude());
		float y = projection.toScreenY(item.getPoint().getLatitude());
		Drawable marker = markerOf(item);
		float tipY = y + (marker != null ? Math.min(0, marker.getBounds().top) : 0);
		float bottom = tipY - POINTER_HEIGHT_DP * density;
		float left = x - boxWidth / 2;
		if (projection.getWidth() > 0 && boxWidth + 2 * margin <= projection.getWidth()) {
			left = Math.max(margin, Math.min(projection.getWidth() - margin - boxWidth, left));
		}
		RectF box = new RectF(left, bottom - boxHeight, left + boxWidth, bottom);
		RectF leftPart = hasLeft ? new RectF(box.left, box.top, box.left + sectionWidth, box.bottom) : null;
		RectF rightPart = hasRight ? new RectF(box.right - sectionWidth, box.top, box.right, box.bottom) : null;
		RectF textPart = new RectF(leftPart != null ? leftPart.right : box.left, box.top,
				rightPart != null ? rightPart.left : box.right, box.bottom);

		float pointerInset = BALLOON_CORNER_DP * density + POINTER_HALF_WIDTH_DP * density;
		float pointerX = Math.max(box.left + pointerInset, Math.min(box.right - pointerInset, x));
		float titleBaseline = box.top + (boxHeight - textHeight) / 2 - titlePaint.ascent();
		float snippetBaseline = titleBaseline + titlePaint.descent() + LINE_GAP_DP * density - snippetPaint.ascent();
		return new BalloonLayout(box, leftPart, textPart, rightPart, pointerX, x, tipY, title, snippet,
				titleBaseline, snippetBaseline);
	}

	/**
	 * The geometry of one balloon in screen pixels.
	 */
	static final class BalloonLayout {
		final RectF box;
		/** The "previous" section, or null. */
		final RectF left;
		final RectF text;
		/** The "next" or walking-directions section, or null. */
		final RectF right;
		final float pointerX;
		final float tipX;
		final float tipY;
		final CharSequence title;
		final CharSequence snippet;
		final float titleBaseline;
		final float snippetBaseline;

		BalloonLayout(RectF box, RectF left, RectF text, RectF right, float pointerX, float tipX, float tipY,
				CharSequence title, CharSequence snippet, float titleBaseline, float snippetBaseline) {
			this.box = box;
			this.left = left;
			this.text = text;
			this.right = right;
			this.pointerX = pointerX;
			this.tipX = tipX;
			this.tipY = tipY;
			this.title = title;
			this.snippet = snippet;
			this.titleBaseline = titleBaseline;
			this.snippetBaseline = snippetBaseline;
		}

		/** The part at the given screen pixel, or null outside the balloon box. */
		BalloonPart partAt(float x, float y) {
			if (!box.contains(x, y)) {
				return null;
			}
			if (left != null && x < left.right) {
				return BalloonPart.Left;
			}
			if (right != null && x >= right.left) {
				return BalloonPart.Right;
			}
			return BalloonPart.Text;
		}
	}
}
