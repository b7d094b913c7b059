/*
 * Supplies gallery picture views for a list of image ids, loading each bitmap off the main thread
 * at a size derived from the image bounds and the view's measured size. getView reads the image
 * options from DataManager, measures the inflated or recycled view, then starts an AsyncTask whose
 * bitmap is applied only if the ImageView still carries that task as its tag. getBitmap instead
 * loads an image on the calling thread at a size the caller gives. getItem and getItemId both
 * return the position.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvaren.cityguide.R;

import java.util.List;

public class GalleryAdapter extends CGBaseAdapter {

    protected static final String TAG = GalleryAdapter.class.getName();
    private final List<String> imageIds;
    private final Context ctx;

    public GalleryAdapter(Context context, List<String> images) {
        ctx = context;
        imageIds = images;
    }

    @Override
    public int getCount() {
        return imageIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the image id string.
        return position;
    }

    /**
     * Loads without any task or tag check, so the caller decides the thread and the target size.
     */
    public Bitmap getBitmap(int position, int targetWidth, int targetHeight ) {
        return getDataManager().getItemImage(ctx, imageIds.get(position), targetWidth, targetHeight);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_view_gallery_picture, parent, false);
        }

        final ImageView image = (ImageView) convertView.findViewById(R.id.gallery_image);
        // A recycled view shows no image of its earlier position, and no task of it sets one.
        image.setImageBitmap(null);
        image.setTag(null);

        // When the options are null, no load is started and the view stays empty.
        final BitmapFactory.Options options = getDataManager().getImageOptions(ctx, imageIds.get(position));

        if (options != null) {
            convertView.measure(convertView.getWidth(), convertView.getHeight());
            final int measuredHeight = convertView.getMeasuredHeight();
            final int measuredWidth = convertView.getMeasuredWidth();

            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    // Tags the view with this task on the main thread before the load, so that,
                    // after recycling, only the most recent task for the view sets its bitmap.
                    image.setTag(this);
                }

                @Override
                protected Bitmap doInBackground(Void... params) {

                    Bitmap bmp = null;

                    // Wide or square images are scaled to the measured height and narrower ones to
                    // the measured width, keeping the aspect ratio: 800x600 at height 300 asks for
                    // 400x300, and 600x800 at width 300 asks for 300x400. The zero checks avoid a
                    // division by zero and leave the result null.
                    if (options.outWidth >= options.outHeight) {
                        if (options.outHeight != 0) {
                            bmp = getDataManager().getItemImage(ctx, imageIds.get(position),
                                    (measuredHeight * options.outWidth) / options.outHeight, measuredHeight);
                        }
                    } else {
                        if (options.outWidth != 0) {
                            bmp = getDataManager().getItemImage(ctx, imageIds.get(position), measuredWidth, (measuredWidth * options.outHeight) / options.outWidth);
                        }
                    }
                    return bmp;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // A later getView on the same view replaces the tag, so an older task's result
                    // is dropped.
                    if (image.getTag() == this) {
                        image.setImageBitmap(result);
                    }
                }

            }.execute();
        }

        return convertView;
    }
}
