/*
 * Common view over categories, items and streets, so one list can show them together and tell
 * leaves from branches.
 */
package com.zalvaren.cityguide.data.guide;

public interface GenericGuideItem {
	public CategoryType getCategoryType();
	public String getName();
	public boolean isLeafNode();
	public Integer getId();
	public String getLatitude();
	public String getLongitude();
	public GuideItemType getItemType();
}
