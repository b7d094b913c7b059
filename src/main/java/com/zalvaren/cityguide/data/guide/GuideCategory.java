/*
 * ORMLite entity for the category table, forming a tree: a row with no parent is a root, child
 * categories point back through parent, and items hang off each category. As a GenericGuideItem it
 * is never a leaf and has no coordinates or item type, so those getters return null and callers
 * must allow for that.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "category", 
		daoClass = GuideCategoryDaoImpl.class)
public class GuideCategory implements GenericGuideItem{
	
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public Integer id;

	@DatabaseField(canBeNull = false)
	public String name;

	@DatabaseField(unique = false, canBeNull = false, dataType = DataType.ENUM_INTEGER)
	public CategoryType icon;

	/**
	 * No columnName is given, so ORMLite names this foreign column parent_id, which is the column
	 * GuideCategoryDaoImpl.getCategories filters on.
	 */
	@DatabaseField(canBeNull = true, index = true, foreign = true, foreignAutoRefresh = true,
					columnDefinition="integer references category (`id`) on update cascade on delete cascade")
	public GuideCategory parent;

	@ForeignCollectionField(eager = false, orderColumnName = "name", 
							foreignFieldName = "parent")
	public ForeignCollection<GuideCategory> children;
	
	/**
	 * No foreignFieldName is given, so ORMLite links this through GuideItem's single GuideCategory
	 * field, category.
	 */
	@ForeignCollectionField(eager = false, orderColumnName = "name")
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
		return icon;
	}
	@Override
	public boolean isLeafNode() {
		return false;
	}
	@Override
	public String getLatitude() {	
		return null;
	}
	@Override
	public String getLongitude() {	
		return null;
	}
	@Override
	public GuideItemType getItemType() {		
		return null;
	}
}
