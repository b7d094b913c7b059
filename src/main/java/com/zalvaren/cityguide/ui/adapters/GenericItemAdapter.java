/*
 * Fills rows of the explore list for three kinds of entries: levels, items and guide items. The
 * constructor registers two layout descriptions with GenericItemBaseAdapter, which picks the
 * layout per row and calls fillLevelView or fillItemView. Item rows get a thumbnail loaded in an
 * AsyncTask, a category line from the ItemTitleGenerator, a title, a distance from the current
 * location and a star rating. Guide item rows hide image and rating and show a type or category
 * title. Each fill resets what a recycled row may still show from another entry.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.data.Image;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.data.guide.GenericGuideItem;
import com.zalvaren.cityguide.ui.helper.Varia;
import com.zalvaren.cityguide.ui.map.MapHelper;

import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

public class GenericItemAdapter extends GenericItemBaseAdapter {

    /**
     * Supplies the category line text for Item rows; guide item rows take their category text from
     * resources instead.
     */
    public interface ItemTitleGenerator {

        String generatItemTitle(GenericItem gi);
    }

    private CityGuideApplication application;
    private ItemTitleGenerator titleGenerator;

    public GenericItemAdapter(List<GenericItem> items, CityGuideApplication app, ItemTitleGenerator titleGenerator) {
        super(items, app);

        // The base adapter compares these description objects by identity against a view's tag to
        // decide reuse, so each must be created once per adapter.
        GenItemLayoutDescription levelDescription = new GenItemLayoutDescription();
        levelDescription.layoutResId = R.layout.explore_listview_level;
        levelDescription.layoutTopSepResId = R.id.explore_listview_level_top_seperator;
        levelDescription.layoutBottomSepResId = R.id.explore_listview_level_bottom_seperator_full;
        levelDescription.layoutBottomPartialSepResId = R.id.explore_listview_level_bottom_seperator_partial;

        GenItemLayoutDescription itemDescription = new GenItemLayoutDescription();
        itemDescription.layoutResId = R.layout.explore_listview_item;
        itemDescription.layoutTopSepResId = R.id.explore_listview_item_top_seperator;
        itemDescription.layoutBottomSepResId = R.id.explore_listview_item_bottom_seperator_full;
        itemDescription.layoutBottomPartialSepResId = R.id.explore_listview_item_bottom_seperator_partial;

        // Must happen before the first getView, which reads both descriptions.
        setDescriptions(levelDescription, itemDescription);

        application = app;
        this.titleGenerator = titleGenerator;
    }

    @Override
    protected void fillItemView(ViewGroup container, GenericItem genItem, int position) {

        // Levels never reach here, since the base adapter sends them to fillLevelView; another
        // type would leave the row unfilled but still get its fonts.
        if (genItem.getExploreItemType() == GenericItem.ItemType.ITEM) {
            // The cast to Item selects the private overload taking an Item, so this is not a
            // recursive call.
            fillItemView(container, (Item) genItem, position);
        } else if (genItem.getExploreItemType() == GenericItem.ItemType.GUIDE_ITEM) {
            fillGuideItemView(container, (GenericGuideItem) genItem, position);
        }

        setFontType(container);
    }

    /**
     * Runs for both item and guide rows, since both use the same item layout ids.
     */
    private void setFontType(ViewGroup result) {

        // setting specific fonts for item layout
        TextView title = ((TextView) result.findViewById(R.id.explore_listview_item_title));

        title.setTypeface(application.getAppLightTypeface());

        TextView category = (TextView) result.findViewById(R.id.explore_listview_item_category);

        category.setTypeface(application.getAppLightBoldTypeface());

        TextView subTitle = (TextView) result.findViewById(R.id.explore_listview_item_subtext);

        subTitle.setTypeface(application.getAppLightTypeface());
    }

    private void fillGuideItemView(ViewGroup container, GenericGuideItem item, int position) {

        // fillItemView makes the image container visible again when this row is recycled for an
        // item.
        container.findViewById(R.id.explore_listview_item_image_container).setVisibility(View.GONE);
        container.findViewById(R.id.explore_listview_item_rating_container).setVisibility(View.GONE);

        TextView category = (TextView) container.findViewById(R.id.explore_listview_item_category);

        // The item type title takes priority over the category title.
        if (item.getItemType() != null) {
            category.setText(application.getResources().getString(item.getItemType().getTitle()));
        } else if (item.getCategoryType() != null) {
            category.setText(application.getResources().getString(item.getCategoryType().getTitle()));
        }

        TextView title=(TextView) container.findViewById(R.id.explore_listview_item_title);
        title.setText(item.getName());

        // Without a location the subtext is cleared, so a recycled row keeps no old text.
        TextView txt = (TextView) container.findViewById(R.id.explore_listview_item_subtext);
        txt.setText("");
        if (application.isLocationAvailable()) {
            fillDistance(txt, item.getLatitude(), item.getLongitude());
        }
    }

    private void fillItemView(final ViewGroup container, final Item item, int position) {

        // Restores the container that guide rows hide.
        container.findViewById(R.id.explore_listview_item_image_container).setVisibility(View.VISIBLE);

        final ImageView imgView = ((ImageView) container.findViewById(R.id.explore_listview_item_image));
        imgView.setVisibility(View.VISIBLE);
        imgView.setImageResource(R.drawable.transparent_icon);

        // A load starts when the thumbnail name is non-empty or at least one image exists; the
        // thumbnail is preferred, otherwise the first image in the set's iteration order is used.
        if (((item.thumbnail_name != null) && (item.thumbnail_name.length() > 0)) || (item.images != null) && (!item.images.isEmpty())) {

            // Pixel sizes are read on the main thread and captured for the background load.
            final int thumbWidth = application.getResources().getDimensionPixelSize(R.dimen.cityapp_listview_image_width);
            final int thumbHeight = application.getResources().getDimensionPixelSize(R.dimen.cityapp_listview_image_height);

            final AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {

                    Bitmap thumbnail;

                    if ((item.thumbnail_name != null) && (item.thumbnail_name.length() > 0)) {
                        thumbnail = getDataManager().getThumbnail( container.getContext(), item, thumbWidth, thumbHeight);
                    } else {
                        Iterator<Image> iterator = item.images.iterator();
                        String image = iterator.next().image;
                        thumbnail = getDataManager().getItemImage(container.getContext(), image, thumbWidth, thumbHeight);
                    }

                    return thumbnail;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // Only the task still stored as the view's tag sets the bitmap and hides the
                    // progress view, so a task for an entry this row has since left is ignored.
                    if (imgView.getTag() == this) {
                            imgView.setImageBitmap(result);
                            container.findViewById(R.id.explore_listview_item_progress).setVisibility(View.INVISIBLE);
                    }
                }
            };

            // The tag is set on the main thread before execute, so onPostExecute always sees this
            // task or a newer one.
            imgView.setTag(asyncTask);
            container.findViewById(R.id.explore_listview_item_progress).setVisibility(View.VISIBLE);
            imgView.setImageResource(R.drawable.transparent_icon);
            asyncTask.execute();
        } else {
            // No task of an earlier item may set its thumbnail here.
            imgView.setTag(null);
            container.findViewById(R.id.explore_listview_item_progress).setVisibility(View.INVISIBLE);
        }

        TextView category = (TextView) container.findViewById(R.id.explore_listview_item_category);
        category.setText(titleGenerator.generatItemTitle(item));

        TextView title=(TextView) container.findViewById(R.id.explore_listview_item_title);
        title.setText(item.title);

        // Every item needs a non-null parent level here.
        ILevel level = item.parent;

        // Event leaves never show a distance; the text of a recycled row is cleared first.
        TextView txt = (TextView) container.findViewById(R.id.explore_listview_item_subtext);
        txt.setText("");
        if ((level.getType() != Level.Type.EVENT_LEAF) && (application.isLocationAvailable())) {
            fillDistance(txt, item.location_lat, item.location_lon);
        }

        FrameLayout rating = (FrameLayout) container.findViewById(R.id.explore_listview_item_rating_container);
        // Stars are cleared on each fill and added again only for a positive rating.
        rating.removeAllViews();

        if (item.rating > 0) {
            rating.setVisibility(View.VISIBLE);
            View ratingView = Varia.getRatingView(item.rating, R.drawable.hotel_star_small, application);
            rating.addView(ratingView);
        }
    }

    /**
     * Parses both coordinate strings as Float; a null or non-numeric string throws, is caught, and
     * leaves the text empty. Callers check isLocationAvailable first because the current location
     * is used directly.
     */
    private void fillDistance(TextView txt, String location_lat, String location_lon) {
        txt.setText("");

        Location loc = application.getLocation();

        GeoPoint itemPosition = null;

        try {
            itemPosition = new GeoPoint(Float.valueOf(location_lat), Float.valueOf(location_lon));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (itemPosition != null) {

            GeoPoint from = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            // The formatted distance uses the unit chosen in the application.
            txt.setText(MapHelper.getDistanceBetweenPoints(from, itemPosition, application.getDistanceUnit()));
        }

    }

    @Override
    protected void fillLevelView(ViewGroup container, GenericItem item, int position) {
        // Level rows must hold a Level, or this cast throws.
        ILevel level = (Level) item;

        // Hotel leaves whose title parses as an integer show stars instead of text; the stars of
        // a recycled row go first, and its text shows again.
        ViewGroup ratingContainer = (ViewGroup) container.findViewById(R.id.explore_listview_level_container);
        ratingContainer.removeViews(1, ratingContainer.getChildCount() - 1);
        if (!tryForHotel(container, level)) {
            TextView txtView = (TextView) container.findViewById(R.id.explore_listview_level_text);
            txtView.setVisibility(View.VISIBLE);
            txtView.setText(level.getTitle());
            txtView.setTypeface(application.getAppLightTypeface());
        }
    }

    /**
     * Returns true only when stars were shown: a hotel leaf titled "4" hides the text and adds
     * four stars, while "Four" or " 4" fails parseInt and returns false, so the caller shows the
     * title as text.
     */
    private boolean tryForHotel(ViewGroup result, ILevel item) {
        if (item.getType() == Level.Type.HOTEL_LEAF) {
            try {
                Integer rating = Integer.parseInt(item.getTitle());

                TextView txtView = (TextView) result.findViewById(R.id.explore_listview_level_text);
                txtView.setVisibility(View.GONE);

                ViewGroup ratingContainer = (ViewGroup) result.findViewById(R.id.explore_listview_level_container);
                ratingContainer.addView(Varia.getRatingView(rating, R.drawable.hotel_star, application));
                return true;
            } catch (NumberFormatException e) {
                // return false
            }
        }

        return false;
    }
}
