/*
 * Maps an image file name to the waypoint it belongs to; the indexed waypoint_id cascades, so
 * deleting a waypoint removes its image rows.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint_images")
public class WayPointImage {

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnDefinition = "integer references waypoints(`id`) on update cascade on delete cascade",
            index = true, foreign = true, foreignAutoRefresh = true, columnName = "waypoint_id")
    public WayPoint waypoint;
    @DatabaseField
    public String filename;

}
