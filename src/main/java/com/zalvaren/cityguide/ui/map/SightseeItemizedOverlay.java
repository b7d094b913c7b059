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

import com.zalvaren.cityguide.ui.map.BallonOverlayItem.BalloonType;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayWay;
import org.mapsforge.core.model.GeoPoint;

/**
 * The overlay of the map screens: items with their markers, at most one open balloon, ways and
 * a location circle, drawn in the order ways, circle, markers, balloon.
 * <p>
 * A tap on a marker gives its item the focus (onFocusLost for the item that had it, onFocus for
 * the tapped one) and opens its balloon; items with neither balloon nor SpotTapHandler cannot be
 * tapped. A tap on the open balloon goes to its BalloonTapHandler: onLeftItemTab, onRightItemTab
 * or onTextSectionTab by the part hit. A tap elsewhere takes the focus away. UI thread only.
 */
public class SightseeItemizedOverlay extends ItemizedOverlay<SightseeOverlayItem> {

	/** The parts of a balloon a tap can hit. */
	enum BalloonPart {
		Left, Text, Right
	}

	/**
	 * Sizes in dp are multiplied by density. Text sizes in sp are multiplied by scaledDensity and
	 * the map text scale.
	 */
	private static final float BALLOON_MARGIN_DP = 8;
	private static final float BALLOON_MAX_WIDTH_DP = 320;
	private static final float BALLOON_MIN_HEIGHT_DP = 48;
	private static final float BALLOON_PADDING_DP = 10;
	private static final float SECTION_WIDTH_DP = 44;
	private static final float MIN_TEXT_WIDTH_DP = 60;
	private static final float POINTER_HEIGHT_DP = 10;
	private static final float POINTER_HALF_WIDTH_DP = 8;
	private static final float LINE_GAP_DP = 2;
	private static final float TITLE_TEXT_SP = 15;
	private static final float SNIPPET_TEXT_SP = 13;

	private final MapView mapView;
	private final float density;
	private final float scaledDensity;
	/**
	 * The indices in createItem and onTap(int) refer to this list. Later items are drawn on top.
	 */
	private final List<SightseeOverlayItem> items = new ArrayList<SightseeOverlayItem>();
	/**
	 * Either null or an element of items; clear() nulls it along with the list.
	 */
	private SightseeOverlayItem focusedItem;

	private final List<OverlayWay> ways = new ArrayList<OverlayWay>();
	/**
	 * Parallel to ways: entry i holds the fill and outline for way i, captured when that way was
	 * added. A later setWayPaint leaves it unchanged.
	 */
	private final List<Paint[]> wayPaints = new ArrayList<Paint[]>();
	private Paint wayFill;
	private Paint wayOutline;

	private boolean showLocationCircle;
	private GeoPoint circleCenter;
	private float circleRadiusMeters;
	private Paint circleFill;
	private Paint circleOutline;

