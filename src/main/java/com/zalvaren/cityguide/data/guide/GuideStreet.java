/*
 * ORMLite entity for the street table, forming a tree through parent and children, with ways and
 * items attached to each street. To guide lists, every street has the streets category and the
 * street item type, and it counts as a leaf only when it has no child streets.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvaren.cityguide.data.GenericItem;

@DatabaseTable(tableName = "street", 
		daoClass = GuideStreetDaoImpl.class)
public class GuideStreet implements GenericGuideItem, GenericItem{
	
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public Integer id;

	@DatabaseField(canBeNull = false, index = true)
	public String name;

	@DatabaseField(canBeNull = false)
	public String location_lat;

	@DatabaseField(canBeNull = false)
	public String location_lon;

	@DatabaseField(foreign = true, 
					foreignAutoRefresh = true,
					index = true,
					columnDefinition="integer references street (`id`) on update cascade on delete cascade")
	public GuideStreet parent;

	/**
	 * Child streets, sorted by name and matched through their parent field.
	 */
	@ForeignCollectionField(eager = false, orderColumnName = "name", 
										   foreignFieldName = "parent")
	public ForeignCollection<GuideStreet> children;

	@ForeignCollectionField(eager = false)
	public ForeignCollection<GuideWay> ways;

	@ForeignCollectionField(eager = false, foreignFieldName = "street")
	public ForeignCollection<GuideItem> items;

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
		return CategoryType.streets;
	}
	@Override
	public GuideItemType getItemType() {
		return GuideItemType.street;
	}
	@Override
	public boolean isLeafNode() {
		// children is lazy (eager = false), so this check queries the database on each call; a
		// null collection, as on an object not loaded through ORMLite, counts as a leaf.
		return (null == children || children.isEmpty());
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
	public ItemType getExploreItemType() {
		return GenericItem.ItemType.GUIDE_ITEM;
	}
}
