package com.zalvaren.cityguide.ui.adapters;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.ui.map.MapHelper;
import com.zalvaren.cityguide.util.Unit;

import java.util.List;

import org.mapsforge.core.model.GeoPoint;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Groups items sorted by distance under sticky headers, one per whole kilometre or mile from the
 * current location, e.g. "0 - 1 km", "1 - 2 km". Items without a valid position, or all items
 * while no location is known, fall under a single blank header.
 */
public class DistanceStickyItemAdapter extends GenericItemAdapter implements StickyListHeadersAdapter {

    private static final String DEAFAULT_TITLE = " ";

    /**
     * Header id of items without a distance. No whole-unit distance on Earth comes near it, so it
     * never collides with a real span.
     */
    private static final long NO_DISTANCE = Long.MAX_VALUE;

    private CityGuideApplication app;

    public DistanceStickyItemAdapter(List<GenericItem> items, CityGuideApplication app, ItemTitleGenerator titleGenerator) {
        super(items, app, titleGenerator);
        this.app = app;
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

        long distance = getHeaderId(position);
        String headerText = DEAFAULT_TITLE;

        if (distance != NO_DISTANCE) {
            // E.g. id 2 gives "2 - 3 km", or "2 - 3 mi" under the miles setting.
            headerText = distance + " - " + (distance + 1) + (app.getDistanceUnit() == Unit.Miles ? " mi" : " km");
        }

        text.setText(headerText);

        return convertView;
    }

    /**
     * The whole kilometres or miles from the current location, so items of one span share a
     * header.
     */
    @Override
    public long getHeaderId(int position) {

        // The cast expects every entry to be an Item; any other GenericItem throws
        // ClassCastException.
        Item item = (Item) getItem(position);
        // Read on every call, so headers follow the latest fix. A null location puts every item
        // under the blank header.
        Location location = app.getLocation();
        GeoPoint point = MapHelper.convertStringToGeoPoint(item.location_lat, item.location_lon);

        if (location == null || !MapHelper.isValidPoint(point)) {
            return NO_DISTANCE;
        }

        double kilometers = MapHelper.sphericalDistanceInMeters(point.getLongitude(), point.getLatitude(),
                location.getLongitude(), location.getLatitude()) / 1000;

        // The cast truncates toward zero: 1.9 km gives 1, which reads "1 - 2 km".
        return (long) (app.getDistanceUnit() == Unit.Miles ? MapHelper.kilometersToMiles(kilometers) : kilometers);
    }
}
