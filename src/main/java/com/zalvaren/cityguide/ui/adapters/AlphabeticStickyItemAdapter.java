/*
 * Groups list rows under sticky headers by the first character of each entry's name, with the rows
 * themselves built by GenericItemAdapter. getHeaderId gives the group key, which is that character
 * upper-cased with the default locale, and getHeaderView shows the character as it stands in the
 * name. Entries with a null or empty name fall into one group keyed and titled by a single space.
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
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AlphabeticStickyItemAdapter extends GenericItemAdapter implements StickyListHeadersAdapter {

    /**
     * Serves as both the header text and the header id source for entries without a name.
     */
    private static final String DEAFAULT_TITLE = " ";

    public AlphabeticStickyItemAdapter(List<GenericItem> items, CityGuideApplication app, ItemTitleGenerator titleGenerator) {
        super(items, app, titleGenerator);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView text;
        // A new header is inflated only when there is no view to recycle; both branches then look
        // up the same title view.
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

        String headerText = DEAFAULT_TITLE;

        if ((item.getName() != null) && (item.getName().length() > 0)) {
            // Takes the first character of the name unchanged and turns it into a String, so a
            // name "bridge" gives the header "b".
            headerText = "" + item.getName().subSequence(0, 1).charAt(0);
        }

        text.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        GenericItem item = (GenericItem) getItem(position);

        if ((item.getName() != null) && (item.getName().length() > 0)) {
            // The id is the upper-cased first character widened to long, so "bridge" and "Bridge"
            // both give 'B', which is 66.
            return item.getName().toUpperCase(Locale.getDefault()).subSequence(0, 1).charAt(0);
        }

        // A space gives the id 32 for all unnamed entries.
        return DEAFAULT_TITLE.charAt(0);
    }
}
