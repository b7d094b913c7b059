/*
 * Lays a search list over an OpenStreetMap view, runs text searches in a background task and turns
 * a chosen result into a focused map marker. Focus and text changes in the action-bar SearchView
 * call searchForString, which cancels the previous AsyncSearcher and starts a new one. The new
 * searcher queries the explore, guide and street data and publishes an adapter, which
 * updateSearchList installs with a click handler. A click builds a SightseeSpot, places it through
 * the superclass and closes the search UI. Markers, the focused spot and the map position are
 * written to a Bundle kept by the application when the view is destroyed, and read back in a
 * background task when the view is created again.
 */
package com.zalvaren.cityguide.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvaren.cityguide.BalloonTapHandler;
import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.guide.GenericGuideItem;
import com.zalvaren.cityguide.ui.adapters.AlphabeticStickyItemAdapter;
import com.zalvaren.cityguide.ui.adapters.GenericItemAdapter;
import com.zalvaren.cityguide.ui.adapters.ItemTypeStickyItemAdapter;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;
import com.zalvaren.cityguide.ui.helper.ShakeListener;
import com.zalvaren.cityguide.ui.helper.SortHelper;
import com.zalvaren.cityguide.ui.helper.UpdateService;
import com.zalvaren.cityguide.ui.map.BallonOverlayItem;
import com.zalvaren.cityguide.ui.map.MapHelper;
import com.zalvaren.cityguide.ui.map.SightseeOverlayItem;
import com.zalvaren.cityguide.ui.map.SightseeSpot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.MapPosition;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MapMainFragment extends OSMFragment implements CityAppFragment {

    protected static final String TAG = MapMainFragment.class.getName();

    protected static final int MAP_START_ZOOM_LEVEL = 13;
    protected static final int MAP_SPOT_ZOOM_LEVEL = 17;

    public final static String ITEM_TITLE = "title";
    public final static String ITEM_CAPTION = "caption";

    /**
     * Map view built by the superclass in onCreateView and placed inside the map container of
     * content.
     */
    private View map;
    /**
     * Root layout inflated in onCreateView; every later findViewById goes through it, so those
     * calls need onCreateView to have run first.
     */
    private ViewGroup content;
    /**
     * Newest search task; onProgressUpdate compares itself against this field so results from a
     * superseded task are dropped.
     */
    private AsyncSearcher searcher;
    private ShakeListener shakeListener;
    private CityGuideApplication application;
    private SearchView searchView;
    /**
     * Set only when the menu was created while the fragment was visible, which is why
     * clearSearchView checks it for null.
     */
    private Menu optionsMenu;
    /**
     * Mirrors the focus of the query field; text changes start searches only while it is true, so
     * the setQuery("") in onPrepareOptionsMenu does nothing while the field is unfocused.
     */
    private boolean ongoingSearch;
    /**
     * Set by the two-argument requestNewMarkerAndFocus and cleared by requestRefresh; while true,
     * Back switches to tab 2.
     */
    private boolean comingFromExplore = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is inflated only while visible, so searchView and optionsMenu stay null
        // otherwise; onPrepareOptionsMenu uses the same check before touching searchView.
        if(isFragmentVisible())     {
            optionsMenu = menu;
            inflater.inflate(R.menu.main_map_actions, menu);
            final SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.search_action);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            setupSearchView(searchView, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(isFragmentVisible()) {
            searchView.setQuery("", false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void setupSearchView(SearchView searchView, final Menu menu) {
        // The location and font-scale actions are hidden while the search field is expanded and
        // shown again in onClose and clearSearchView.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(menu!=null) {
                    menu.findItem(R.id.location_action).setVisible(false);
                    menu.findItem(R.id.fontscale_action).setVisible(false);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ((MainNavigationActivity) getActivity()).showAppIconInActionBar(false);
                ((MainNavigationActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                content.findViewById(R.id.normal_map_search_list_view).setVisibility(View.GONE);
                if(menu!=null) {
                    menu.findItem(R.id.location_action).setVisible(true);
                    menu.findItem(R.id.fontscale_action).setVisible(true);
                }
                // Returning false lets SearchView carry out its default collapse after the list is
                // hidden.
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus events can arrive after the fragment is detached, when getActivity would
                // return null; the isAdded check skips them.
                if(isAdded()) {
                    ongoingSearch = hasFocus;
                    if(hasFocus) {
                        content.findViewById(R.id.normal_map_search_list_view).setVisibility(View.VISIBLE);
                        ((MainNavigationActivity) getActivity()).showAppIconInActionBar(hasFocus);
                        ((MainNavigationActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(hasFocus);
                        // Regaining focus with text still in the field submits it again, so the
                        // list is rebuilt for that text.
                        if(!searchView.getQuery().equals(""))
                            searchView.setQuery(searchView.getQuery(), true);
                    }
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // While the field has focus, each keystroke runs a full search through
                // onQueryTextSubmit, which cancels the previous one; an empty query clears the
                // list instead.
                if(ongoingSearch) {
                    if(newText.length()>0)
                        onQueryTextSubmit(newText);
                    else {
                        Log.d(TAG, "Clear Search List");
                        clearSearchList();
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                content.findViewById(R.id.normal_map_search_list_view).setVisibility(View.VISIBLE);
                searchForString(query);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        application = CityGuideApplication.getInstance();

        // One listener per fragment; it is resumed and paused with the fragment in onResume and
        // onPause.
        shakeListener = new ShakeListener(getActivity());
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeEventListener() {

            @Override
            public void onShake() {
                clearMap();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
        content = (ViewGroup) inflater.inflate(R.layout.normal_map, container, false);
        // The superclass builds the map view, which is then put into normal_map_map_container
        // inside the inflated layout.
        map = super.onCreateView(inflater, container, savedInstanceState);
        setMapScaleBar(true);

        StickyListHeadersListView listView = (StickyListHeadersListView)content.findViewById(R.id.normal_map_search_list_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listView.getLayoutParams();
        // The list's top margin equals the action bar height, so its first row starts below the
        // action bar.
        layoutParams.topMargin = getMainNavigationActivity().getActionBarHeight();
        listView.setLayoutParams(layoutParams);
        listView.setFastScrollEnabled(true);

        LinearLayout ll = (LinearLayout) content.findViewById(R.id.normal_map_map_container);
        ll.addView(map);

        // Runs after the map is attached, so restored markers and position go onto the map view
        // just added.
        restoreSavedMarkers();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        if(isFragmentVisible())
            activity.getSupportActionBar().setTitle(getFragmentTitle());

        return content;
    }

    /**
     * Perform a new search for a string
     */
    protected void searchForString(String filter) {
        // cancel(false) does not stop the old task at once: it checks isCancelled between queries,
        // and onProgressUpdate drops results from any task that is no longer searcher.
        interruptSearcher();

        // While an update is in progress only a toast is shown and no new task is started, though
        // the previous search has already been cancelled.
        if(UpdateService.checkUpdateInProgress()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.wait_for_update), Toast.LENGTH_LONG).show();
        } else {

            searcher = new AsyncSearcher();
            searcher.execute(filter);
        }
    }

    private void interruptSearcher() {
        if(this.searcher != null) {
            this.searcher.cancel(false);
        }
    }

    /**
     * Create an adapter for the given list of search result items
     */
    protected StickyListHeadersAdapter createResultAdapter(List<GenericItem> searchList) {
        // Called from the background thread; if the fragment has lost its activity it returns
        // null, and updateSearchList then leaves the current list untouched.
        Context ctx = getActivity();
        if(ctx!=null)
            return new ItemTypeStickyItemAdapter(searchList, CityGuideApplication.getInstance(), getTitleGenerator(0));
        else
            return null;
    }

    private GenericItemAdapter.ItemTitleGenerator getTitleGenerator(final int levelId) {
        return new GenericItemAdapter.ItemTitleGenerator() {
            @Override
            public String generatItemTitle(GenericItem i) {
                // Rated items get the formatted hotel_rating string, e.g. rating 4 gives that
                // string with 4 filled in; unrated items use the parent level's title, or an empty
                // string if it has none.
                String category = "";
                Item item = (Item)i;
                ILevel level=item.parent;
                if (item.rating > 0) {
                    category = String.format(MapMainFragment.this.getString(R.string.hotel_rating), item.rating);
                } else {
                    if (level.getTitle() != null) {
                        category = level.getTitle();
                    }
                }
                return category;

            }
        };
    }

    /**
     * Clear the list of search results
     */
    protected void clearSearchList() {
        interruptSearcher();
        StickyListHeadersListView listView = (StickyListHeadersListView) content.findViewById(R.id.normal_map_search_list_view);

        // Installs an adapter over an empty list, which removes all rows while keeping the list
        // usable.
        List<GenericItem> lst = Collections.emptyList();
        listView.setAdapter(new AlphabeticStickyItemAdapter(lst, CityGuideApplication.getInstance(), null));
    }

    /**
     * Show a new set of search results in the list
     */
    protected void updateSearchList(final SearchResults obj) {
        final StickyListHeadersListView listView = (StickyListHeadersListView) content.findViewById(R.id.normal_map_search_list_view);

        // A null adapter leaves the previous adapter and click listener in place.
        if(obj.adapter != null){
            listView.setAdapter(obj.adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions count header views first; subtracting their number gives the
                    // adapter index, and taps on headers, whose index would be negative, are
                    // ignored.
                    if(position - listView.getHeaderViewsCount() >= 0) {
                        int i = position - listView.getHeaderViewsCount();
                        GenericItem genItem = (GenericItem)obj.adapter.getItem(i);
                        // Guide items use their item type title as subtitle, else their category
                        // type title, else an empty string; explore items use their address and
                        // their data source id.
                        if(genItem.getExploreItemType() == GenericItem.ItemType.GUIDE_ITEM) {
                            GenericGuideItem item = (GenericGuideItem)genItem;
                            Log.d(TAG, "Show Guide Item " + item.getName());
                            GeoPoint point = MapHelper.convertStringToGeoPoint(	item.getLatitude(),	item.getLongitude());
                            String subTitle = "";
                            if (item.getItemType() != null) {
                                subTitle = application.getResources().getString(item.getItemType().getTitle());
                            } else if (item.getCategoryType() != null) {
                                subTitle = application.getResources().getString(item.getCategoryType().getTitle());
                            }
                            SightseeSpot spot = new SightseeSpot(point, item.getName(), subTitle, item.getId(), SightseeSpot.SpotType.GuideSpot);

                            // This three-argument call goes to the superclass method, not to the
                            // two-argument overload below, so picking a search result does not set
                            // comingFromExplore.
                            requestNewMarkerAndFocus(spot, spotHandler, BallonOverlayItem.BalloonType.GuideBalloon);
                        }
                        else {

                            Item item = (Item)genItem;
                            Log.d(TAG, "Show Explore Item " + item.title);
                            GeoPoint point = MapHelper.convertStringToGeoPoint(item.location_lat, item.location_lon);
                            SightseeSpot spot = new SightseeSpot(point, item.title, item.address, item.id_datasource, SightseeSpot.SpotType.ItemSpot);
                            requestNewMarkerAndFocus(spot, spotHandler, BallonOverlayItem.BalloonType.ItemBalloon );
                        }
                        // After the marker is placed the list is emptied, the search view
                        // collapsed and the list hidden.
                        clearSearchInterface();
                    }
                }
            });
        }
    }

    /**
     * Shared by every marker this fragment places, restored ones included.
     */
    final BalloonTapHandler spotHandler = new BalloonTapHandler() {

        @Override
        public void onRightItemTab(OverlayItem item) {
            SightseeSpot spot = ((SightseeOverlayItem)item).getSightseeSpot();
            switch(spot.type)
            {
                case ItemSpot:
                case GuideSpot:
                    Intent intent;
                    // Builds a walking-directions URL with an empty start and the spot as
                    // destination, e.g. a spot at 48.1, 11.5 titled X gives daddr=48.1,11.5 (X);
                    // ACTION_VIEW hands it to whatever app resolves it.
                    String targetUrl = "http://maps.google.com/maps?saddr=&daddr=" + spot.location.getLatitude()
                            + "," + spot.location.getLongitude() + " (" + spot.title + ")&mode=walking";
                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onLeftItemTab(OverlayItem item) {
        }

        @Override
        public void onTextSectionTab(OverlayItem item) {
            SightseeSpot spot = ((SightseeOverlayItem)item).getSightseeSpot();
            switch(spot.type){
                // Only ItemSpot markers open the item screen, using the spot's itemId; taps on
                // guide spots do nothing.
                case ItemSpot:
                    getMainNavigationActivity().showItemScreenForItem(spot.itemId);
                    break;
                default:
                    break;
            }
        }
    };

    private void clearSearchView() {
        // Collapses the field and restores the action-bar icon, up button and hidden actions, the
        // same steps onClose performs.
        searchView.onActionViewCollapsed();
        ((MainNavigationActivity) getActivity()).showAppIconInActionBar(false);
        ((MainNavigationActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if(optionsMenu!=null) {
            optionsMenu.findItem(R.id.location_action).setVisible(true);
            optionsMenu.findItem(R.id.fontscale_action).setVisible(true);
        }
    }

    /**
     * Clear the interface after a search
     */
    private void clearSearchInterface() {
        clearSearchList();
        clearSearchView();
        // The list is hidden here because clearSearchList only swaps its adapter.
        content.findViewById(R.id.normal_map_search_list_view).setVisibility(View.GONE);

    }

    @Override
    public void onTabUnselect() {
        super.onTabUnselect();

        if(isAdded()) {
            // Switching tabs hides the keyboard and the list but keeps the query text.
            hideKeyboard(searchView);
            content.findViewById(R.id.normal_map_search_list_view).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onUpPressed() {
        // Returns true even when not added, so up presses are always consumed.
        if(isAdded()) {
            clearSearchInterface();
        }
        return true;

    }

    @Override
    public void onResume() {
        super.onResume();
        this.shakeListener.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.shakeListener.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every view destruction, so the map contents outlive fragment recreation through
        // the application object rather than the framework's saved state.
        this.saveInstanceState();
    }

    /**
     * Save all spots currently on the map and store them in the application for the next start
     */
    public void saveInstanceState() {

        // Key layout: numSavedSpots = n, then getSpotWithNum0 to getSpotWithNum(n-1), an optional
        // getFocussedSpot and optional zoomLevel, positionLat, positionLon; with two spots the
        // keys are numSavedSpots=2, getSpotWithNum0 and getSpotWithNum1. extractSpotsFromBundle
        // reads the same keys, so both must change together.
        Bundle outState = new Bundle();

        List<SightseeSpot> spots = getAllSpotsOnMap();
        outState.putInt("numSavedSpots", spots.size());
        for(int i = 0; i<spots.size(); i++) {
            outState.putParcelable("getSpotWithNum"+i, spots.get(i));
        }

        SightseeSpot spot = getCurrentFocussedSpot();


        if(spot != null) {
            outState.putParcelable("getFocussedSpot", spot);
        }

        MapPosition currentMapPosition = getCurrentMapPosition();
        if(currentMapPosition != null)
        {
            // Position is stored as microdegree ints, e.g. latitude 48.137 is kept as 48137000,
            // plus the zoom level as a byte.
            outState.putByte("zoomLevel", currentMapPosition.zoomLevel);
            outState.putInt("positionLat", currentMapPosition.geoPoint.latitudeE6);
            outState.putInt("positionLon", currentMapPosition.geoPoint.longitudeE6);
        }

        application.saveMapContentBundle(outState);
    }

    /**
     * Try to restore all the markers from the last activity instance
     */
    private void restoreSavedMarkers() {
        // The stored Bundle is read and applied off the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... aVoid) {
                Bundle bundle = application.getMapContentBundle();
                extractSpotsFromBundle(bundle);
                return null;
            }
        }.execute();
    }

    private void extractSpotsFromBundle(Bundle savedInstanceState) {
        // Without a bundle or without a spot count nothing is restored, including the focus and
        // the position.
        if(savedInstanceState == null || !savedInstanceState.containsKey("numSavedSpots"))
            return;

        int numSpots = savedInstanceState.getInt("numSavedSpots");

        for(int i = 0; i<numSpots; i++) {
            SightseeSpot spot = savedInstanceState.getParcelable("getSpotWithNum"+i);
            // GuideSpot gets a GuideBalloon and every other spot type an ItemBalloon, the same
            // pairing updateSearchList uses when it first creates them.
            BallonOverlayItem.BalloonType balloonType = BallonOverlayItem.BalloonType.ItemBalloon;
            if(spot.type == SightseeSpot.SpotType.GuideSpot)
            {
                balloonType = BallonOverlayItem.BalloonType.GuideBalloon;
            }
            requestNewMarker(spot, spotHandler, balloonType);
        }

        if(savedInstanceState.containsKey("getFocussedSpot"))	{
            SightseeSpot focuedSpot = savedInstanceState.getParcelable("getFocussedSpot");
            // The focused spot is applied after all markers have been added.
            focusSpot(focuedSpot, false);
        }
        // If the bundle holds no position keys, the map keeps its position.
        if(savedInstanceState.containsKey("zoomLevel")) {
            byte zoomLevel= savedInstanceState.getByte("zoomLevel");
            int latitude = savedInstanceState.getInt("positionLat");
            int longitude= savedInstanceState.getInt ("positionLon");

            // Rebuilds the position from the stored microdegree ints and zoom byte.
            MapPosition currentMapPosition = new MapPosition(new GeoPoint(latitude, longitude), zoomLevel);
            setCurrentMapPosition(currentMapPosition);
        }
    }


    /**
     * Public entry used from outside; setting comingFromExplore here makes the next Back press
     * switch to tab 2.
     */
    public void requestNewMarkerAndFocus(SightseeSpot spot, BallonOverlayItem.BalloonType type) {
        comingFromExplore = true;
        super.requestNewMarkerAndFocus(spot, spotHandler, type);
    }

    public boolean isFullScreen() {return false;}

    @Override
    public boolean onBackPressed() {

        if(isAdded()) {
            StickyListHeadersListView listView = (StickyListHeadersListView) content.findViewById(R.id.normal_map_search_list_view);
            // Back first closes a visible search list and consumes the event; the running search
            // is cancelled only when the list already shows rows.
            if(listView.getVisibility() == View.VISIBLE) {

                if(listView.getAdapter() != null && !listView.getAdapter().isEmpty())
                    this.interruptSearcher();
                clearSearchView();
                listView.setVisibility(View.GONE);
                return true;
            }

            // Otherwise, after a marker requested from outside, Back returns to tab 2; returning
            // false leaves the press to the activity.
            if(comingFromExplore) {
                getMainNavigationActivity().requestTab(2);
                return true;
            }
        }
        return false;
    }

    @Override
    public void requestRefresh(CityAppFragment.RefreshType type) {
        super.requestRefresh(type);
        // Any refresh clears the flag, so Back no longer switches tabs.
        comingFromExplore = false;
    }

    @Override
    public String getFragmentTitle() {
        // Falls back to an empty title when detached, since getResources needs an attached
        // context.
        return isAdded()? getResources().getString(R.string.city) : "";
    }


    @Override
    boolean showLocationButton() {
        return isFragmentVisible();
    }

    @Override
    Drawable getDeafultMarkerDrawable() {
        return getResources().getDrawable(R.drawable.map_marker);

    }

    @Override
    boolean isCenterOnResume() {
        return false;
    }

    private class AsyncSearcher extends AsyncTask<String, SearchResults, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String filter = strings[0];

            // Search explore DBs
            Set<String> keys = application.getDataManager().getAllExploreDbNames();
            Iterator<String> it = keys.iterator();
            List<GenericItem> exploreList = new ArrayList<GenericItem>();
            while (it.hasNext()) {
                String key = it.next();

                if(isCancelled())
                    return null;

                List<Item> lst = application.getDataManager().searchForItemsInDb(key, filter);
                exploreList.addAll(lst);
            }

            // Explore results and guide results are sorted separately and the guide list is
            // appended, so the adapter receives explore items A to Z followed by guide items and
            // streets A to Z; explore Zoo and guide Abbey arrive as Zoo, then Abbey.
            Collections.sort(exploreList, SortHelper.newItemAlphabeticComparator());
            SearchResults res = new SearchResults(createResultAdapter(exploreList));

            // Search Guide DBs
            List<GenericItem> guideList = new ArrayList<GenericItem>();
            // Cancellation is checked again before the guide and street queries, so a task
            // cancelled mid-way skips them.
            if(!isCancelled()) {
                List<GenericItem> guide = application.getDataManager().searchForGuideItems(filter);
                guideList.addAll(guide);
            }

            // Search Street DBs
            if(!isCancelled()) {
                List<GenericItem> street = application.getDataManager().searchForGuideStreets(filter);
                guideList.addAll(street);
            }

            Collections.sort(guideList, SortHelper.newItemAlphabeticComparator());

            exploreList.addAll(guideList);

            res = new SearchResults(createResultAdapter(exploreList));

            // AsyncTask does not deliver progress for a cancelled task, and onProgressUpdate also
            // checks that this task is still the newest.
            publishProgress(res);

            return null;
        }

        @Override
        protected void onProgressUpdate(SearchResults... values) {
            // Runs on the UI thread; only the task stored in searcher may replace the list.
            if(searcher == this)
                updateSearchList(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Carries the adapter from the background thread to the UI thread; the adapter is null when it
     * was built without an activity.
     */
    private class SearchResults {
        private final StickyListHeadersAdapter adapter;

        private SearchResults(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
