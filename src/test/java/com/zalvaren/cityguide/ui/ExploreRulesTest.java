/*
 * Tests the list rules of ExploreChildFragment without showing a screen. Items are built in memory
 * with dates relative to today, then text-filtered, day-filtered and sorted. Two tests first write
 * a small explore database, "fairs", through ORMLite and raw SQL, and refresh the app's data
 * manager so that loadAllItemsFromLevel and Varia.generateStackToItem read it. Items with the same
 * id_datasource stand for one item listed more than once.
 */
package com.zalvaren.cityguide.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalvaren.cityguide.AppDriver;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.Image;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.ui.ExploreChildFragment.ItemSortType;
import com.zalvaren.cityguide.ui.ExploreChildFragment.ListFilterType;
import com.zalvaren.cityguide.ui.adapters.DateStickyItemAdapter;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.Varia;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the explore lists rest on: the text and day filters with the day filter's copies, the
 * sort orders, the removal of repeated items and the stack built for an item opened from the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreRulesTest {

    /**
     * Returns midnight today shifted by offset days. For example, day(-1) is yesterday at 00:00.
     * The date filter's copies are compared against these values with equals.
     */
    private static Date day(int offset) {
        Calendar day = Calendar.getInstance();
        day.setTime(Varia.removeTimeFromDate(new Date()));
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day.getTime();
    }

    /**
     * Only the id, the title and the date range are set. The same id with the same title marks a
     * repeat of one item.
     */
    private static Item item(int id, String title, Date from, Date to) {
        Item item = new Item();
        item.id_datasource = id;
        item.title = title;
        item.duration_from = from;
        item.duration_to = to;
        return item;
    }

    /**
     * Coordinates are strings; null for both means the item has no location.
     */
    private static Item place(String title, String lat, String lon) {
        Item item = item(0, title, null, null);
        item.location_lat = lat;
        item.location_lon = lon;
        return item;
    }

    private static List<String> titles(List<GenericItem> items) {
        return items.stream().map(GenericItem::getName).collect(Collectors.toList());
    }

    @Test
    public void theTextFilterIgnoresCaseAndRepeatsAndTheDayFilterCopiesWhatRunsThatDay() {
        // Relative to today: one event has ended, one is running, one is on today, one is in the
        // future, and one has no dates. A second entry for id 2 is dated later.
        Item past = item(1, "Spring Fair", day(-5), day(-3));
        Item running = item(2, "Jazz Nights", day(-1), day(2));
        Item today = item(3, "Farmers' Market", day(0), day(0));
        Item future = item(4, "Organ Night", day(3), day(3));
        Item undated = item(5, "Night Museum", null, null);
        Item again = item(2, "Jazz Nights", day(5), day(6));
        ExploreChildFragment list = new ExploreChildFragment();
        list.setLoadedItemList(new ArrayList<GenericItem>(asList(past, running, today, future, undated, again)));

        // "NIGHT" matches regardless of case. The second Jazz Nights is dropped as a repeat of id
        // 2, and list order is kept.
        list.filterList("NIGHT");
        assertEquals(asList(running, future, undated), list.getLoadedItemList());
        // Clearing everything brings back all six entries, the repeat included.
        list.clearFilterFromList(ListFilterType.CLEAR_ALL);
        assertEquals(6, list.getLoadedItemList().size());

        // The filter day here is today. Entries that ended before it, or have no dates, go. A
        // running entry is replaced by a copy that starts on the filter day, and later entries
        // stay as the same objects. Both Jazz Nights stay, since their dates differ.
        list.filterListForDate(list.getFilterDate());
        List<GenericItem> onTheDay = list.getLoadedItemList();
        assertEquals(asList("Jazz Nights", "Farmers' Market", "Organ Night", "Jazz Nights"), titles(onTheDay));
        Item copy = (Item) onTheDay.get(0);
        assertNotSame(running, copy);
        // The copy runs from today to day 2 while the original still starts at day -1, so the
        // filter leaves the loaded items unchanged.
        assertEquals(asList(day(0), day(2), day(-1)), asList(copy.duration_from, copy.duration_to, running.duration_from));
        assertSame(future, onTheDay.get(2));

        // A text filter applied on top of the day filter again keeps only one entry per id.
        list.filterList("jazz");
        assertEquals(asList("Jazz Nights"), titles(list.getLoadedItemList()));
        // Clearing only the text filter returns the day-filtered list, copies and both dates
        // included, not all six items.
        list.clearFilterFromList(ListFilterType.String);
        assertEquals(asList("Jazz Nights", "Farmers' Market", "Organ Night", "Jazz Nights"),
                titles(list.getLoadedItemList()));
    }

    @Test
    public void listsSortByNameIgnoringCaseAndByDistanceOnlyWithALocation() {
        // The lower-case "lakeview" checks that the name sort ignores case.
        Item museum = place("lakeview City Museum", "45.0410", "10.0585");
        Item gallery = place("Modern Art Gallery", "45.0455", "10.0650");
        Item navigation = place("Museum of Lake Navigation", "45.0385", "10.0372");
        Item ferry = place("Ferry", null, null);
        ExploreChildFragment list = new ExploreChildFragment();
        list.setLoadedItemList(new ArrayList<GenericItem>(asList(navigation, ferry, gallery, museum)));

        list.setSortType(ItemSortType.Alphabetic);
        list.sortList();
        // Ignoring case gives Ferry, lakeview, Modern, Museum. A case-sensitive order would put
        // lakeview last.
        assertEquals(asList(ferry, museum, gallery, navigation), list.getLoadedItemList());
        list.setSortType(ItemSortType.Distance);
        list.sortList();
        // Without a known location, the distance sort leaves the name order as it was.
        assertEquals(asList(ferry, museum, gallery, navigation), list.getLoadedItemList());
        Location marketSquare = new Location(LocationManager.GPS_PROVIDER);
        marketSquare.setLatitude(45.0460);
        marketSquare.setLongitude(10.0640);
        // Market Square is at 45.0460, 10.0640. The gallery is nearest at 45.0455, 10.0650, then
        // the museum at 45.0410, 10.0585, then Navigation at 10.0372. The ferry has no coordinates
        // and comes last.
        AppDriver.app().onLocationChanged(marketSquare);
        list.sortList();
        assertEquals(asList(gallery, museum, navigation, ferry), list.getLoadedItemList());
    }

    /**
     * An explore database "fairs": the node "Fairs" with the event leaves "Spring" and "Autumn",
     * and the node "Sights" with the leaves "Towers" and "Views"; the "Flea Market" has no end.
     */
    private static void writeFairs() throws Exception {
        File file = new File(AppDriver.app().getFilesDir(), "fairs.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        ConnectionSource source = new AndroidConnectionSource(db);
        // ORMLite creates the tables from the annotated classes, so the column names in the raw
        // inserts must match theirs.
        TableUtils.createTable(source, Level.class);
        TableUtils.createTable(source, Item.class);
        TableUtils.createTable(source, Image.class);
        db.execSQL("insert into levels (id, parent_id, title, type) values (1, null, 'Fairs', 'NODE'), "
                + "(2, 1, 'Spring', 'EVENT_LEAF'), (3, 1, 'Autumn', 'EVENT_LEAF'), (4, null, 'Sights', 'NODE'), "
                + "(5, 4, 'Towers', 'ITEM_LEAF'), (6, 4, 'Views', 'ITEM_LEAF')");
        // Book Fair (7) is in Spring, twice in Autumn with its April dates and once in Autumn in
        // October. Flea Market (10) is in Autumn twice, and Clock Tower (9) is under both Towers
        // and Views.
        db.execSQL("insert into items (id_datasource, parent_id, title, duration_from, duration_to) values "
                + "(7, 2, 'Book Fair', '2030-04-01 00:00:00.000000', '2030-04-03 00:00:00.000000'), "
                + "(8, 2, 'Wine Fair', '2030-04-10 00:00:00.000000', '2030-04-12 00:00:00.000000'), "
                + "(7, 3, 'Book Fair', '2030-04-01 00:00:00.000000', '2030-04-03 00:00:00.000000'), "
                + "(7, 3, 'Book Fair', '2030-10-01 00:00:00.000000', '2030-10-03 00:00:00.000000'), "
                + "(10, 3, 'Flea Market', '2030-05-01 00:00:00.000000', null), "
                + "(10, 3, 'Flea Market', '2030-05-01 00:00:00.000000', null), "
                + "(9, 5, 'Clock Tower', null, null), (9, 6, 'Clock Tower', null, null)");
        // The database is closed before the DAO cache is cleared and the manager refreshed, so new
        // DAOs are built on the new file.
        db.close();
        DaoManager.clearDaoCache();
        AppDriver.app().refreshDataManager();
    }

    @Test
    public void theAllListsDropRepeatedItemsButKeepTheirOtherDays() throws Exception {
        writeFairs();
        ExploreChildFragment all = new ExploreChildFragment();
        List<GenericItem> items = all.loadAllItemsFromLevel();
        // Entries with the same id and the same dates collapse into one, while the October Book
        // Fair is kept because its dates differ. The result is five rows.
        assertEquals(asList("Book Fair", "Wine Fair", "Book Fair", "Flea Market", "Clock Tower"), titles(items));
        assertEquals(new GregorianCalendar(2030, Calendar.OCTOBER, 1).getTime(), ((Item) items.get(2)).duration_from);
        // Drawing the Flea Market row, which has no end date, must leave the row's subtext empty.
        View fleaMarket = new DateStickyItemAdapter(items, AppDriver.app(), i -> "")
                .getView(3, null, new FrameLayout(AppDriver.app()));
        assertEquals("", ((TextView) fleaMarket.findViewById(R.id.explore_listview_item_subtext)).getText().toString());

        // Leaving out events drops every item under event leaves, so only the single Clock Tower
        // is left.
        all.setOmitEvents(true);
        assertEquals(asList("Clock Tower"), titles(all.loadAllItemsFromLevel()));
    }

    @Test
    public void anItemOpenedFromTheMapGetsTheStackOfTheWayFromTheTop() throws Exception {
        writeFairs();
        // Wine Fair (8) is under Spring (2), which is under Fairs (1). Event levels get the Date
        // sort; the Sights path to Clock Tower (9) through Towers (5) gets Alphabetic.
        List<ExploreFragmentConfig> stack = Varia.generateStackToItem(8, AppDriver.app().getDataManager());
        assertEquals("[Level_List null 0, EventLevel_List Date 1, EventItem_List Date 2, Item_Detail Date 2]",
                describe(stack));
        stack = Varia.generateStackToItem(9, AppDriver.app().getDataManager());
        assertEquals("[Level_List null 0, Level_List Alphabetic 4, Item_List Alphabetic 5, Item_Detail Alphabetic 5]",
                describe(stack));
    }

    /**
     * One entry per config: the type, the sort type and the level id.
     */
    private static String describe(List<ExploreFragmentConfig> stack) {
        return stack.stream().map(c -> c.type + " " + c.sortType + " " + c.levelId).collect(Collectors.toList()).toString();
    }
}
