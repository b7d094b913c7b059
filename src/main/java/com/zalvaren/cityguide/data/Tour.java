/*
 * Maps a tour to the tours table and ties together its route points and waypoints, whose rows
 * reference it through tour_id and are deleted with it.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tours")
public class Tour {


    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String description;
    @DatabaseField
    public String image;

    /**
     * Both collections are lazy and are found through the tour field of RoutePoint and WayPoint.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "tour")
    public ForeignCollection<RoutePoint> routepoints;
    @ForeignCollectionField(eager = false, foreignFieldName = "tour")
    public ForeignCollection<WayPoint> waypoints;

}
