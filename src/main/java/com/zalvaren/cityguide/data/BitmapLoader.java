package com.zalvaren.cityguide.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Finds the pictures that UpdateManager unpacks into external storage and decodes them scaled
 * down to the size they are shown at.
 */
public abstract class BitmapLoader {

    /**
     * The folder UpdateManager installs content into: Cityguide/<package> on external storage.
     */
    static File getContentDir(Context ctx) {
        // Lies on external storage, so the files can be read only while it is mounted.
        return new File(Environment.getExternalStorageDirectory(), "Cityguide/" + ctx.getPackageName());
    }

    /**
     * Ends with a separator, so an image name can be appended.
     */
    public static String getRootImagePath(Context ctx) {
        return new File(getContentDir(ctx), "images").getAbsolutePath() + File.separator;
    }

    public static String getRootThumbnailPath(Context ctx) {
        return new File(getContentDir(ctx), "thumbnails").getAbsolutePath() + File.separator;
    }

    /**
     * Reads only the bounds of an image in the images folder; null when the file can't be read.
     */
    public static BitmapFactory.Options getBitmapOptionsFromFile(Context ctx, String image) {
        return getBitmapOptions(getRootImagePath(ctx) + image);
    }

    static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A bounds-only decode returns no bitmap but fills outWidth and outHeight; they are not
        // positive when the file can't be decoded.
        return options.outWidth > 0 && options.outHeight > 0 ? options : null;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the picture at least as large
     * as asked, then scales it to exactly that size; null when the file can't be read.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        BitmapFactory.Options options = getBitmapOptions(path);
        if (options == null) {
            return null;
        }
        int sampleSize = 1;
        // Doubles while the next step still covers the target: a 2000x1500 picture asked at
        // 300x200 gets 4 (500x375), since 8 would give 250 wide.
        while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A width or height of 0 or less skips sampling and scaling and returns the full-size
        // picture.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // Stretched to exactly width x height, so a different aspect ratio distorts the picture.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
