/*
 * ORMLite entity for the item table: a single place with text coordinates, a type, an optional
 * category and street, and attached GuideInfo rows. It reports itself as a leaf to guide lists and
 * as a GUIDE_ITEM to explore views, and it takes its category kind from its category's icon.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvaren.cityguide.data.GenericItem;

@DatabaseTable(daoClass = GuideItemDaoImpl.class,
				tableName = "item")
public class GuideItem implements GenericGuideItem, GenericItem {
	
	
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public Integer id;

	@DatabaseField
	public String name;

	/**
	 * Stored as the enum ordinal, so reordering GuideItemType changes the meaning of rows already
	 * stored.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER)
	public GuideItemType type;

	@DatabaseField(canBeNull = false)
	public String location_lat;

	@DatabaseField(canBeNull = false)
	public String location_lon;

	/**
	 * This is a primitive long, so an unset value is written as 0, not null; GuideItemDaoImpl
	 * looks items up by this column.
	 */
	@DatabaseField(canBeNull = false)
	public long node_id;

	@DatabaseField(columnName="category_id", 
			foreign = true, 
			foreignAutoRefresh = true,
			columnDefinition = "integer references category(`id`) on update cascade on delete cascade")
	public GuideCategory category;

	@DatabaseField(columnName = "street_id", 
				foreign = true, 
				foreignAutoRefresh = true,
				columnDefinition = "integer references street(`id`) on update cascade on delete cascade")
	public GuideStreet street;

	@ForeignCollectionField(eager = false)
	public ForeignCollection<GuideInfo> infos;

	@Override
	public String getName() {
		return name;
	}
	@Override
	public Integer getId() {
		return id;
	}
	@Override
	public CategoryType getCategoryType() {
		// Example: an item whose category has icon cafe reports cafe, and an item with no category
		// reports null.
		return (null != category) ? category.icon : null;
	}
	@Override
	public boolean isLeafNode() {
		return true;
	}
	@Override
	public String getLatitude() {
		return location_lat;
	}
	@Override
	public String getLongitude() {
		return location_lon;
	}
	@Override
	public GuideItemType getItemType() {		
		return type;
	}
	@Override
	public ItemType getExploreItemType() {
		return GenericItem.ItemType.GUIDE_ITEM;
	}
}
