/*
 * Builds a row of dot text views for a gallery, one per picture, and colours the dot of the
 * selected picture red while the rest stay grey. The dot count is read from the gallery's adapter
 * once, at construction.
 */
package com.zalvaren.cityguide.ui.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvaren.cityguide.R;

/**
 * Adds an indicator below the image gallery, that shows the picture index
 *
 */
public class GalleryPictureIndicator {

	View content;
	int pictureCount = 0;
	TextView[] page_text;
	/**
	 * -1 means no dot is highlighted yet, so the first selection only colours its own dot.
	 */
	int oldIndex = -1;

	public GalleryPictureIndicator(final Context ctx, final Gallery gallery) {
		final LinearLayout ll = new LinearLayout(ctx);
		pictureCount = gallery.getAdapter().getCount();
		// With zero or one picture no dots or listener are added, and getView returns an empty
		// layout.
		if (pictureCount > 1) {
			page_text = new TextView[pictureCount];

			for(int i = 0; i < pictureCount; i++){
				page_text[i] = new TextView(ctx);
				page_text[i].setText(".");
				page_text[i].setTextSize(45);
				page_text[i].setTypeface(null,Typeface.BOLD);
				page_text[i].setTextColor(ctx.getResources().getColor(R.color.cityapp_grey_selected));
				ll.addView(page_text[i]);
			}

			// This replaces any item-selected listener set on the gallery before.
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
					if (pos!=oldIndex) {
						if (oldIndex >=0 && oldIndex < page_text.length) {
							page_text[oldIndex].setTextColor(ctx.getResources().getColor(R.color.cityapp_grey_selected));
						}
						page_text[pos].setTextColor(ctx.getResources().getColor(R.color.cityapp_red));

						oldIndex = pos;
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
		}

		content = ll;
	}

	public View getView() {
		return content;
	}



}
