/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.model.GeoPoint;

/**
 * A way given as segments, the form the project's patched library takes: segment i runs from
 * wayNodes[0][i] to wayNodes[1][i].
 */
public class OverlayWay {
	private final GeoPoint[][] wayNodes;

	public OverlayWay(GeoPoint[][] wayNodes) {
		this.wayNodes = wayNodes;
	}

	/** Draws the segments with the fill paint, then the outline paint; a null paint is left out. */
	public void draw(Canvas canvas, Projection projection, Paint fill, Paint outline) {
		Path path = new Path();
		for (int i = 0; i < this.wayNodes[0].length; i++) {
			GeoPoint from = this.wayNodes[0][i];
			GeoPoint to = this.wayNodes[1][i];
			path.moveTo(projection.toScreenX(from.getLongitude()), projection.toScreenY(from.getLatitude()));
			path.lineTo(projection.toScreenX(to.getLongitude()), projection.toScreenY(to.getLatitude()));
		}
		if (fill != null) {
			canvas.drawPath(path, fill);
		}
		if (outline != null) {
			canvas.drawPath(path, outline);
		}
	}
}
