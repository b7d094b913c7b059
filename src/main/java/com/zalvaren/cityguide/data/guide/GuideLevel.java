/*
 * A fixed, empty ILevel that stands for the guide section: id 0, title Guide, no parent, children
 * or items, and type GUIDE. Every getter returns a constant, so all instances behave alike and
 * nothing is loaded from the database.
 */
package com.zalvaren.cityguide.data.guide;

import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;

import java.util.Collection;
import java.util.Collections;

public class GuideLevel implements ILevel {

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getTitle() {
		return "Guide";
	}

	@Override
	public String getSubTitle() {
		return null;
	}

	@Override
	public ILevel getParent() {
		return null;
	}

	@Override
	public Collection<ILevel> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public String getImage() {
		return null;
	}

	@Override
	public int getSort_order() {
		return 0;
	}

	@Override
	public Level.Type getType() {
		return Level.Type.GUIDE;
	}

	@Override
	public Collection<Item> getItems() {
		return Collections.emptyList();
	}

	@Override
	public String getIdentifier() {
		return "";
	}

	@Override
	public GenericItem.ItemType getExploreItemType() {
		return GenericItem.ItemType.LEVEL;
	}
	@Override
	public String getName() {		
		return getTitle();
	}
}
