/*
 * ORMLite entity for the node table: one coordinate pair, stored as text, that must belong to a
 * GuideWay through the indexed parent column, with cascade rules tying it to that way's row.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "node")
public class GuideNode {

	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public Integer id;

	@DatabaseField(canBeNull = false)
	public String location_lat;

	@DatabaseField(canBeNull = false)
	public String location_lon;

	@DatabaseField(foreign = true, 
					foreignAutoRefresh = true, 
					index = true,
					columnDefinition = "integer not null references way (`id`) on update cascade on delete cascade")
	public GuideWay parent;

}
