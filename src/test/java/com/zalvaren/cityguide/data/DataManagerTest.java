/*
 * Builds content databases in the files folder with ORMLite from the app's own entity classes,
 * opens a DataManager over them and checks levels, items, ticker, tours, favourites, searches and
 * image paths. setUp writes two explore-shaped databases, sights and ticker, each holding item 101
 * on two days, plus a tours database. Only the sights database is listed as explore content, while
 * ticker feeds the ticker. The guide searches run on the database from the assets.
 */
package com.zalvaren.cityguide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * DataManager over small content databases made with the app's own entities, as UpdateManager
 * installs them in the files folder, and the guide database that ships in the assets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataManagerTest {

    private Context context;
    private DataManager dataManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        writeExploreDatabase("sights", "Museum of Lakeview");
        writeExploreDatabase("ticker", "Ticker museum");
        writeToursDatabase();
        // Opened last, once all three databases are written.
        dataManager = DataManager.getDataManager(context);
    }

    @After
    public void tearDown() {
        dataManager.close();
    }

    /**
     * One top level "Sights" with a leaf "Museums" holding the item 101 on two dates.
     */
    static void writeExploreDatabase(String identifier, String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), identifier + ".sqlite");
        // Deleting first makes each call build the database from nothing, which lets
        // favouritesOutlastAContentUpdate replace the sights content.
        file.delete();
        ConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.openOrCreateDatabase(file, null));
        for (Class<?> table : new Class<?>[] {Level.class, Item.class, Image.class, Phone.class, Email.class,
                Fax.class, InternetAddress.class, BookingAddress.class, Price.class}) {
            TableUtils.createTable(source, table);
        }
        Dao<Level, Integer> levels = DaoManager.createDao(source, Level.class);
        Level top = new Level("Sights", null, null);
        // The top level is a NODE and its child an ITEM_LEAF with its parent set, giving a
        // two-level tree.
        top.type = Level.Type.NODE;
        levels.create(top);
        Level leaf = new Level("Museums", null, null);
        leaf.parent = top;
        leaf.type = Level.Type.ITEM_LEAF;
        levels.create(leaf);

        Dao<Item, Integer> items = DaoManager.createDao(source, Item.class);
        for (int day = 1; day <= 2; day++) {
            Item item = new Item();
            // Both rows share data source id 101, so the id alone names two items and a date picks
            // one of them.
            item.id_datasource = 101;
            item.parent = leaf;
            item.title = title;
            // Day 1 runs for one hour (3600000 ms) from 86400000 ms after the epoch; day 2 runs
            // for one hour from 172800000 ms.
            item.duration_from = new Date(day * 86400000L);
            item.duration_to = new Date(day * 86400000L + 3600000L);
            items.create(item);
            Image image = new Image();
            image.image = "museum.png";
            image.item = item;
            // Each row gets its own image, so an item read back has exactly one.
            DaoManager.createDao(source, Image.class).create(image);
        }
        source.close();
        // ORMLite caches DAOs by connection source and class; clearing the cache keeps later calls
        // from getting DAOs tied to this closed source.
        DaoManager.clearDaoCache();
    }

    private void writeToursDatabase() throws Exception {
        File file = new File(context.getFilesDir(), "tours.sqlite");
        ConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.openOrCreateDatabase(file, null));
        // One tour with one waypoint; waypoint images and route points stay empty.
        for (Class<?> table : new Class<?>[] {Tour.class, RoutePoint.class, WayPoint.class, WayPointImage.class}) {
            TableUtils.createTable(source, table);
        }
        Tour tour = new Tour();
        tour.title = "Old town walk";
        DaoManager.<Dao<Tour, Integer>, Tour>createDao(source, Tour.class).create(tour);
        WayPoint stop = new WayPoint();
        stop.tour = tour;
        stop.title = "Town hall";
        DaoManager.<Dao<WayPoint, Integer>, WayPoint>createDao(source, WayPoint.class).create(stop);
        source.close();
        DaoManager.clearDaoCache();
    }

    @Test
    public void levelsAndItemsComeFromTheExploreDatabases() {
        // Both the sights and ticker files exist, yet only one explore database is listed.
        assertEquals(1, dataManager.getAllExploreDbNames().size());
        List<Level> topLevels = dataManager.getTopLevels();
        assertEquals(1, topLevels.size());
        assertEquals("Sights", topLevels.get(0).getTitle());
        // The level's identifier is the database file name without .sqlite.
        assertEquals("sights", topLevels.get(0).getIdentifier());

        Level leaf = (Level) topLevels.get(0).getChildren().iterator().next();
        assertEquals("Museums", dataManager.getLevelById(leaf.getId(), "sights").getTitle());
        // A level id is looked up only within the named database, so an unknown name gives null.
        assertNull(dataManager.getLevelById(leaf.getId(), "unknown"));

        Item item = dataManager.getItemByDataSourceId(101);
        assertEquals("Museum of Lakeview", item.title);
        assertEquals("sights", item.daoIdentifier);
        assertEquals("Museums", item.parent.getTitle());
        assertEquals(1, item.images.size());

        // The time asked for is the end of day 2's span, 2×86400000+3600000 ms, which lies only in
        // the second row's range.
        Item second = dataManager.getItemByDataSourceIdAndDate(101, new Date(2 * 86400000L + 3600000L));
        assertEquals(new Date(2 * 86400000L), second.duration_from);
        assertNull(dataManager.getItemByDataSourceId(999));
    }

    @Test
    public void theTickerAndTheToursHaveTheirOwnDatabases() {
        // Both rows of the ticker database come back, one per day.
        assertEquals(2, dataManager.getTicker().size());
        Item tickerItem = dataManager.getTickerItemById(101);
        assertEquals("Ticker museum", tickerItem.title);
        assertEquals("ticker", tickerItem.daoIdentifier);

        List<Tour> tours = dataManager.getTours();
        assertEquals(1, tours.size());
        Tour tour = dataManager.getTourById(tours.get(0).id);
        assertEquals("Old town walk", tour.title);
        assertEquals("Town hall", tour.waypoints.iterator().next().title);
    }

    @Test
    public void favouritesOutlastAContentUpdate() throws Exception {
        Item item = dataManager.getItemByDataSourceId(101);
        assertFalse(dataManager.isFavorite(item));
        // Marking the ticker's item 101 makes the sights item 101 a favourite too: a favourite
        // follows the data source id, not the database.
        dataManager.addFavorite(dataManager.getTickerItemById(101));
        assertTrue(dataManager.isFavorite(item));

        dataManager.close();
        // Rewrites the sights database with a new title while the manager is closed, as a content
        // update would.
        writeExploreDatabase("sights", "Museum of Lakeview, renewed");
        dataManager = DataManager.getDataManager(context);

        List<GenericItem> favorites = dataManager.getFavorites();
        assertEquals(1, favorites.size());
        // The favourite is read from the new content, so it shows the renewed title.
        assertEquals("Museum of Lakeview, renewed", ((Item) favorites.get(0)).title);
        assertEquals("sights", ((Item) favorites.get(0)).daoIdentifier);

        dataManager.removeFavorite((Item) favorites.get(0));
        assertTrue(dataManager.getFavorites().isEmpty());
    }

    @Test
    public void searchesMatchPartOfTheNameIgnoringCase() {
        // Both dated rows of item 101 match on part of the title, whatever the case.
        assertEquals(2, dataManager.searchForItemsInDb("sights", "of lake").size());
        assertEquals("sights", dataManager.searchForItemsInDb("sights", "MUSEUM").get(0).daoIdentifier);
        assertTrue(dataManager.searchForItemsInDb("sights", "nothing like it").isEmpty());
        assertTrue(dataManager.searchForItemsInDb("unknown", "museum").isEmpty());

        List<GenericItem> guideItems = dataManager.searchForGuideItems("a");
        assertFalse(guideItems.isEmpty());
        for (GenericItem guideItem : guideItems) {
            assertTrue(guideItem.getName().toLowerCase().contains("a"));
        }
        assertFalse(dataManager.searchForGuideStreets("a").isEmpty());
        // A search made of a percent sign and quotes finds nothing and raises no error.
        assertTrue(dataManager.searchForGuideStreets("%'\"").isEmpty());
    }

    @Test
    public void imagesAreReadWhereBitmapLoaderPutsThem() throws Exception {
        // The files go under BitmapLoader's image and thumbnail roots, where DataManager looks
        // them up by name.
        writePicture(BitmapLoader.getRootImagePath(context) + "museum.png", 64, 32);
        writePicture(BitmapLoader.getRootThumbnailPath(context) + "museum_thumb.png", 16, 8);

        // getImageOptions reports the stored 64-pixel width from the file.
        assertEquals(64, dataManager.getImageOptions(context, "museum.png").outWidth);
        // Asking for 32×16 of the 64×32 picture returns a bitmap of exactly that size.
        Bitmap image = dataManager.getItemImage(context, "museum.png", 32, 16);
        assertEquals(32, image.getWidth());
        assertEquals(16, image.getHeight());
        Bitmap thumbnail = dataManager.getThumbnail(context, "museum_thumb.png", 16, 8);
        assertEquals(16, thumbnail.getWidth());

        // A name with no file gives null rather than an error.
        assertNull(dataManager.getImageOptions(context, "missing.png"));
        assertNull(dataManager.getItemImage(context, "missing.png", 32, 16));
        assertTrue(dataManager.getPathToAudioFile(context).endsWith("/audio/"));
    }

    private static void writePicture(String path, int width, int height) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is built in memory, then written to the file in one go.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        FileOutputStream out = new FileOutputStream(file);
        out.write(png.toByteArray());
        out.close();
    }
}
