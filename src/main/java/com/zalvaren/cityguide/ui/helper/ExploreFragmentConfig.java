package com.zalvaren.cityguide.ui.helper;

import com.zalvaren.cityguide.ui.ExploreChildFragment;
import com.zalvaren.cityguide.ui.FavoritesChildFragment;
import com.zalvaren.cityguide.ui.ItemExploreChildFragment;
import com.zalvaren.cityguide.ui.ItemsLevelExploreChildFragment;
import com.zalvaren.cityguide.ui.LevelsLevelExploreChildFragment;

import java.io.Serializable;
import java.util.Date;

/**
 * Stores all information to create a main explore fragment of any kind.
 */
public class ExploreFragmentConfig implements Serializable {

	/** ID for versioning when saving instance states. */
	public static final long serialVersionUID = 1L;

	/** Fragment type to be shown */
	public ExploreChildFragment.ExploreFragmentType type;

	/** Optional parameter for levelID */
	public int levelId;

	/** Optional datasource identifier */
	public String daoName;

	/** Parameter to restrict data to a given datasource */
	public int itemDatasourceId;

	/** Optional parameters for duration of events */
	public Date from;
	/** see {@link #from} */
	public Date to;

	/** Query string used for filtered queries */
	public String query;

	/** Sort type for events */
	public ExploreChildFragment.ItemSortType sortType;

	/** Filter date used by some queries */
	public Date filterDate;

	/** Whether events are omitted */
	public boolean omitEvents;

	public static ExploreChildFragment getInstanceFromConfig(final ExploreFragmentConfig cfg)
	{
		ExploreChildFragment fragment;
		// A null type throws here; the types not listed fall back to a level list.
		switch (cfg.type) {
		case Level_List:
		case EventLevel_List:
			fragment = new LevelsLevelExploreChildFragment();
			break;
		case Item_List:
		case EventItem_List:
		case Custom_All:
		case Custom_All_Events:
		case Custom_ArroundMe:
			fragment = new ItemsLevelExploreChildFragment();
			break;
		case Favourites_List:
			fragment = new FavoritesChildFragment();
			break;
		case Item_Detail:
		case Item_Detail_Favourite:
		case Item_Detail_Ticker:
			fragment = new ItemExploreChildFragment();
			break;
		default:
			fragment = new LevelsLevelExploreChildFragment();
			break;
		}
		// Every field of the config is copied into the fragment, including those that are null or
		// 0 for this type.
		fragment.setFragmentType(cfg.type);
		fragment.setItemDatasourceId(cfg.itemDatasourceId);
		fragment.setDurationFrom(cfg.from);
		fragment.setDurationTo(cfg.to);
		fragment.setLevelId(cfg.levelId);
		fragment.setIdentifier(cfg.daoName);
		fragment.setQuery(cfg.query);
		fragment.setSortType(cfg.sortType);
		fragment.setFilterDate(cfg.filterDate);
		fragment.setOmitEvents(cfg.omitEvents);
		return fragment;
	}

	/**
	 * This is the reverse of getInstanceFromConfig(); a field added here must also be set there,
	 * or it is lost on restore.
	 */
	public static ExploreFragmentConfig generateConfig(final ExploreChildFragment fragment)
	{
		final ExploreFragmentConfig cfg = new ExploreFragmentConfig();
		cfg.type = fragment.getFragmentType();
		cfg.levelId = fragment.getLevelId();
		cfg.daoName = fragment.getIdentifier();
		cfg.itemDatasourceId = fragment.getItemDatasourceId();
		cfg.from = fragment.getDurationFrom();
		cfg.to = fragment.getDurationTo();
		cfg.query = fragment.getQuery();
		cfg.sortType = fragment.getSortType();
		cfg.filterDate = fragment.getFilterDate();
		cfg.omitEvents = fragment.isOmitEvents();
		return cfg;
	}


}
