/*
 * Shows one level of the explore hierarchy as a tappable list. prepareData loads the level's
 * contents on a background task, drops levels that hold neither children nor items, then adds the
 * header rows and a fresh adapter on the UI thread. A tap pushes a new child fragment onto the
 * parent: another level list, an item list for a leaf level, or an item detail, with event
 * branches switching to event types and date sorting. The top level also gets a swiping image
 * ticker whose pages open item details. The inflated content view, mLevelAdapter and tickerPager
 * are shared between these steps, so content must exist before a load finishes.
 */
package com.zalvaren.cityguide.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.ui.adapters.GenericItemAdapter;
import com.zalvaren.cityguide.ui.adapters.GenericItemBaseAdapter;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.SwipeImageViewPager;
import com.zalvaren.cityguide.ui.helper.Varia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LevelsLevelExploreChildFragment extends BaseLevelExploreChildFragment {

    /**
     * Replaced on every finished load by setNewAdapter; the click handler reads rows from it, so
     * it always matches what the list shows.
     */
    private GenericItemBaseAdapter mLevelAdapter;

    private ViewGroup content;

    private SwipeImageViewPager tickerPager;

    /**
     * Kept so that prepareData can tell whether a load is still running and avoid starting a
     * second one.
     */
    AsyncTask<Void, Void, Void> dataLoader;

    /**
     * Ticker height is the app width times this ratio, e.g. a width of 1080 gives 1080 * 0.5625 =
     * 607.5, cast down to 607.
     */
    private final static double IMAGE_RATIO = 0.5625;  //is 9/16

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Without a fragment type no view is built and no data is loaded.
        if(this.getFragmentType() == null){
            return null;
        }

        content = (ViewGroup) inflater.inflate(R.layout.explore_listview, container, false);

        final ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows take the first list positions, e.g. with the dummy top and the
                // button header (two headers), position 2 maps to adapter index 0. A tap on a
                // header gives a negative index and is ignored.
                position = correctPosition(position, listView);

                if(position < 0)
                    return;

                GenericItem genericItem = (GenericItem) mLevelAdapter.getItem(position);

                if (genericItem.getExploreItemType() == GenericItem.ItemType.LEVEL) {

                    //open next Level
                    ILevel level = (ILevel) genericItem;

                    // NODE levels always open another level list, even with no loaded children;
                    // any other childless level opens an item list. In both branches the child
                    // keeps this fragment's identifier and takes the tapped level's only when this
                    // one has none.
                    if(level.getType() == Level.Type.NODE || !level.getChildren().isEmpty()){
                        // level not empty
                        LevelsLevelExploreChildFragment levelChild = new LevelsLevelExploreChildFragment();

                        //set to correct identifier
                        levelChild.setIdentifier((LevelsLevelExploreChildFragment.this.getIdentifier() == null) ? level.getIdentifier() : LevelsLevelExploreChildFragment.this.getIdentifier());

                        levelChild.setLevelId(level.getId());
                        //check if we are in Event branch
                        ExploreFragmentType type = ExploreFragmentType.Level_List;
                        // Inside an event branch the next level list uses the event list type.
                        if(checkForEventBranch(level)){
                            type = ExploreFragmentType.EventLevel_List;
                        }
                        levelChild.setFragmentType(type);

                        ((ExploreParentFragment) getParent()).pushChildFragment(levelChild, ExploreFragmentConfig.generateConfig(levelChild));
                    }else{
                        // level empty --> Items
                        ItemsLevelExploreChildFragment levelChild = new ItemsLevelExploreChildFragment();

                        //set to correct identifier
                        levelChild.setIdentifier((LevelsLevelExploreChildFragment.this.getIdentifier() == null) ? level.getIdentifier() : LevelsLevelExploreChildFragment.this.getIdentifier());

                        levelChild.setLevelId(level.getId());

                        //check if we are in Event branch - adjust accordingly
                        ExploreFragmentType type = ExploreFragmentType.Item_List;
                        // Items sort alphabetically by default; in an event branch they are listed
                        // as events and sorted by date.
                        ItemSortType sortType = ItemSortType.Alphabetic;
                        if(checkForEventBranch(level)){
                            //events
                            type = ExploreFragmentType.EventItem_List;
                            sortType = ItemSortType.Date;
                        }
                        levelChild.setFragmentType(type);
                        levelChild.setSortType(sortType);

                        ((ExploreParentFragment) getParent()).pushChildFragment(levelChild, ExploreFragmentConfig.generateConfig(levelChild));
                    }

                } else {
                    // The detail gets the item's datasource id and duration range, plus this
                    // list's level id, sort type and omit-events flag. Its identifier falls back
                    // to the item's parent level's.
                    ItemExploreChildFragment child = new ItemExploreChildFragment();
                    //open Item

                    Item item = (Item) genericItem;

                    child.setItemDatasourceId(item.id_datasource);
                    child.setDurationFrom(item.duration_from);
                    child.setDurationTo(item.duration_to);

                    //set to correct identifier
                    child.setIdentifier((LevelsLevelExploreChildFragment.this.getIdentifier() == null) ? item.parent.getIdentifier() : LevelsLevelExploreChildFragment.this.getIdentifier());
                    child.setLevelId(LevelsLevelExploreChildFragment.this.getLevelId());
                    child.setSortType(LevelsLevelExploreChildFragment.this.getSortType());
                    child.setOmitEvents(LevelsLevelExploreChildFragment.this.isOmitEvents());

                    child.setFragmentType(ExploreFragmentType.Item_Detail);

                    ((ParentFragment) getParent()).pushChildFragment(child, ExploreFragmentConfig.generateConfig(child));
                }
            }
        });

        // A load starts each time the view is created; the list fills only when the background
        // task finishes.
        prepareData();

        return content;
    }

    private void prepareData(){

        // If a load is still running, nothing new is started, so a refresh asked for during a load
        // is not repeated afterwards.
        if(dataLoader == null || dataLoader.getStatus() != AsyncTask.Status.RUNNING) {

            dataLoader = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... v) {
                    // loadData fills the list returned by getLoadedItemList, and removeEmptyLevels
                    // then filters that same list in place, both off the UI thread.
                    loadData();
                    removeEmptyLevels();
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {

                    // The fragment may have been detached while loading, so view work happens only
                    // while it is added. An empty result gets no headers or adapter, but the
                    // selection is still set.
                    if (LevelsLevelExploreChildFragment.this.isAdded()) {
                        if (!getLoadedItemList().isEmpty()) {
                            insertListViewHeader(level);
                            setNewAdapter(getLoadedItemList());
                        }
                        ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);
                        // Scrolls to the index returned by getIndexInList.
                        listView.setSelection(getIndexInList());
                    }
                }
            };

            dataLoader.execute();
        }
    }

    /**
     * Removes, through the iterator so the list can be changed while it is walked, every level
     * with no children and no items. Entries that are not levels are kept.
     */
    private void removeEmptyLevels(){

        Iterator<GenericItem> iterator = getLoadedItemList().iterator();

        while(iterator.hasNext()){
            GenericItem genItem = iterator.next();
            if(genItem.getExploreItemType() == GenericItem.ItemType.LEVEL){
                Level level = (Level) genItem;
                if(level.getChildren().isEmpty() && level.getItems().isEmpty()){
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public void requestRefresh(CityAppFragment.RefreshType type) {

        // Only an updated-content refresh reloads the list; other refresh types are ignored.
        if (isAdded() && type == CityAppFragment.RefreshType.UpdatedContent) {
            prepareData();
        }
    }

    @Override
    protected int correctPosition(int position, ListView lstView) {
        // Converts a list position to an adapter index by subtracting the header count; with no
        // list view the position is returned unchanged.
        return (lstView != null ) ? (position - lstView.getHeaderViewsCount()) : position;
    }

    @SuppressLint("InflateParams")
    protected void insertListViewHeader(Level level){

        // Headers are added in this order: a dummy top element, the ticker (top level only, and
        // not when combined), then the button row.
        ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);

        //set to null so that header could be added
        listView.setAdapter(null);

        // the headers of an earlier load go, so that a reload does not show them twice
        while(listView.getHeaderViewsCount() > 0)
            listView.removeHeaderView(listView.getAdapter().getView(0, null, listView));

        //we add a dummy top element
        listView.addHeaderView(generateDummyTopElement());

        // is top level (e.g. we need a ticker)
        if(isTopLevelFragment(level) && !isCombinedFragment()){

            // The ticker view is kept in tickerPager so the lifecycle methods below can pause and
            // resume it.
            View v = getActivity().getLayoutInflater().inflate(R.layout.explore_listview_ticker, listView, false);

            tickerPager = (SwipeImageViewPager) v.findViewById(R.id.explore_listview_ticker);

            setupTickerView(tickerPager);

            listView.addHeaderView(v);
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.explore_listview_header_buttons, listView, false);

        // The top level hides the all button and the separator, leaving around-me. An event branch
        // hides around-me and the separator, and its all button lists all events by date.
        // Otherwise the all button lists all items alphabetically.
        if(isTopLevelFragment(level)){
            v.findViewById(R.id.explore_listview_header_all).setVisibility(View.GONE);
            v.findViewById(R.id.explore_listview_header_button_separator).setVisibility(View.GONE);
        }else if(checkForEventBranch(level)){
            v.findViewById(R.id.explore_listview_header_aroundme).setVisibility(View.GONE);
            v.findViewById(R.id.explore_listview_header_button_separator).setVisibility(View.GONE);
            //we setup the all button
            v.findViewById(R.id.explore_listview_header_all).setOnClickListener(getHeaderOnCLickCallback(ExploreFragmentType.Custom_All_Events, ItemSortType.Date));
        }else{
            //we setup the all button
            v.findViewById(R.id.explore_listview_header_all).setOnClickListener(getHeaderOnCLickCallback(ExploreFragmentType.Custom_All, ItemSortType.Alphabetic));
        }

        //we setup the arroundme button
        v.findViewById(R.id.explore_listview_header_aroundme).setOnClickListener(getHeaderOnCLickCallback(ExploreFragmentType.Custom_ArroundMe, ItemSortType.Distance));

        ((TextView) v.findViewById(R.id.explore_listview_header_all_text)).setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());
        ((TextView) v.findViewById(R.id.explore_listview_header_aroundme_text)).setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());

        // The around-me listener set above is attached in every case, even when that button is
        // hidden.
        listView.addHeaderView(v);

    }

    private void setupTickerView(SwipeImageViewPager pager) {

        // Builds the ticker from the data manager's ticker items, using the first image of each.
        DataManager dataManager = CityGuideApplication.getInstance().getDataManager();

        //we take the images from ticker
        final List<String> imagesList = new ArrayList<>();
        // Items, images and captions are only added for items that have an image, so they line up
        // by index; an item with no title gets an empty caption.
        final List<Item> ticker = new ArrayList<>();
        List<String> captions = new ArrayList<>();

        for(Item item : dataManager.getTicker()){
            if(!item.images.isEmpty()){
                // The images collection is copied into a list so that its first element in
                // iteration order can be taken.
                imagesList.add(new ArrayList<>(item.images).get(0).image);
                ticker.add(item);
                captions.add(item.title != null ? item.title : "");
            }
        }

        // With no ticker images the pager is left unconfigured and never starts flipping, though
        // its header row is still shown.
        if(!imagesList.isEmpty()) {
            pager.setDimensions(Varia.getAppWidth(getActivity()), (int) (Varia.getAppWidth(getActivity()) * IMAGE_RATIO));
            pager.loadImageData(imagesList, CityGuideApplication.getInstance().getDataManager(), true);
            pager.setAdditionalImageText(captions);

            // A tapped page opens the matching item with the ticker detail type and its duration
            // range.
            pager.setOnItemCLickListener(new SwipeImageViewPager.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {

                    ItemExploreChildFragment itemfragment = new ItemExploreChildFragment();
                    //item detail
                    itemfragment.setFragmentType(ExploreFragmentType.Item_Detail_Ticker);
                    // The pager position indexes the items that have an image, as the images do.
                    itemfragment.setItemDatasourceId(ticker.get(position).id_datasource);
                    itemfragment.setDurationFrom(ticker.get(position).duration_from);
                    itemfragment.setDurationTo(ticker.get(position).duration_to);

                    ((ExploreParentFragment) getParent()).pushChildFragment(itemfragment, ExploreFragmentConfig.generateConfig(itemfragment));
                }
            });

            // Pages flip on their own with an interval of 3000.
            pager.setFlipInterval(3000);
            pager.startFlipping();
        }
    }

    @Override
    void setNewAdapter(List<GenericItem> data) {

        // If the view is gone or has no list view, the current adapter is left as it is.
        if(content != null) {
            ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);
            if (listView != null) {
                mLevelAdapter = new GenericItemAdapter(
                        data,
                        CityGuideApplication.getInstance(),
                        getTitleGenerator());

                listView.setAdapter(mLevelAdapter);
            }
        }
    }

    /**
     * Supplies the subtitle text for each row of the adapter.
     */
    protected GenericItemAdapter.ItemTitleGenerator getTitleGenerator(){
        return new GenericItemAdapter.ItemTitleGenerator() {
            @Override
            public String generatItemTitle(GenericItem i) {

                // An empty subtitle is returned when the level field is null.
                String subtitle = "";

                // we show only if we are not level list
                if (LevelsLevelExploreChildFragment.this.level != null) {

                    // When the level is set, each row is read as an Item. A rating above 0 is
                    // formatted with the hotel rating string; otherwise the parent level's title
                    // is used if it has one, else the subtitle stays empty.
                    Item item = (Item) i;
                    ILevel parent = item.parent;

                    //in case we have a rating > 0 we build the string
                    if (item.rating > 0) {

                        subtitle = String.format(LevelsLevelExploreChildFragment.this.getString(R.string.hotel_rating), item.rating);

                    } else if (parent.getTitle() != null) {
                        subtitle = parent.getTitle();

                    }
                }
                return subtitle;
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        // tickerPager stays null when no ticker header was built, so pausing and resuming apply
        // only to fragments that show one.
        if(tickerPager != null)
            tickerPager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(tickerPager != null)
            tickerPager.onResume();
    }

}
