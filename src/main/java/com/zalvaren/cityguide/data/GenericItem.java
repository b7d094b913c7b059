package com.zalvaren.cityguide.data;

/**
 * Common view over levels, explore items and guide entries, so one list can hold any of them.
 */
public interface GenericItem {

    /**
     * The ordinal serves as the sticky header id of the search results, one header per type.
     */
    enum ItemType {
        /**
         * The ordinal is used as a header id, so reordering these changes the headers.
         */
        ITEM, LEVEL, GUIDE_ITEM
    }

    ItemType getExploreItemType();

    String getName();
}
