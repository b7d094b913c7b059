/*
 * Base for the explore list and detail screens. It loads levels and items through the data
 * manager, keeping an unfiltered list and a working list that string and date filters narrow.
 * Active filters are held as bit flags; clearing one restores the unfiltered list and re-applies
 * the other. The working list is sorted in place. List state is saved and restored through an
 * ExploreFragmentContext, and changes are written back to the parent's stack config. tryLoadLevel
 * must run before loadLevel or loadAllItemsFromLevel, which read the level field.
 */
package com.zalvaren.cityguide.ui;

import android.util.SparseArray;

import com.j256.ormlite.dao.CloseableIterator;
import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.ui.adapters.GenericItemAdapter;
import com.zalvaren.cityguide.ui.helper.ChildFragmentContext;
import com.zalvaren.cityguide.ui.helper.SortHelper;
import com.zalvaren.cityguide.ui.helper.Varia;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExploreChildFragment extends ChildFragment<ExploreChildFragment.ExploreFragmentType> {

	/**
	 * Null means no level was found or given; the loaders then fall back to the top levels.
	 */
	protected Level level = null;
	private String identifier;
	private int levelId;
	private int itemDatasourceId;
	
	private int indexInList = 0;
	/**
	 * loadedItemList is the working list that filters replace; unfilteredLoadedItemList is what
	 * clearFilterFromList restores.
	 */
	private List<GenericItem> loadedItemList = Collections.emptyList();
	private List<GenericItem> unfilteredLoadedItemList = Collections.emptyList();
	
	private String query = "";
	private ListFilterType filterType = new ListFilterType();
	private ItemSortType sortType;

	/**
	 * When true, items of EVENT_LEAF levels are left out of the recursive collection.
	 */
	private boolean omitEvents = false;

    private Date filterDate;
    private Date from;
    private Date to;
    
    /**
     * The date filter defaults to the moment the fragment is constructed.
     */
    public ExploreChildFragment() {
        Calendar c = Calendar.getInstance();
        setFilterDate(c.getTime());
    }
    
    /**
	 * The types of SORTING which can be applied to a LIST.
	 */
	public enum ItemSortType implements Serializable {
		Alphabetic,
		Distance,
		Date;
	}
	
	/**
	 * This Class describes the Filter Types which are applied to a List
	 *
	 */
	public class ListFilterType implements Serializable{
		private static final long serialVersionUID = 1L;

		/**
		 * Flags combine bitwise, e.g. String | Date = 0x3; CLEAR_ALL covers the low 16 bits, so
		 * clearing with it drops every defined flag.
		 */
		public static final int CLEAR_ALL = 0xffff;
		public static final int None = 0x0;
		public static final int String = 0x1;
		public static final int Date = 0x2;
		
		private int value = 0;
		
		private ListFilterType() {
		}

		public int getValue(){
			return value;
		}
		
		/**
		 * ORs the flag in; setting 0x1 and then 0x2 gives 0x3.
		 */
		public void setFilterType(int type) {
			value |= type;
		}
		
		public void clearFilterType(int type) {
			value &= ~type;
		}
		
		/**
		 * True when any bit of the given mask is set.
		 */
		public boolean isFilteredForType(int type) {
			return (value & type) > 0;
		}
	}

    public enum ExploreFragmentType implements Serializable {Level_List, Item_List, EventLevel_List, EventItem_List, Favourites_List, Item_Detail, Item_Detail_Favourite, Item_Detail_Ticker, Custom_All, Custom_All_Events, Custom_ArroundMe;}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getLevelId() {
		return levelId;
	}

	public void setLevelId(int levelId) {
		this.levelId = levelId;
	}

	public int getItemDatasourceId() {
		return itemDatasourceId;
	}

	public void setItemDatasourceId(int itemDatasourceId) {
		this.itemDatasourceId = itemDatasourceId;
	}
	
	protected void tryLoadLevel() {
		DataManager dataManager = CityGuideApplication.getInstance().getDataManager();
		// Reset first, so a missing identifier leaves the fragment on the top level instead of a
		// stale level.
		level = null;
		if(getIdentifier() != null) {
			level = dataManager.getLevelById(getLevelId(), getIdentifier());
		}
	}
	
	/**
	 * Returns the level's direct children followed by its own items, or the data manager's top
	 * levels when there is no level; never returns null.
	 */
	protected List<GenericItem> loadLevel() {
		List<GenericItem> levels = null;
		if(level != null) {
			levels = new ArrayList<GenericItem>(level.getChildren());
			if (!level.getItems().isEmpty()) {
				levels.addAll(level.getItems());
			}
		}
		
		//no level specified, top level
		if(levels == null) {
            DataManager dataManager = CityGuideApplication.getInstance().getDataManager();
            levels = new ArrayList<GenericItem>(dataManager.getTopLevels());
		}
		return levels;
	}

	/**
	 * Collects items depth-first from the current level, or from every top level, then removes
	 * duplicates.
	 */
	protected List<GenericItem> loadAllItemsFromLevel() {
        List<GenericItem> list = new ArrayList<GenericItem>();
        
        //no level specified, top level
        if(level == null) {
            DataManager dataManager = CityGuideApplication.getInstance().getDataManager();
            ArrayList<GenericItem> levels = new ArrayList<GenericItem>(dataManager.getTopLevels());
            for(GenericItem tempLevel : levels) {
                getAllItemsFromLevel((Level)tempLevel, list);
            }
        } else {
            getAllItemsFromLevel(level, list);
        }

        removeDuplicatedItems(list);
        return list;
    }
	
	/**
	 * Keeps the first entry per id_datasource and removes later entries with the same id that have
	 * no start date, or the same start and end as that first entry. Example: id 7 from 10 to 20,
	 * then id 7 from 10 to 20 again (removed), then id 7 from 30 to 40 (kept). Every element must
	 * be an Item, because of the cast.
	 */
	private void removeDuplicatedItems(List<GenericItem> list) {
	    class TimeHolder {
	        long from;
	        long to;
	    }
	    
	    SparseArray<TimeHolder> map = new SparseArray<TimeHolder>();
	    for(Iterator<GenericItem> it = list.iterator(); it.hasNext();) {
	        Item item = (Item)it.next();
	        
	        TimeHolder holder = map.get(item.id_datasource);
	        if(holder != null) {
	            // A missing end date counts as 0, as in the holder.
	            if(item.duration_from == null || (item.duration_from.getTime() == holder.from && (item.duration_to == null ? 0 : item.duration_to.getTime()) == holder.to)) {
	                it.remove();
	            }
	            // Skipping the append keeps the first occurrence as the only reference for that
	            // id.
	            continue;
	        }
	        
	        holder = new TimeHolder();
	        // Missing dates stay 0 in the holder.
	        if(item.duration_from != null) {
	            holder.from = item.duration_from.getTime();
	        }
	        if(item.duration_to != null) {
                holder.to = item.duration_to.getTime();
            }
	        map.append(item.id_datasource, holder);
	    }
	}

	/**
	 * A leaf adds its items; an inner level adds its own items and then recurses into each child.
	 * Event leaves are skipped when omitEvents is set.
	 */
	private void getAllItemsFromLevel(Level level, List<GenericItem> dest) {
		if(level.getChildren().isEmpty()) {
			if(!isSkippedEventLevel(level)) {
			    dest.addAll(level.getItems());
            }
		} else {
			if(!level.getItems().isEmpty() && !isSkippedEventLevel(level)) {
                dest.addAll(level.getItems());
            }
			CloseableIterator<Level> levels = (CloseableIterator<Level>) level.getChildren().closeableIterator();
			try {
				while(levels.hasNext()) {
					getAllItemsFromLevel(levels.next(), dest);
				}
			} finally {
				try {
					levels.close();
				} catch (SQLException e) {
				    e.printStackTrace();
				}
			}
		}
	}

	private boolean isSkippedEventLevel(Level level) {
		return omitEvents && level.getType() == Level.Type.EVENT_LEAF;
	}

	protected List<GenericItem> loadFavouriteList() {
        DataManager dataManager = CityGuideApplication.getInstance().getDataManager();
        return dataManager.getFavorites();
    }
	
	public List<GenericItem> getLoadedItemList() {
		return loadedItemList;
	}
	
	/**
	 * Both fields point to the same list, so sorting before any filter also reorders the
	 * unfiltered list.
	 */
	public void setLoadedItemList(List<GenericItem> genericItemList) {
		this.loadedItemList = genericItemList;
		this.unfilteredLoadedItemList = genericItemList;
	}
	
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * True when the level itself or one of its direct children is an EVENT_LEAF; deeper
	 * descendants are not checked, and null gives false. The cast requires a Level.
	 */
	protected boolean checkForEventBranch(ILevel level) {
		boolean isEventLevel = false;
		if(level != null) {
			if(level.getType() == Level.Type.EVENT_LEAF) {
				isEventLevel = true;
			} else {
				if(!level.getChildren().isEmpty()) {
					CloseableIterator<? extends ILevel> it = ((Level)level).getChildren().closeableIterator();
					try {
						while(it.hasNext()) {
							ILevel tempLevel = it.next();
							if(tempLevel.getType() == Level.Type.EVENT_LEAF) {
								isEventLevel = true;
								break;
							}
						}
					} finally {
						try {
							it.close();
						} catch (SQLException e) {
						    e.printStackTrace();
						}
					}
				}
			}
		}
		
		return isEventLevel;
	}
	
	/**
	 * Restores index, list (which also resets the unfiltered list), query and, if present, the
	 * filter date. It then writes the config to the parent's stack. Contexts of other types are
	 * ignored, and filter flags are not restored.
	 */
	protected void loadChildFragmentContext(ChildFragmentContext ctx) {
		if(ctx.getContextType() == ChildFragmentContext.ChildFragmentContextType.ExploreFragmentContext) {
			ExploreFragmentContext expCtx = (ExploreFragmentContext) ctx;
			this.setIndexInList(expCtx.indexInList);
			this.setLoadedItemList(expCtx.itemList);
			this.setQuery(expCtx.queryString);

			if(expCtx.fitlerDate != null) {
			    this.setFilterDate(expCtx.fitlerDate);
			}
			
			this.updateFragmentConfigOnStack();
		}
	}
	
	public void updateFragmentConfigOnStack() {
		// Does nothing while the fragment has no parent.
		if(getParent() != null) {
			getParent().replaceTopFragmentConfig(this);
		}
	}
	
	/**
	 * Case-insensitive substring match on the title in the default locale, keeping only the first
	 * item per id_datasource. It narrows the current working list, so it stacks on a date filter.
	 * Example: filter "mus" keeps "City Museum".
	 */
	protected void filterList(String filter) {
		Iterator<GenericItem> it = loadedItemList.iterator();
		List<GenericItem> out = new ArrayList<GenericItem>();
		filterType.setFilterType(ListFilterType.String);

		SparseArray<Integer> duplicates = new SparseArray<Integer>();
		
		while (it.hasNext()) {
			Item item = (Item) it.next();
			Integer key = item.id_datasource;
			if (item.title.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault())) && duplicates.get(key) == null) {
				out.add(item);
				
				duplicates.put(key, key);
			}
		}
		loadedItemList = out;
	}

	/**
	 * Items without a start date are dropped. Items starting after the day are kept as they are.
	 * Items that started on or before it are kept only if they have an end date and the day equals
	 * the start or end, or lies strictly between them.
	 */
	protected void filterListForDate(Date filterDate) {
		Iterator<GenericItem> it = loadedItemList.iterator();
		List<GenericItem> out = new ArrayList<GenericItem>();
		filterType.setFilterType(ListFilterType.Date);
		
		Date date = Varia.removeTimeFromDate(filterDate);

		while (it.hasNext()) {
			Item item = (Item) it.next();
			if(item.duration_from != null) {
				if (date.before(item.duration_from)) {
					out.add(item);
				} else {
				    if(item.duration_to != null && ((date.before(item.duration_to) && date.after(item.duration_from)) || date.equals(item.duration_from) || date.equals(item.duration_to))) {
				        // The copy gets the day as its start, so the object in the unfiltered list
				        // keeps its own start. Example: an item from day 1 to day 5, filtered for
				        // day 3, shows from day 3 to day 5.
				        Item newItem = new Item();
				        newItem.copyItem(item);
				        newItem.duration_from = date;
				        out.add(newItem);
				    }
				}
			}
		}
		loadedItemList = out;
	}
	
	protected void clearFilterFromList(int type) {
		//clear all
		if(type ==  ListFilterType.CLEAR_ALL) {
			filterType.clearFilterType(type);
			loadedItemList = unfilteredLoadedItemList;
		} else {
			// Clearing a filter that is not active changes nothing. Otherwise the list is rebuilt
			// from the unfiltered one and the remaining filter is re-applied; a remaining date
			// filter is also re-sorted.
			if(filterType.isFilteredForType(type)) {
				filterType.clearFilterType(type);
				loadedItemList = unfilteredLoadedItemList;
				if(filterType.isFilteredForType(ListFilterType.Date)) {
					filterListForDate(filterDate);
					sortList();
				} else {
					if(filterType.isFilteredForType(ListFilterType.String)) {
						filterList(query);
					}
				}
			}
		}
	}
	
	public int getIndexInList() {
		return indexInList;
	}

	public void setIndexInList(int indexInList) {
		this.indexInList = indexInList;
	}
	
	public ItemSortType getSortType() {
		return sortType;
	}

	public void setSortType(ItemSortType sortType) {
		this.sortType = sortType;
		this.updateFragmentConfigOnStack();
	}
	
	/**
	 * Sorts the working list in place. A null sort type leaves the order unchanged, as does
	 * Distance while no location is available.
	 */
	public void sortList() {
		if(sortType != null) {
			switch (sortType) {
				case Alphabetic:
					Collections.sort(getLoadedItemList(), SortHelper.newItemAlphabeticComparator());
					break;
				case Distance:
					CityGuideApplication app = CityGuideApplication.getInstance();
					if(app.isLocationAvailable()) {
						Collections.sort(getLoadedItemList(), SortHelper.newItemDistanceComparator(getLoadedItemList().size(), app.getLocation()));
					}
					break;
				case Date:
					Collections.sort(getLoadedItemList(), SortHelper.newItemDateAlphaComparator() );
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Get the TitleGenerator for the Cards of a list.
	 * <br>
	 * The Generator decides what is shown on a Card.
	 * 
	 * @param levelId the level id (not used)
	 * @return the Generator
	 */
	protected GenericItemAdapter.ItemTitleGenerator getTitleGenerator(int levelId) {
		// A positive rating is formatted with hotel_rating; otherwise the card shows the parent
		// level's title, or nothing if that title is null. Each item needs a non-null parent.
		return new GenericItemAdapter.ItemTitleGenerator(){

			@Override
			public String generatItemTitle(GenericItem i) {
				String category = "";
				Item item = (Item) i;
				ILevel level = item.parent;

				if(item.rating > 0) {
					category = String.format(getString(R.string.hotel_rating), item.rating);
				} else {
					if(level.getTitle() != null)
						category = level.getTitle();
				}

				return category;
			}
		};
	}

	@Override
	public String getFragmentTitle() {
		return isAdded()? getResources().getString(R.string.explore) : "";
	}
	
	/**
	 * Carries list state to the parent's fragment context. itemList and queryString default to
	 * empty, and a null date leaves the target's filter date unchanged.
	 */
	public class ExploreFragmentContext implements ChildFragmentContext {
		List<GenericItem> itemList = Collections.emptyList();
		int indexInList;
		String queryString = "";
		Date fitlerDate;
		
		@Override
		public ChildFragmentContextType getContextType() {
			return ChildFragmentContextType.ExploreFragmentContext;
		}
	}

    /**
     * @return the filterDate
     */
    public Date getFilterDate() {
        return filterDate;
    }

    /**
     * @param filterDate the filterDate to set
     */
    public void setFilterDate(Date filterDate) {
        this.filterDate = filterDate;
    }


    /**
     * Must be set before loadAllItemsFromLevel to take effect.
     */
    public void setOmitEvents(boolean omitEvents) {
        this.omitEvents = omitEvents;
    }


    public boolean isOmitEvents() {
        return omitEvents;
    }

    public Date getDurationFrom() {
        return from;
    }

    public void setDurationFrom(Date from) {
        this.from = from;
    }

    public Date getDurationTo() {
        return to;
    }

    public void setDurationTo(Date to) {
        this.to = to;
    }

}
