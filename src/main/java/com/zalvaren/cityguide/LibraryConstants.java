/*
 * Shared keys and values used across the app: intent actions and filters, intent extra and bundle
 * keys, numeric tab ids and string tab tags, a layout ratio and OSM address keys. It also builds
 * three ready-made Intents that switch to the map, discover or info tab. As interface fields, all
 * of these are implicitly public, static and final.
 */
package com.zalvaren.cityguide;

import android.content.Intent;

public interface LibraryConstants {

    String INTENT_ACTION_DOWNLOAD_COMPLETE = "com.zalvaren.cityguide.DOWNLOAD_COMPLETE";

    /**
     * Extras
     */
    String INTENT_EXTRA_SWITCH_TAB = "TAB";

    String INTENT_EXTRA_SHOW_ALL = "showAll";

    String INTENT_EXTRA_AROUND_ME = "aroundMe";

    String INTENT_EXTRA_LEVEL = "level";

    String INTENT_EXTRA_LEVEL_DAO = "levelDao";

    String INTENT_EXTRA_START_UPDATE = "startUpdate";

    /**
     * Intent Filters
     */
    String INTENT_GEO_LOCATION = "com.zalvaren.cityguide.SHOW_LOCATION";
    String INTENT_MULTIPLE_GEO_LOCATIONS = "com.zalvaren.cityguide.SHOW_MULTIPLE_LOCATIONS";

    String INTENT_GUIDE_ITEM = "com.zalvaren.cityguide.SHOW_GUIDE_ITEM";

    String INTENT_SWITCH_TAB = "com.zalvaren.cityguide.SWITCH_TAB";

    String INTENT_START_UPDATE = "com.zalvaren.cityguide.START_UPDATE";

    String INTENT_UPDATED_CONTENT = "com.zalvaren.cityguide.UPDATET_CONTENT";

    /**
     * Numeric tab ids run from 0 to 4, matching NUMBER_OF_TABS; the string TAB_ constants below
     * name the same tabs for intents and saved settings.
     */
    int TAB_ID_MAP = 0;

    int TAB_ID_TOUR = 1;

    int TAB_ID_DISCOVER = 2;

    int TAB_ID_FAVORITES = 3;

    int TAB_ID_INFO = 4;

    String BUNDLE_EXTRA_POSITION_LAT = "positionLat";

    String BUNDLE_EXTRA_POSITION_LON = "positionLon";

    String BUNDLE_EXTRA_ZOOM_LEVEL = "zoomLevel";


    String BUNDLE_EXTRA_SPOT_TO_FOCUS = "spotToFocuss";

    String BUNDLE_EXTRA_GET_SPOT_NUM = "getSpotWithNum";

    String BUNDLE_EXTRA_TOUR_ID = "tourId";

    String BUNDLE_EXTRA_NUM_SAVED_SPOTS = "numSavedSpots";

    String BUNDLE_EXTRA_GET_FOCUSSED_SPOT = "getFocussedSpot";

    String TOURS_IDENTIFIER = "tours";
    String TICKER_IDENTIFIER = "ticker";


    // number of tabs in use
    int NUMBER_OF_TABS = 5;

    /**
     * The qualified reference to TAB_MAP, declared further down, works because it is a
     * compile-time constant. These Intent objects are single shared instances, so changing their
     * extras affects every user.
     */
    Intent INTENT_SWITCH_TO_MAP =
            new Intent(INTENT_SWITCH_TAB).putExtra(INTENT_EXTRA_SWITCH_TAB,
                    LibraryConstants.TAB_MAP);

    Intent INTENT_SWITCH_TO_DISCOVER =
            new Intent(INTENT_SWITCH_TAB).putExtra(INTENT_EXTRA_SWITCH_TAB,
                    LibraryConstants.TAB_DISCOVER);

    String INTENT_EXTRA_GUIDE_ITEM = "guideItem";
    String INTENT_EXTRA_GUIDE_ADDRESSES = "addresses";
    String INTENT_EXTRA_GUIDE_POIS = "pois";
    String INTENT_EXTRA_GUIDE_ITEMS = "items";
    String INTENT_EXTRA_GUIDE_CATEGORY = "category";
    String INTENT_EXTRA_ITEM = "item";
    String INTENT_EXTRA_GUIDE_STREET = "street";
    String INTENT_EXTRA_ITEM_FROM_DATE = "fromDate";
    String INTENT_EXTRA_ITEM_TO_DATE = "toDate";
    String INTENT_EXTRA_MAP_SPOT = "mapSpot";
    /**
     * Uses the same "street" key as INTENT_EXTRA_GUIDE_STREET, so both names read and write the
     * same extra.
     */
    public String INTENT_EXTRA_STREET_ITEM = "street";

    Intent INTENT_SWITCH_TO_INFO =
            new Intent(INTENT_SWITCH_TAB).putExtra(INTENT_EXTRA_SWITCH_TAB,
                    LibraryConstants.TAB_INFO);

    String TAB_MAP = "map";
    String TAB_TOUR = "tour";
    String TAB_DISCOVER = "discover";
    String TAB_FAVORITES = "favorites";
    String TAB_INFO = "info";

    /**
     * If no search query was executed (so empty query and the poi list has to
     * be shown instead)
     */
    String SEARCH_QUERY_NONE = "";
    String INTENT_EXTRA_APPLICATION = "application";

    /**
     * Specify the ratio of the screen height the map should use for the top
     * of the detail screens.
     */
    float GUIDE_DETAIL_MAP_HEIGHT_RATIO = 0.3f;

    /**
     * Predefined keys of OSM maps
     */
    String GUIDE_KEY_STREET = "addr:street";
    String GUIDE_KEY_NUMBER = "addr:housenumber";
    String GUIDE_KEY_POST_CODE = "addr:postcode";
    String GUIDE_KEY_CITY = "addr:city";

}
