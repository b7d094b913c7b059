/*
 * Splits the list under two sticky headers, one for guide items and one for every other entry,
 * with rows built by GenericItemAdapter. getHeaderView shows the "guide" or "explore" string and
 * getHeaderId returns the matching ids 1 and 0. The header layout is the one the alphabetic
 * adapter uses.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ItemTypeStickyItemAdapter extends GenericItemAdapter implements StickyListHeadersAdapter {


    /**
     * Kept for reading the header strings; it is also passed to the parent.
     */
    private CityGuideApplication app;

    public ItemTypeStickyItemAdapter(List<GenericItem> items, CityGuideApplication app, ItemTitleGenerator titleGenerator) {
        super(items, app, titleGenerator);

        this.app = app;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView text;
        // A header is inflated only when none is recycled; both branches find the same title view.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater
                    .inflate(R.layout.listview_stickyheader_alphabetic, parent, false);

            text = (TextView) convertView
                    .findViewById(R.id.listview_stickyheader_title);
        } else {
            text = (TextView) convertView
                    .findViewById(R.id.listview_stickyheader_title);
        }

        GenericItem item = (GenericItem) getItem(position);

        if (item.getExploreItemType() == GenericItem.ItemType.GUIDE_ITEM) {
            text.setText(app.getResources().getString(R.string.guide));
        } else {
            text.setText(app.getResources().getString(R.string.explore));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        GenericItem item = (GenericItem) getItem(position);

        // Guide items form one header group and every other type the explore group, as their
        // header texts do.
        return item.getExploreItemType() == GenericItem.ItemType.GUIDE_ITEM ? 1 : 0;
    }

}
