/*
 * Groups rows under sticky headers by the calendar day each entry starts, and adds an "until" end
 * date to each row's subtext. getView lets GenericItemAdapter build and fill the row, then
 * overwrites the subtext, which replaces any distance text set there. getHeaderId keys each group
 * by the start date with its time removed through Varia, and getHeaderView shows that start date,
 * or the "today" string. Every entry is cast to Item, so the list may hold only Item entries.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.ui.helper.Varia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DateStickyItemAdapter extends GenericItemAdapter implements StickyListHeadersAdapter {

    private CityGuideApplication app;
    private SimpleDateFormat dateFormat;

    /**
     * One day is 86,400,000 ms, which still fits in an int.
     */
    private static final int MS_PER_DAY = 24 * 60 * 60 * 1000;

    public DateStickyItemAdapter(List<GenericItem> items, CityGuideApplication app, ItemTitleGenerator titleGenerator) {
        super(items, app, titleGenerator);
        this.app = app;
        // One formatter serves both the header dates and the "until" text, in the default locale.
        dateFormat = new SimpleDateFormat("EE, d MMM, yyyy", Locale.getDefault());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The parent fills title, category, thumbnail and distance; only the subtext is changed
        // afterwards.
        View line = super.getView(position, convertView, parent);

        String text = "";

        TextView textView = (TextView) line.findViewById(R.id.explore_listview_item_subtext);
        Item item = (Item) getItem(position);

        // The "until" line shows only when the end lies after the start, so single-moment items
        // and items with no end get an empty subtext.
        if (item.duration_to != null && item.duration_to.after(item.duration_from)) {
            text = "" + app.getString(R.string.until) + " " + dateFormat.format(item.duration_to);
        }

        textView.setText(text);

        return line;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView text;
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

        Item item = (Item) getItem(position);

        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();

        // today holds the moment exactly one day before now.
        today.setTime(now.getTime() - MS_PER_DAY);

        String headerText = dateFormat.format(item.duration_from);

        // The window is the past 24 hours, not the calendar day: a start three hours ago shows
        // "today", while a start 30 hours ago, or any start later than now, shows its formatted
        // date.
        if (today.before(item.duration_from) && now.after(item.duration_from)) {
            headerText = app.getString(R.string.today);
        }

        text.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        Item item = (Item) getItem(position);

        // Each start day is its own header, so two items on the same day at different times share
        // one header.
        return Varia.removeTimeFromDate(item.duration_from).getTime();
    }
}
