package com.zalvaren.cityguide.data;

import java.util.Collection;

/**
 * A node of the explore tree: a database level or the fixed guide root.
 */
public interface ILevel extends GenericItem {

    int getId();

    String getTitle();

    String getSubTitle();

    ILevel getParent();

    /**
     * The wildcard lets children be any ILevel subtype, so callers can only read from the
     * collection.
     */
    Collection<? extends ILevel> getChildren();

    String getImage();

    int getSort_order();

    Level.Type getType();

    Collection<Item> getItems();

    /**
     * Name of the explore database the level comes from.
     */
    String getIdentifier();
}
