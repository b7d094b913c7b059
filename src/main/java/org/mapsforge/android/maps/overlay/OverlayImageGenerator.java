/*
 * Keeps a static pool of two same-size ARGB_4444 bitmaps per string key, sized by shared width and
 * height values. createBitmap adds a pair for a new key, and setFixedImageDimensions replaces
 * every pair when the size changes. getBitmap hands out one bitmap of a pair and records the
 * overlay that asked, which getLastOverlayUser reads back.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OverlayImageGenerator {
	enum BitmapId {
		First, Second
	}
	
	static class ImageContainer {
		Bitmap bmp1;
		Bitmap bmp2;
		int width;
		int height;
		Overlay overlay;
		
		public ImageContainer(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Guarded by its own monitor in create, resize and getBitmap; the getters below take the same
	 * monitor through the synchronized map.
	 */
	static Map<String,ImageContainer> images = Collections.synchronizedMap(new HashMap<String, ImageContainer>());
	/**
	 * Both start at 1, so pairs created before any size is set are 1x1.
	 */
	static int maxHeight = 1;
	static int maxWidth = 1;
	
	public static void setFixedImageDimensions(int width, int height) {
		// Zero or negative sizes are ignored and the current size stays.
		if (width <= 0 || height <= 0)
			return;
		
		boolean recreate = false;
		if (maxWidth != width) {
			maxWidth = width;
			recreate = true;
		}
		if (maxHeight != height) {
			maxHeight = height;
			recreate = true;
		}
		// Only a real change reallocates; setting 256x256 twice rebuilds the pairs once.
		if (recreate) {
			// replace the bitmaps of every existing key with ones of the new size
			synchronized (images) {
				for (String key : images.keySet()) {
					ImageContainer imageContainer = images.get(key);
					imageContainer.bmp1.recycle();
					imageContainer.bmp2.recycle();
					createBitmapInternal(key);
				}	
			}
		}
	}
	
	public static void createBitmap(String key) {
		synchronized (images) {
			// A duplicate key keeps its existing pair and allocates nothing.
			if (images.containsKey(key))
				return;
			createBitmapInternal(key);
		}
	}
	
	private static void createBitmapInternal(String key) {
		// The container stores the size at creation, which the width and height getters report.
		ImageContainer img = new ImageContainer(maxWidth, maxHeight);
		img.bmp1 = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_4444);
		img.bmp2 = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_4444);
		images.put(key, img);
	}

	public static Bitmap getBitmap(String key, BitmapId id, Overlay overlay) {
		Bitmap bmp = null;
		synchronized (images) {
			ImageContainer img = images.get(key);
			if (img != null) {
				switch(id) {
				case First:
					bmp = img.bmp1;
					break;
				case Second:
					bmp = img.bmp2;
					break;
				}
				// The overlay is recorded only when the key exists.
				img.overlay = overlay;
			}
		}
		return bmp;
	}
	
	public static Overlay getLastOverlayUser(String key) {
		ImageContainer img = images.get(key);
		return img != null ? img.overlay : null;
	}

	static int getOverlayWidth(String key) {
		ImageContainer img = images.get(key);
		return img != null ? img.width : 0;
	}
	
	static int getOverlayHeight(String key) {
		ImageContainer img = images.get(key);
		return img != null ? img.height : 0;
	}
}