	private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint snippetPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param defaultMarker marker of items without their own, drawn with the middle of its bottom
	 *        edge on the item's point
	 * @param mapView the map view the overlay is shown in
	 */
	public SightseeItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// Puts the middle of the marker's bottom edge on the point; layoutBalloon relies on this
		// for the pointer tip.
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		density = metrics.density;
		// Pixels per sp, which follows the system font size, unlike density.
		scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics);

		boxPaint.setColor(Color.WHITE);
		sectionPaint.setColor(Color.rgb(232, 232, 232));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		linePaint.setColor(Color.GRAY);
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		snippetPaint.setColor(Color.DKGRAY);
	}

	/** Adds the item on top of the others. */
	public void addItem(SightseeOverlayItem item) {
		items.add(item);
		// populate() must follow every change to items, so the base class rereads size() and
		// createItem.
		populate();
	}

	/** Whether an equal item (see SightseeOverlayItem.equals) is on the overlay. */
	public boolean containsItem(SightseeOverlayItem item) {
		return items.contains(item);
	}

	/** Removes all items and drops the focus without telling anyone. */
	public void clear() {
		items.clear();
		// The focus is dropped, so no balloon is drawn for a removed item, and no onFocusLost is
		// sent.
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

	/** Closes the open balloon, if any; the item that had the focus gets onFocusLost. */
	public void clearAllBallons() {
		if (focusedItem != null) {
			SightseeOverlayItem previous = focusedItem;
			// Cleared before the callback, so a call back into the overlay already sees no focus.
			focusedItem = null;
			previous.getSpotTapHandler().onFocusLost(previous);
			requestRedraw();
		}
	}

	/**
	 * Gives the item the focus and opens its balloon: onFocusLost for the item that had the focus
	 * (if another), then onFocus. An item not on the overlay is added; of equal items, the one on
	 * the overlay takes the focus.
	 */
	public void showBallonForItem(SightseeOverlayItem item) {
		// indexOf uses equals, so an equal but distinct item gives way to the instance already on
		// the overlay.
		int index = items.indexOf(item);
		if (index < 0) {
			addItem(item);
		} else {
			item = items.get(index);
		}
		SightseeOverlayItem previous = focusedItem;
		focusedItem = item;
		// Focusing the same item again sends no onFocusLost, only onFocus.
		if (previous != null && previous != item) {
			previous.getSpotTapHandler().onFocusLost(previous);
		}
		item.getSpotTapHandler().onFocus(item);
		requestRedraw();
	}

	/** Adds a way drawn under the markers with the way paints set now; null removes every way. */
	public void setWay(OverlayWay way) {
		if (way == null) {
			// Both lists are cleared together to stay parallel.
			ways.clear();
			wayPaints.clear();
		} else {
			ways.add(way);
			wayPaints.add(new Paint[] {wayFill, wayOutline});
		}
		requestRedraw();
	}

	/** Paints for the ways added next; either may be null to leave that part out. */
	public void setWayPaint(Paint fill, Paint outline) {
		wayFill = fill;
		wayOutline = outline;
		requestRedraw();
	}

	public void setLocationCirclePaint(Paint fill, Paint outline) {
		circleFill = fill;
		circleOutline = outline;
		requestRedraw();
	}

	public void setShowLocationCircle(boolean show) {
		showLocationCircle = show;
		requestRedraw();
	}

	/** Centre and radius (metres on the ground) of the location circle. */
	public void setCircleData(GeoPoint center, float radiusMeters) {
		circleCenter = center;
		circleRadiusMeters = radiusMeters;
		requestRedraw();
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView tappedMapView) {
		Projection projection = tappedMapView.getProjection();
		SightseeOverlayItem open = focusedItem;
		// The open balloon is tested before the markers, so a tap on it never reaches a marker
		// underneath.
		if (open != null && open.hasBalloon()) {
			// The tapped point is projected back to screen pixels to match the layout's
			// coordinates.
			BalloonPart part = layoutBalloon(open, projection).partAt(projection.toScreenX(geoPoint.getLongitude()),
					projection.toScreenY(geoPoint.getLatitude()));
			if (part == BalloonPart.Left) {
				open.getBalloonTapHandler().onLeftItemTab(open);
				return true;
			} else if (part == BalloonPart.Right) {
				open.getBalloonTapHandler().onRightItemTab(open);
				return true;
			} else if (part == BalloonPart.Text) {
				open.getBalloonTapHandler().onTextSectionTab(open);
				return true;
			}
		}
		// For a marker hit, the base class calls onTap(int).
		if (super.onTap(geoPoint, tappedMapView)) {
			return true;
		}
		// A tap on empty map closes the balloon and returns false, leaving the tap unconsumed.
		clearAllBallons();
		return false;
	}

	/** Focusses the tapped item, unless it has neither balloon nor SpotTapHandler. */
	@Override
	protected boolean onTap(int index) {
		SightseeOverlayItem item = items.get(index);
		if (!item.hasBalloon() && item.getSpotTapHandler() == null) {
			// Returning false leaves the tap unconsumed, as for an empty spot.
			return false;
		}
		showBallonForItem(item);
		return true;
	}

	@Override
	protected void drawOverlay(Canvas canvas, Projection projection) {
		// Ways first, then the circle, then the markers, then the balloon, so nothing covers the
		// balloon.
		for (int i = 0; i < ways.size(); i++) {
			ways.get(i).draw(canvas, projection, wayPaints.get(i)[0], wayPaints.get(i)[1]);
		}
		if (showLocationCircle) {
			float x = projection.toScreenX(circleCenter.getLongitude());
			float y = projection.toScreenY(circleCenter.getLatitude());
			// The ground radius is converted at the centre's latitude, so the circle grows as the
			// map zooms in.
			float radius = projection.metersToPixels(circleRadiusMeters, circleCenter.getLatitude());
			canvas.drawCircle(x, y, radius, circleFill);
			canvas.drawCircle(x, y, radius, circleOutline);
		}
		super.drawOverlay(canvas, projection);
		if (focusedItem != null && focusedItem.hasBalloon()) {
			drawBalloon(canvas, focusedItem, layoutBalloon(focusedItem, projection));
		}
	}

	/** A white box with a pointer to the item, grey end sections with their arrows, and the text. */
	private void drawBalloon(Canvas canvas, SightseeOverlayItem item, BalloonLayout layout) {
		RectF box = layout.box;
		float pointerHalfWidth = POINTER_HALF_WIDTH_DP * density;
		Path outline = new Path();
		outline.moveTo(box.left, box.top);
		outline.lineTo(box.right, box.top);
		outline.lineTo(box.right, box.bottom);
		outline.lineTo(layout.pointerX + pointerHalfWidth, box.bottom);
		outline.lineTo(layout.tipX, layout.tipY);
		outline.lineTo(layout.pointerX - pointerHalfWidth, box.bottom);
		outline.lineTo(box.left, box.bottom);
		outline.close();
		// The box is filled first and the sections drawn over it. The outline comes last so it
		// stays visible over the grey.
		canvas.drawPath(outline, boxPaint);
		if (layout.left != null) {
			canvas.drawRect(layout.left, sectionPaint);
			drawArrow(canvas, layout.left, -1, false);
		}
		if (layout.right != null) {
			canvas.drawRect(layout.right, sectionPaint);
			BalloonType type = item.getBalloonType();
			// Only ItemBalloon and GuideBalloon get the shaft of the walking-directions arrow;
			// other types show a plain "next" chevron.
			drawArrow(canvas, layout.right, 1, type == BalloonType.ItemBalloon || type == BalloonType.GuideBalloon);
		}
		canvas.drawPath(outline, linePaint);

		// Padding is measured from the text section's edge, which already excludes the grey end
		// sections.
		float textX = layout.text.left + BALLOON_PADDING_DP * density;
		canvas.drawText(layout.title, 0, layout.title.length(), textX, layout.titleBaseline, titlePaint);
		if (layout.snippet != null) {
			canvas.drawText(layout.snippet, 0, layout.snippet.length(), textX, layout.snippetBaseline, snippetPaint);
		}
	}

	/**
	 * A chevron pointing left (direction -1, "previous") or right (1, "next") in the section's
	 * middle; with a shaft it is the walking-directions arrow.
	 */
	private void drawArrow(Canvas canvas, RectF section, int direction, boolean shaft) {
		// At density 2 the size is 14 px: the chevron is 14 px wide and 28 px tall, and the shaft
		// runs 28 px back from the tip.
		float size = 7 * density;
		float tip = section.centerX() + direction * size / 2;
		float back = section.centerX() - direction * size / 2;
		float y = section.centerY();
		Path arrow = new Path();
		arrow.moveTo(back, y - size);
		arrow.lineTo(tip, y);
		arrow.lineTo(back, y + size);
		if (shaft) {
			arrow.moveTo(tip - direction * 2 * size, y);
			arrow.lineTo(tip, y);
		}
		canvas.drawPath(arrow, linePaint);
	}

	/**
	 * Where the item's balloon and its parts lie in screen pixels: centred above the item's marker,
	 * moved sideways to stay inside the view, with the pointer tip at the top of the marker.
	 */
	BalloonLayout layoutBalloon(SightseeOverlayItem item, Projection projection) {
		BalloonType type = item.getBalloonType();
		// The left section appears only for the middle and end of a way. The right one appears for
		// every type but the end, so ItemBalloon, GuideBalloon and StartWayBallon have only a
		// right section.
		boolean hasLeft = type == BalloonType.MiddleWayBallon || type == BalloonType.EndWayBallon;
		boolean hasRight = type != BalloonType.EndWayBallon;
		float textScale = mapView.getTextScale();
		// Sizes are set on each layout, so drawBalloon draws with the same sizes that were
		// measured here.
		titlePaint.setTextSize(TITLE_TEXT_SP * scaledDensity * textScale);
		snippetPaint.setTextSize(SNIPPET_TEXT_SP * scaledDensity * textScale);

		float margin = BALLOON_MARGIN_DP * density;
		float padding = BALLOON_PADDING_DP * density;
		float sectionWidth = SECTION_WIDTH_DP * density;
		float minTextWidth = MIN_TEXT_WIDTH_DP * density;
		float sectionsWidth = (hasLeft ? sectionWidth : 0) + (hasRight ? sectionWidth : 0);
		// Capped at 320 dp and at the view width less both margins: a 300 dp wide view gives 284
		// dp.
		float maxBoxWidth = Math.min(BALLOON_MAX_WIDTH_DP * density, projection.getWidth() - 2 * margin);
		// E.g. with both sections: 320 - 88 - 20 = 212 dp for the text.
		float maxTextWidth = maxBoxWidth - sectionsWidth - 2 * padding;

		CharSequence title = TextUtils.ellipsize(item.getTitle() != null ? item.getTitle() : "", titlePaint,
				maxTextWidth, TextUtils.TruncateAt.END);
		CharSequence snippet = null;
		// A null or empty snippet adds no second line and no height.
		if (!TextUtils.isEmpty(item.getSnippet())) {
			snippet = TextUtils.ellipsize(item.getSnippet(), snippetPaint, maxTextWidth, TextUtils.TruncateAt.END);
		}
		float textWidth = titlePaint.measureText(title, 0, title.length());
		if (snippet != null) {
			textWidth = Math.max(textWidth, snippetPaint.measureText(snippet, 0, snippet.length()));
		}
		// At least 60 dp even for a short title. E.g. a balloon with one right section is at least
		// 44 + 20 + 60 = 124 dp wide.
		textWidth = Math.max(minTextWidth, Math.min(maxTextWidth, textWidth));
		float textHeight = titlePaint.descent() - titlePaint.ascent();
		if (snippet != null) {
			textHeight += LINE_GAP_DP * density + snippetPaint.descent() - snippetPaint.ascent();
		}
		// At least 48 dp; the box grows only when the text lines plus padding need more.
		float boxHeight = Math.max(BALLOON_MIN_HEIGHT_DP * density, textHeight + 2 * padding);
		float boxWidth = sectionsWidth + 2 * padding + textWidth;

		float x = projection.toScreenX(item.getPoint().getLongitude());
		float y = projection.toScreenY(item.getPoint().getLatitude());
		// Marker bounds are relative to the point. With a bottom-bound marker their top is minus
		// its height, so the tip sits on the marker's top edge.
		float tipY = y + markerOf(item).getBounds().top;
		float bottom = tipY - POINTER_HEIGHT_DP * density;
		// Centred on x and then clamped. The right limit is applied first, so a box wider than the
		// view sticks to the left margin.
		float left = Math.max(margin, Math.min(projection.getWidth() - margin - boxWidth, x - boxWidth / 2));
		RectF box = new RectF(left, bottom - boxHeight, left + boxWidth, bottom);
		RectF leftPart = hasLeft ? new RectF(box.left, box.top, box.left + sectionWidth, box.bottom) : null;
		RectF rightPart = hasRight ? new RectF(box.right - sectionWidth, box.top, box.right, box.bottom) : null;
		RectF textPart = new RectF(leftPart != null ? leftPart.right : box.left, box.top,
				rightPart != null ? rightPart.left : box.right, box.bottom);

		float pointerInset = 2 * POINTER_HALF_WIDTH_DP * density;
		// Stays at least 16 dp inside each box edge, so the pointer's 16 dp base always fits along
		// the bottom.
		float pointerX = Math.max(box.left + pointerInset, Math.min(box.right - pointerInset, x));
		// Centres the text block vertically. Subtracting the ascent, which is negative, turns the
		// block's top into the title baseline.
		float titleBaseline = box.top + (boxHeight - textHeight) / 2 - titlePaint.ascent();
		float snippetBaseline = titleBaseline + titlePaint.descent() + LINE_GAP_DP * density - snippetPaint.ascent();
		return new BalloonLayout(box, leftPart, textPart, rightPart, pointerX, x, tipY, title, snippet,
				titleBaseline, snippetBaseline);
	}

	/** The geometry of one balloon in screen pixels. */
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
			// RectF.contains excludes the right and bottom edges.
			if (!box.contains(x, y)) {
				return null;
			}
			if (left != null && x < left.right) {
				return BalloonPart.Left;
			}
			// The sections never overlap, because the box is always wider than both sections
			// together. A point on left.right falls to the text section.
			if (right != null && x >= right.left) {
				return BalloonPart.Right;
			}
			return BalloonPart.Text;
		}
	}
}
