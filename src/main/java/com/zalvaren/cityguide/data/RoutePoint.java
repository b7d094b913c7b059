/*
 * Maps one point of a tour's track, with latitude, longitude and elevation, to routepoints. The
 * collection in Tour sets no order column, so sort_order is not applied when the collection loads.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "routepoints")
public class RoutePoint {


    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnDefinition = "integer references tours(`id`) on update cascade on delete cascade",
            foreign = true, columnName = "tour_id", foreignAutoRefresh = true)
    public Tour tour;
    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;
    @DatabaseField
    public double elevation;
    @DatabaseField
    public int sort_order;

}
