/*
 * Base list adapter over a list of GenericItem that picks a level layout or an item layout per row
 * and reuses a recycled view only when it was built for the same layout. After filling a row
 * through the abstract fill methods it sets the separator lines from the row's position.
 * Subclasses must call setDescriptions before the first getView. The app argument of the
 * constructor is not kept.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.data.GenericItem;

import java.util.List;

public abstract class GenericItemBaseAdapter extends CGBaseAdapter {

    /**
     * Holds one layout id and the ids of its top, full bottom and partial bottom separator views.
     */
    public class GenItemLayoutDescription {
        int layoutResId;
        int layoutTopSepResId;
        int layoutBottomSepResId;
        int layoutBottomPartialSepResId;
    }

    private final List<GenericItem> mItems;
    GenItemLayoutDescription levelDescription;
    GenItemLayoutDescription itemDescription;

    public GenericItemBaseAdapter(List<GenericItem> items, CityGuideApplication app) {
        mItems = items;
    }

    public void setDescriptions(GenItemLayoutDescription levelDes, GenItemLayoutDescription itemDes) {
        this.levelDescription = levelDes;
        this.itemDescription = itemDes;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        GenericItem exploreItem = mItems.get(position);

        final ViewGroup result;

        GenItemLayoutDescription description = itemDescription;

        if (exploreItem.getExploreItemType() == GenericItem.ItemType.LEVEL) {
            description = levelDescription;
        }

        // A view is reused only when its tag is the same description object, so a level view is
        // never filled as an item row.
        if (convertView == null) {
            result = (ViewGroup)inflateLayout(parent, description.layoutResId);
            result.setTag(description);
        } else if (convertView.getTag() != description) {
            result = (ViewGroup) inflateLayout(parent, description.layoutResId);
            result.setTag(description);
        } else {
            // Reused views are cast to LinearLayout, so both layout roots must be LinearLayout.
            result = (LinearLayout) convertView;
        }

        if (exploreItem.getExploreItemType() == GenericItem.ItemType.LEVEL) {
            fillLevelView(result, exploreItem, position);
        } else {
            fillItemView(result, exploreItem, position);
        }

        adjustSeperatorLines(result, position, description.layoutTopSepResId, description.layoutBottomSepResId, description.layoutBottomPartialSepResId);

        return result;
    }

    private View inflateLayout(ViewGroup parent, int resIdLayout) {

        return LayoutInflater.from(parent.getContext()).inflate(resIdLayout, parent, false);
    }

    /**
     * All three separators are reset first because a recycled view keeps its old visibility. With
     * three rows, row 0 shows the top and partial lines, row 1 the partial line and row 2 the full
     * bottom line; a single row shows the top and full lines.
     */
    private void adjustSeperatorLines(ViewGroup view, int position, int topSeperatorRes, int bottomFullSeperatorRes, int bottomPartialSeperatorRes) {

        view.findViewById(topSeperatorRes).setVisibility(View.GONE);
        view.findViewById(bottomPartialSeperatorRes).setVisibility(View.VISIBLE);
        view.findViewById(bottomFullSeperatorRes).setVisibility(View.GONE);

        if (position == 0) {
            view.findViewById(topSeperatorRes).setVisibility(View.VISIBLE);
        }

        if (position >= getCount() - 1) {
            view.findViewById(bottomPartialSeperatorRes).setVisibility(View.GONE);
            view.findViewById(bottomFullSeperatorRes).setVisibility(View.VISIBLE);
        }
    }

    protected abstract void fillItemView(ViewGroup container, GenericItem genItem, int position);

    protected abstract void fillLevelView(ViewGroup container, GenericItem genItem, int position);
}
