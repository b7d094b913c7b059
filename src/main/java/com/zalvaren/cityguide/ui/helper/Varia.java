package com.zalvaren.cityguide.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.ui.ExploreChildFragment;
import com.zalvaren.cityguide.ui.ExploreChildFragment.ExploreFragmentType;
import com.zalvaren.cityguide.ui.ExploreChildFragment.ItemSortType;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class Varia {

    public static int convertDpToPixel(int dp, Resources r) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 1.5 gives 15.5, which becomes 15, and at density 1.33 gives 13.8, which becomes 13.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Create a horizontal linear layout and add (dynamically) images to the
     * view. Number of images is defined by given number rating. If rating
     * equals 2, the layout will have two images.
     *
     * @param rating      given number, defining how much images will be added to the view
     * @param drawableRes the drawable images id
     * @param ctx         the context used to create the views
     * @return the layout holding the rating images
     */
    public static View getRatingView(int rating, int drawableRes, Context ctx) {
        LinearLayout horizontalLayout = new LinearLayout(ctx);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        // A rating of zero or below yields an empty layout.
        for (int i = 0; i < rating; i++) {
            ImageView img = new ImageView(ctx);
            img.setImageResource(drawableRes);
            horizontalLayout.addView(img);
        }
        return horizontalLayout;
    }

    /**
     * Replaces the URL spans of the given text view by spans without underline.
     *
     * @param textView the text view whose links are changed
     */
    public static void removeUnderlineFromTextView(TextView textView) {
        try {
            // Links are replaced in place only when the text is Spannable. Any other text type
            // throws a ClassCastException, which is swallowed, so the view is left unchanged.
            Spannable text = (Spannable) textView.getText();
            URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.removeSpan(span);
                // The replacement span covers the same range as the removed one, so the clickable
                // region and URL stay the same.
                span = new URLSpanNoUnderline(span.getURL());
                text.setSpan(span, start, end, 0);
            }
        } catch (Exception e) {

        }

    }

    public static boolean isPhoneLocationSettingEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            // Each provider is queried separately, so a provider that throws, for example when it
            // is absent, counts as disabled without hiding the other one.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled | network_enabled;
    }

    public static void showNoLoactionAvailableDialog(Fragment f) {
        // The dialog needs the fragment's activity, which is only available while the fragment is
        // added; otherwise nothing is shown.
        if (f.isAdded()) {
            new AlertDialog.Builder(f.getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.no_location_title)
                    .setMessage(R.string.no_location_text)
                    .setPositiveButton(R.string.ok,
                            new dialogButtonOkListener()).show();
        }

    }

    /**
     * Query the corresponding layer height in pixel
     *
     * @param act activity
     * @return current layer height in pixel according to the current device
     */
    public static int getAppHeight(Activity act) {
        Rect rectangle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        // The visible frame excludes the status bar and other system decorations, so this height
        // is smaller than the full display height.
        return rectangle.bottom - rectangle.top;
    }

    public static int getAppWidth(Activity act) {
        Rect rectangle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.right - rectangle.left;
    }

    /**
     * Truncate time information of a date
     *
     * @param d the date
     * @return the truncated date
     */
    public static Date removeTimeFromDate(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        // Setting AM_PM and HOUR to 0 gives midnight in the default time zone. For example, 14:35
        // on a date becomes 00:00 on that same date.
        calendar.set(Calendar.AM_PM, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Generate the configuration to inspect an item with the given datasource
     * id (which defines the specific content database). The related item is
     * shown on the topmost and represents the currently explored content by the
     * user.
     * <p/>
     * The list of fragments will have the content view that will also be
     * available through the explore step by step in the root activity.
     *
     * @param itemDatasourceId the item to inspect
     * @return the fragment configurations leading to the inspected item
     */
    public static List<ExploreFragmentConfig> generateStackToItem(
            int itemDatasourceId, DataManager dataManger) {
        // Configurations are prepended, so the list runs from the root at index 0 to the item
        // detail at the end. An unknown id returns an empty list.
        List<ExploreFragmentConfig> res = new LinkedList<ExploreFragmentConfig>();
        Item inspected = dataManger.getItemByDataSourceId(itemDatasourceId);

        if (inspected != null) {
            // create detail view config
            ExploreFragmentConfig config = generateItemDetailConfig(
                    itemDatasourceId, dataManger);

            res.add(0, config);

            Date filterDate = Calendar.getInstance().getTime();
            Level topLevel = inspected.parent;

            int count = 0;
            // Set once the climb reaches an event leaf, so that level and every level above it
            // get the event types and the date sort, as when they are opened from the top.
            boolean isEventLevel = false;

            while (topLevel != null) {
                // The first parent reached is the item's own level and gets a list type; every
                // higher ancestor gets a level-list type.
                count++;
                if (topLevel.getType() == Level.Type.EVENT_LEAF) {
                    isEventLevel = true;
                }
                config = new ExploreFragmentConfig();
                config.daoName = inspected.daoIdentifier;
                config.levelId = topLevel.getId();
                config.filterDate = filterDate;
                config.query = "";
                config.sortType = ItemSortType.Alphabetic;

                if (isEventLevel) {
                    config.sortType = ExploreChildFragment.ItemSortType.Date;
                }

                // first level must show either item_list or event list otherwise
                // all other definetly to level fragments
                if (count == 1) {
                    config.type = ExploreFragmentType.Item_List;
                    if (isEventLevel) {
                        config.type = ExploreFragmentType.EventItem_List;
                    }
                } else {
                    config.type = ExploreFragmentType.Level_List;
                    if (isEventLevel) {
                        config.type = ExploreFragmentType.EventLevel_List;
                    }
                }

                res.add(0, config);
                // The loop climbs until getParent returns null, so it needs the level hierarchy to
                // be free of cycles.
                topLevel = (Level) topLevel.getParent();
            }

            // top level is a root level: Use root fragment
            config = new ExploreFragmentConfig();
            config.type = ExploreFragmentType.Level_List;
            config.query = "";
            // This root entry carries no level id, dao name or filter date.
            res.add(0, config);
        }

        return res;
    }

    public static ExploreFragmentConfig generateItemDetailConfig(
            int itemDatasourceId, DataManager dataManger) {
        Item inspected = dataManger.getItemByDataSourceId(itemDatasourceId);

        ExploreFragmentConfig config = null;
        if (inspected != null) {
            config = new ExploreFragmentConfig();

            Date filterDate = Calendar.getInstance().getTime();
            Level topLevel = inspected.parent;

            boolean isEventLevel = false;

            // This assumes every item found has a parent level; a null parent throws a
            // NullPointerException here.
            if (topLevel.getType() == Level.Type.EVENT_LEAF) {
                isEventLevel = true;
            }

            config.query = "";
            config.levelId = topLevel.getId();
            config.itemDatasourceId = itemDatasourceId;
            config.daoName = inspected.daoIdentifier;
            config.filterDate = filterDate;
            config.sortType = ItemSortType.Alphabetic;

            if (isEventLevel) {
                config.sortType = ExploreChildFragment.ItemSortType.Date;
            }

            config.type = ExploreFragmentType.Item_Detail;
        }

        return config;
    }

    static class dialogButtonOkListener implements
            android.content.DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }

    }
}
