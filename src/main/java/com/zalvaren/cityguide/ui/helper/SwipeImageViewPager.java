/*
 * Shows a horizontally swiping strip of images fetched by path through a DataManager, with
 * optional captions, optional endless wrap-around paging, timed auto-flipping and tap detection.
 * loadImageData must run first: it sets the adapter, the image list and the item count that
 * instantiateItem, startFlipping and the tap handler all read. Each page loads its bitmap on an
 * AsyncTask and recycles it when the pager destroys the page. Auto-flipping is a Runnable that
 * re-posts itself on a Handler and moves pages with fake drags; a real user drag ends it.
 */
package com.zalvaren.cityguide.ui.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class SwipeImageViewPager extends ViewPager {
    /**
     * Size last set by setDimensions; it is also passed to getItemImage as the requested bitmap
     * size, so it stays 0 until setDimensions is called.
     */
    private int pagerWidth;
    private int pagerHeight;
    private Context ctx;
    private DataManager dataManager;

    private List<String> images;

    /**
     * Real image count; virtual page positions are reduced modulo this value to get an image
     * index.
     */
    private int numberOfItems = 0;
    private boolean isIndefinite = false;
    private List<String> captions = Collections.emptyList();
    private int flipInterval = 0;
    private Handler handler;

    private boolean flippingSuspended = false;

    /**
     * Touch-down position that dispatchTouchEvent uses to decide whether a gesture is mainly
     * horizontal.
     */
    private float mStartDragX;
    private float mStartDragY;
    private OnItemClickListener onItemCLickListener = null;

    public static final float SHADOW_DP_RADIUS = 1;
    public static final float SHADOW_DP_X = 1;
    public static final float SHADOW_DP_Y = 1;

    public SwipeImageViewPager(Context context) {
        super(context);
        this.ctx = context;
        setOnPageChangeListener(onPageChangedListener);
        setOnTouchListener(onTouchListener);
        // The framework does not save or restore the page position; the starting item comes from
        // loadImageData instead.
        setSaveEnabled(false);
    }

    public SwipeImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);


        this.ctx = context;
        setOnPageChangeListener(onPageChangedListener);
        setOnTouchListener(onTouchListener);
        setSaveEnabled(false);
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);

        // Returned in dp so the tap thresholds behave the same across screen densities, e.g. 30 px
        // at density 2.0 gives 15 dp.
        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        return px / (displayMetrics.density);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = event.getX();
                mStartDragY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = Math.abs(mStartDragX - event.getX());
                float dY = Math.abs(mStartDragY - event.getY());
                // Mostly horizontal moves ask parents not to intercept, so a vertically scrolling
                // parent cannot take a swipe; e.g. dX 30, dY 10 keeps the gesture here, while dX
                // 10, dY 30 lets the parent take it. A tie counts as vertical.
                if (dX > dY) {
                    requestDisallowInterceptTouchEvent(true);
                } else {
                    requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    public void setDimensions(int x, int y) {
        pagerWidth = x;
        pagerHeight = y;
        // getLayoutParams must be non-null here, so the view needs layout params, for example from
        // being inflated in a layout, before this call.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = y;
        params.width = x;
        setLayoutParams(params);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (images != null) {
                // In endless mode the adapter reports Integer.MAX_VALUE pages, and instantiateItem
                // wraps every position back to an image.
                return isIndefinite ? Integer.MAX_VALUE : images.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so key and view are
            // compared by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Wraps the virtual position to an image index, e.g. position 1073741824 with 3 images
            // gives index 1.
            final int realPosition = position % numberOfItems;

            // Inflate a ImageView to show the images
            final LayoutInflater inflater = LayoutInflater.from(ctx);
            final View imageLayout = inflater.inflate(R.layout.explore_ticker_item, container, false);
            final ImageView image = (ImageView) imageLayout.findViewById(R.id.explore_ticker_image);
            AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return dataManager.getItemImage(ctx, images.get(realPosition), pagerWidth, pagerHeight);
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {
                    // The tag check lets only the task the view currently belongs to set the
                    // bitmap; replacing the tag with the bitmap is what allows destroyItem to
                    // recycle it.
                    if (bmp != null && image.getTag() == this) {
                        image.setImageBitmap(bmp);
                        image.setTag(bmp); //store reference to bitmap for later deletion
                    }
                }
            };

            // The view is tagged with its task before the task starts, so onPostExecute can match
            // itself against the tag.
            image.setTag(asyncTask);
            asyncTask.execute();

            //optional text label
            if (!captions.isEmpty() && (realPosition < captions.size())) {
                TextView text = (TextView) imageLayout.findViewById(R.id.explore_ticker_text);
                text.setVisibility(View.VISIBLE);

                float shadowDpRadius = SHADOW_DP_RADIUS;
                float shadowDpX = SHADOW_DP_X;
                float shadowDpY = SHADOW_DP_Y;

                // Shadow offsets and radius are given in dp and converted to pixels for
                // setShadowLayer, e.g. 1 dp becomes 2 px at density 2.0.
                shadowDpX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadowDpX, getResources().getDisplayMetrics());
                shadowDpY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadowDpY, getResources().getDisplayMetrics());
                shadowDpRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadowDpRadius, getResources().getDisplayMetrics());
                // The converted radius is capped at 25 px.
                if (shadowDpRadius > 25) {
                    shadowDpRadius = 25;
                }

                text.setShadowLayer(shadowDpRadius, shadowDpX, shadowDpY, Color.parseColor("#ff000000"));
                text.setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());
                text.setText(captions.get(realPosition));
            }

            container.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //recycle the bitmap
            container.removeView((RelativeLayout) object);
            // The page root is cast to RelativeLayout, so the item layout's root must be one. Only
            // a tag that is already a Bitmap is recycled; a page removed while its task is still
            // running still holds the task as its tag and is left as is.
            ImageView image = (ImageView) ((RelativeLayout) object).findViewById(R.id.explore_ticker_image);
            Object tag = image.getTag();
            if (tag != null && (tag instanceof Bitmap)) {
                Bitmap b = (Bitmap) tag;
                b.recycle();
            }
        }
    }

    public void loadImageData(List<String> imageList, DataManager dataManager, boolean isIndefinite) {
        this.dataManager = dataManager;
        images = new ArrayList<>(imageList); // store a copy
        numberOfItems = images.size();
        // Zero or one image never pages endlessly, which also keeps numberOfItems non-zero for the
        // multiplier division below.
        this.isIndefinite = (numberOfItems <= 1) ? false : isIndefinite;
        setAdapter(new ImagePagerAdapter());

        if (this.isIndefinite) {
            // Starts near the middle of the virtual range, on a multiple of the image count, so
            // the first image shows with room to swipe either way; with 3 images, 2147483647 / 2 /
            // 3 = 357913941 and 3 * 357913941 = 1073741823, which is 0 modulo 3.
            int multiplier = Integer.MAX_VALUE / 2 / numberOfItems;
            setCurrentItem(numberOfItems * multiplier);
        }
    }

    public void setAdditionalImageText(List<String> captions) {
        this.captions = new ArrayList<>(captions); // store a copy
    }


    public void setOnItemCLickListener(OnItemClickListener listener) {
        this.onItemCLickListener = listener;
    }

    public void setFlipInterval(int interval) {
        this.flipInterval = interval;
    }

    public void startFlipping() {
        // Needs loadImageData first, since images is read here; a single image or a non-positive
        // interval never flips. Each call creates a new Handler on the calling thread's looper.
        if (flipInterval > 0 && images.size() > 1) {
            handler = new Handler();
            handler.postDelayed(imageFlipper, flipInterval);
        }
    }

    public int getCurrentImageIndex() {
        // In endless mode this maps the virtual item back to an image index; otherwise the item
        // already is the index.
        return isIndefinite ? getCurrentItem() % numberOfItems : getCurrentItem();
    }

    /**
     * Each flip is a fake drag of 20 steps, 20 ms apart, moving count squared pixels per step (1,
     * 4, ... 400, 2870 px in total), so the motion speeds up; endFakeDrag then lets the pager
     * settle, and the next flip waits flipInterval.
     */
    private Runnable imageFlipper = new Runnable() {
        boolean dragForward = true;
        int count = 0;

        @Override
        public void run() {
            // When suspended, run returns without re-posting, which ends the flipping loop.
            if (!flippingSuspended && getAdapter().getCount() != 0) {
                // Direction bounces at the ends: at the last item it drags backwards, and at item
                // 0 it drags forwards. In endless mode both ends are about a billion items from
                // the start.
                if (getCurrentItem() == (getAdapter().getCount() - 1)) {
                    dragForward = false;
                } else if (getCurrentItem() == 0) {
                    dragForward = true;
                }

                if (isFakeDragging()) {
                    if (count < 20) {
                        count++;
                        if (dragForward) {
                            // A negative drag offset moves the content left, toward the next page.
                            fakeDragBy(-count * count);
                        } else {
                            fakeDragBy(count * count);
                        }
                        handler.postDelayed(this, 20);
                    } else {
                        endFakeDrag();
                        handler.postDelayed(this, flipInterval);
                    }
                } else {
                    // Starting a drag resets the step count and runs the first step at once
                    // through post.
                    count = 0;
                    beginFakeDrag();
                    handler.post(this);
                }

            }
        }

    };
    private OnPageChangeListener onPageChangedListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int pagePosition) {
        }

        @Override
        public void onPageScrolled(int pagePosition, float pageOffset, int pageOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only a real user drag stops auto-flipping. The fake drags this view makes itself are
            // ignored, and flippingSuspended stays set for good.
            if (handler != null && !isFakeDragging()) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        flippingSuspended = true;
                        handler.removeCallbacks(imageFlipper);
                }
            }
        }
    };

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void onPause() {
        if (handler != null) {
            handler.removeCallbacks(imageFlipper);
        }
    }

    public void onResume() {
        // Resumes only when startFlipping has already created the handler.
        if (flipInterval > 0 && handler != null) {
            handler.postDelayed(imageFlipper, flipInterval);
        }
    }

    /**
     * Detects taps, meaning a touch that lifts within 150 ms and within 15 dp of where it went
     * down. Returning false for anything else lets the pager still handle swipes.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        private static final int MAX_CLICK_DURATION = 150;
        private static final int MAX_CLICK_DISTANCE = 15;
        private long startClickTime;
        private float pressedX;
        private float pressedY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedX = event.getX();
                pressedY = event.getY();
                startClickTime = Calendar.getInstance().getTimeInMillis();
            }

            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
            float currentDistance = distance(pressedX, pressedY, event.getX(), event.getY());
            // Once a gesture exceeds either limit it can no longer be a tap, so the event is
            // passed on untouched.
            if (clickDuration > MAX_CLICK_DURATION || currentDistance > MAX_CLICK_DISTANCE) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (clickDuration < MAX_CLICK_DURATION) {
                        currentDistance = distance(pressedX, pressedY, event.getX(), event.getY());
                        if (currentDistance < MAX_CLICK_DISTANCE) {
                            performClick();
                            if (onItemCLickListener != null) {
                                // Reports the image index, not the virtual page position. The
                                // method returns true only when a listener received the tap;
                                // otherwise false lets the pager handle the event too.
                                onItemCLickListener.onItemClick(getCurrentItem() % numberOfItems);
                                return true;
                            }
                        }
                    }
            }

            return false;
        }
    };
}
