/*
 * Adds shared search-bar and list-loading behaviour to explore list fragments and leaves building
 * the adapter to subclasses through setNewAdapter. The searchOngoing flag is set by focus,
 * restore, close and submit events. It decides whether text changes filter the list and whether
 * back or up first closes the search. Combined fragment types filter their own loaded list in
 * place, while other types push a new ItemsLevelExploreChildFragment carrying the query onto the
 * parent's stack. Each filter change is stored with setQuery and written back with
 * updateFragmentConfigOnStack.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.Varia;

import java.util.List;

public abstract class BaseLevelExploreChildFragment extends ExploreChildFragment
{
    /**
     * Action view of the search menu item. It is assigned in onCreateOptionsMenu only when this
     * fragment's parent is the current fragment.
     */
    private SearchView searchView;
    /**
     * True while a search is active. It lets text changes filter the list live, and lets back and
     * up close the search before normal navigation.
     */
    private boolean searchOngoing;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //only create Options Menu if the Fragment is shown
        if (isAdded() && ((MainNavigationActivity) getActivity()).isCurrentFragment(getParent()))
        {
            inflater.inflate(R.menu.general_actions, menu);

            // The SupportMenuItem cast and the MenuItemCompat lookup fetch the support SearchView
            // declared as the item's action view.
            SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.search_action);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            setupSearchView(searchView);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if (isAdded() && ((MainNavigationActivity) getActivity()).isCurrentFragment(getParent()))
        {
            // The bar is cleared first, then a stored non-empty query is re-applied with submit
            // enabled. This replays the query through the listeners wired in setupSearchView, so a
            // fragment shown again rebuilds its filtered list. searchOngoing is set before the
            // second call so the text change counts as a live search.
            searchView.setQuery("", true);
            if (!getQuery().equals(""))
            {
                searchOngoing = true;
                searchView.setQuery(getQuery(), true);
            }
        }
    }

    private void setupSearchView(SearchView searchView)
    {
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                searchOngoing = false;
                clearSearchView();
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The whole handler is skipped when getActivity is null, since each branch casts
                // and uses the activity.
                if (getActivity() != null)
                {
                    ((MainNavigationActivity) getActivity()).showAppIconInActionBar(hasFocus);
                    // Gaining focus forces the up arrow on; losing focus lets the parent decide
                    // again through checkUpArrow.
                    if (hasFocus)
                    {
                        ((MainNavigationActivity) getActivity()).getSupportActionBar()
                                .setDisplayHomeAsUpEnabled(hasFocus);
                    }
                    else
                    {
                        getParent().checkUpArrow();
                    }
                    searchOngoing = hasFocus;
                    if (!hasFocus)
                    {
                        //clear text for the case when nothing is entered
                        clearSearchView();
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String s)
            {
                // Non-empty text filters live only for combined fragments during an active search;
                // other types wait for submit. Empty text during a search removes the string
                // filter and restores the full list.
                if (s.length() > 0)
                {
                    if (isCombinedFragment() && searchOngoing)
                    {
                        doSearch(s);
                    }
                }
                else if (searchOngoing)
                {
                    Log.d("", "Clear Search");
                    clearFilterQuery();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String s)
            {
                if (isAdded())
                {
                    // Other types open a separate all-items fragment with the query set. Event
                    // types sort it by date; all others sort it alphabetically and leave events
                    // out.
                    if (isCombinedFragment())
                    {
                        doSearch(s);
                    }
                    else
                    {
                        ItemsLevelExploreChildFragment fragment = new
                                ItemsLevelExploreChildFragment();
                        if (level != null)
                        {
                            // An identifier already set on this fragment wins; otherwise the
                            // level's own identifier is passed on. Without a level, neither the
                            // identifier nor the level id is set.
                            fragment.setIdentifier(getIdentifier() == null ? level.getIdentifier() : getIdentifier());
                            fragment.setLevelId(level.getId());
                        }

                        if (isEventFragment())
                        {
                            fragment.setFragmentType(ExploreFragmentType.Custom_All_Events);
                            fragment.setSortType(ItemSortType.Date);
                        }
                        else
                        {
                            fragment.setFragmentType(ExploreFragmentType.Custom_All);
                            fragment.setSortType(ItemSortType.Alphabetic);
                            fragment.setOmitEvents(true);
                        }

                        fragment.setQuery(s);
                        ((ExploreParentFragment) getParent()).pushChildFragment(fragment,
                                ExploreFragmentConfig.generateConfig(fragment));
                    }
                    // The search view is collapsed after either path, so the query does not stay
                    // in the bar over the filtered list or the new fragment.
                    clearSearchView();
                    searchOngoing = false;
                }
                return true;
            }
        });
    }

    /**
     * Posting to a Handler bound to the calling thread's looper runs the list update after the
     * current listener callback has returned, not inside it.
     */
    private void doSearch(final String s)
    {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("doSearch", "Search for " + s);
                updateListView(s);
            }
        });
    }

    /**
     * Collapses the search view, hides the app icon again and lets the parent recompute the up
     * arrow. It calls into both searchView and the activity.
     */
    protected void clearSearchView()
    {
        searchView.onActionViewCollapsed();
        ((MainNavigationActivity) getActivity()).showAppIconInActionBar(false);
        getParent().checkUpArrow();
    }

    protected void hideKeyboard()
    {
        super.hideKeyboard(searchView);
    }

    /**
     * Converts a clicked list position into an index in the data by removing the header rows. With
     * one header, position 3 becomes 2. A null list view leaves the position unchanged.
     */
    protected int correctPosition(int position, ListView lstView)
    {
        if (lstView != null)
        {
            position = position - lstView.getHeaderViewsCount();
        }
        return position;
    }

    /**
     * tryLoadLevel always runs, but loading is skipped when items are already present, so
     * returning to a fragment keeps its list. Level-based types load the current level; the custom
     * types load every item under it. Any other type leaves the list as it is.
     */
    protected void loadData()
    {
        tryLoadLevel();

        if (!getLoadedItemList().isEmpty()) return;
        switch (getFragmentType())
        {
            case Level_List:
            case Item_List:
            case EventLevel_List:
            case EventItem_List:
            case Item_Detail:
            {
                setLoadedItemList(loadLevel());
                break;
            }
            case Custom_ArroundMe:
            case Custom_All_Events:
            case Custom_All:
            {
                setLoadedItemList(loadAllItemsFromLevel());
                break;
            }
        }
    }

    /**
     * Reapplies the stored query filter, skipped when the query is empty, and the date filter for
     * event types.
     */
    protected void filterDataIfNecessary()
    {
        if (!"".equals(getQuery()))
        {
            filterList(getQuery());
        }

        if (isEventFragment())
        {
            filterListForDate(getFilterDate());
        }
    }

    protected boolean isEventFragment()
    {
        return getFragmentType() == ExploreFragmentType.EventItem_List
                || getFragmentType() == ExploreFragmentType.Custom_All_Events
                || getFragmentType() == ExploreFragmentType.EventLevel_List;
    }

    protected boolean isCombinedFragment()
    {
        return getFragmentType() == ExploreFragmentType.Custom_All
                || getFragmentType() == ExploreFragmentType.Custom_ArroundMe
                || getFragmentType() == ExploreFragmentType.Custom_All_Events;
    }

    /**
     * The handler opens an all-items fragment of the given type and sort. The around-me type needs
     * a location: without one a dialog is shown and nothing is pushed; with one, events are
     * omitted.
     */
    protected View.OnClickListener getHeaderOnCLickCallback(final ExploreFragmentType fragmentType, final ItemSortType sortType)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (fragmentType == ExploreFragmentType.Custom_ArroundMe &&
                        !CityGuideApplication.getInstance().isLocationAvailable())
                {
                    Varia.showNoLoactionAvailableDialog(BaseLevelExploreChildFragment.this);
                }
                else
                {
                    ItemsLevelExploreChildFragment fragment = new ItemsLevelExploreChildFragment();
                    if (level != null)
                    {
                        fragment.setIdentifier(getIdentifier() == null ? level.getIdentifier() : getIdentifier());
                        fragment.setLevelId(level.getId());
                    }
                    fragment.setFragmentType(fragmentType);
                    fragment.setSortType(sortType);
                    if (fragmentType == ExploreFragmentType.Custom_ArroundMe)
                    {
                        fragment.setOmitEvents(true);
                    }
                    ((ExploreParentFragment) getParent()).pushChildFragment(fragment,
                            ExploreFragmentConfig.generateConfig(fragment));
                }
            }
        };
    }

    @Override
    public String getFragmentTitle()
    {
        // The title stays empty until the fragment is added. Around-me takes priority over the
        // level. A level title that parses as an integer, such as "4", is formatted through the
        // hotel_rating string; any other title is shown as is. Without a level, the generic
        // explore title is used.
        String title = "";
        if (isAdded())
        {
            if (getFragmentType() == ExploreFragmentType.Custom_ArroundMe)
            {
                title = getResources().getString(R.string.around_me);
            }
            else if (level != null)
            {
                try
                {
                    Integer rating = Integer.parseInt(level.getTitle());
                    title = String.format(getString(R.string.hotel_rating), rating);
                }
                catch (NumberFormatException e)
                {
                    title = level.getTitle();
                }
            }
            else
            {
                title = getResources().getString(R.string.explore);
            }
        }
        return title;
    }

    protected boolean isTopLevelFragment(ILevel level)
    {
        return level == null;
    }

    /**
     * True only for an existing level with no children; a null level is never the lowest.
     */
    protected boolean isLowestLevelFragment(ILevel level)
    {
        if (level == null || level.getChildren().size() > 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean onBackPressed()
    {
        //When fragment is shown
        if (isAdded() && searchOngoing)
        {
            // An active search is closed and the press consumed, so a second press is needed
            // before normal back navigation.
            clearSearchView();
            searchOngoing = false;
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onUpPressed()
    {
        //When fragment is shown
        if (isAdded() && searchOngoing)
        {
            // Up mirrors back: an active search is closed before the parent handles the
            // navigation.
            clearSearchView();
            searchOngoing = false;
            return true;
        }
        return super.onUpPressed();
    }

    @Override
    public void onTabUnselect()
    {
        super.onTabUnselect();
        if (isAdded())
        {
            hideKeyboard();
        }
    }

    /**
     * Subclasses rebuild their list adapter from the given list. It is called after each search
     * filter change.
     */
    abstract void setNewAdapter(final List<GenericItem> filteredList);

    /**
     * The old string filter is cleared and the list resorted before the new query is applied, so
     * successive queries do not stack. The date filter is reapplied for event types. The query is
     * then stored and the stack config updated, so the search survives navigation.
     */
    private void updateListView(final String s)
    {
        clearFilterFromList(ListFilterType.String);
        sortList();
        filterList(s);
        if (isEventFragment())
        {
            filterListForDate(getFilterDate());
        }
        setNewAdapter(getLoadedItemList());
        setQuery(s);
        updateFragmentConfigOnStack();
    }

    /**
     * Removes only the string filter, keeping any date filter, and stores an empty query.
     */
    private void clearFilterQuery()
    {
        clearFilterFromList(ListFilterType.String);
        setNewAdapter(getLoadedItemList());
        setQuery("");
        updateFragmentConfigOnStack();
    }
}
