/*
 * Maps a titled stop on a tour, with coordinates, a description and an audio reference, to
 * waypoints. It belongs to its tour through tour_id and owns its images.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoints")
public class WayPoint {

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField(columnDefinition =
            "integer references tours(`id`) on update cascade on delete cascade", foreign = true,
            columnName = "tour_id", foreignAutoRefresh = true)
    public Tour tour;
    @DatabaseField
    public String title;
    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;
    @DatabaseField
    public String description;
    @DatabaseField
    public String audio;
    @DatabaseField
    public int sort_order;

    /**
     * The images load lazily through WayPointImage's waypoint field, and no order is set for them.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "waypoint")
    public ForeignCollection<WayPointImage> images;

}
