/*
 * Shows one image in a translucent, title-less dialog, scaled to fit inside 95% of the display
 * width and 90% of its height while keeping the image's aspect ratio. It first reads the image's
 * pixel size from the options returned by BitmapLoader, then asks the application's data manager
 * for a bitmap at the computed size. The bitmap is kept in a static field shared by every call,
 * and tapping the dialog recycles it and dismisses the dialog.
 */
package com.zalvaren.cityguide.ui.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.BitmapLoader;

public abstract class PictureDialog {
    /**
     * Shared by all calls: each successful showPicture overwrites it, and a click recycles
     * whatever bitmap it holds at that moment.
     */
    private static Bitmap bmp;

    public static void showPicture(final Context ctx, String uri,
            WindowManager windowManager) {
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.image_dialog);
        View dialogView = dialog.findViewById(R.id.image_view);
        dialogView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( bmp !=null){
                    bmp.recycle();
                }
				dialog.dismiss();
			}
		});
        ImageView image = (ImageView) dialog.findViewById(R.id.image);

        // A null result means the image's size is unknown, so the dialog is dismissed without
        // being shown.
        BitmapFactory.Options opts = BitmapLoader.getBitmapOptionsFromFile(ctx, uri);
        if(opts!=null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            //we want a ~5%  border size to look better
            int desiredWidth = (int) (metrics.widthPixels*0.95);
            int desiredHeight = (int) (metrics.heightPixels*0.90);

            // Example on a 1080x1920 display with a 2000x1000 image: desired size is 1026x1728,
            // heightForWidth = 1000*1026/2000 = 513, which is below 1728, so the bitmap is
            // requested at 1026x513.
            int heightForWidth = (opts.outHeight*desiredWidth)/opts.outWidth; //this is what would be displayed when using width
            int widthForHeight = (opts.outWidth*desiredHeight)/opts.outHeight; //this is what would be displayed when using height

            //limit by width
            if (heightForWidth < desiredHeight) {
                bmp = CityGuideApplication.getInstance().getDataManager().getItemImage(ctx, uri, desiredWidth, heightForWidth);
            } else { //limit by height
                bmp = CityGuideApplication.getInstance().getDataManager().getItemImage(ctx, uri, widthForHeight, desiredHeight);
            }
            image.setImageBitmap(bmp);
            dialog.show();
        } else {
            dialog.dismiss();
        }

        // The image gets its own listener as well, so a tap on either the image or its container
        // recycles the bitmap and closes the dialog.
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( bmp !=null){
                    bmp.recycle();
                }
                dialog.dismiss();
            }
        });		
	}
}
