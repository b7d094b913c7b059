/*
 * ORMLite entity for the info table: a named value attached to one GuideItem and reached from
 * GuideItem.infos. The parent column must be set, and its cascade rules remove info rows along
 * with their item where foreign keys are enforced.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "info")
public class GuideInfo {
	
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public Integer id;
	
	@DatabaseField(canBeNull = false)
	public String name;
	
	@DatabaseField(canBeNull = false)
	public String value;
	
	@DatabaseField(dataType=DataType.ENUM_INTEGER)
	public InfoType type;
	
	@DatabaseField(columnName = "parent_id", 
					foreign = true, 
					foreignAutoRefresh = true,
					columnDefinition = "integer not null references item(`id`) on update cascade on delete cascade")
	public GuideItem parent;
}
