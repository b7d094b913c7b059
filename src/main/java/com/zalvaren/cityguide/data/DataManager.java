/*
 * Opens one ORMLite connection source for each .sqlite file in the files folder and one for the
 * guide database in the assets, and files their DAOs by identifier. The screens' queries then go
 * through those DAOs. A query against a database that did not open returns null or an empty list,
 * and SQL errors are logged rather than thrown. Each manager holds open connections until close is
 * called, which closes every source and clears ORMLite's DAO cache. Favourites are datasource ids
 * in a preferences file, looked up again in the explore databases whenever they are listed.
 */
package com.zalvaren.cityguide.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfigLoader;
import com.solvirio.compat.SharedPreferencesCompat;
import com.solvirio.compat.database.AssetSQLiteOpenHelper;
import com.zalvaren.cityguide.LibraryConstants;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.guide.GuideItem;
import com.zalvaren.cityguide.data.guide.GuideItemDao;
import com.zalvaren.cityguide.data.guide.GuideStreet;
import com.zalvaren.cityguide.data.guide.GuideStreetDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Opens the content databases that UpdateManager installs (<identifier>.sqlite in the files
 * folder: "tours" and "ticker", every other one an explore database) and the guide database that
 * ships in the assets, and answers the screens' queries. Favourites are kept in the preferences,
 * so they outlast a content update.
 */
public class DataManager {

    /**
     * The log tag of every error logged below.
     */
    private static final String TAG = "DataManager";

    private static final String DATABASE_SUFFIX = ".sqlite";
    private static final String GUIDE_DATABASE = "guide.sqlite";
    private static final int GUIDE_DATABASE_VERSION = 1;
    private static final String FAVORITES = "Favorites";

    private final Context context;
    /**
     * Every source opened, content and guide, so that close can close them all.
     */
    private final List<ConnectionSource> connectionSources = new ArrayList<ConnectionSource>();
    /**
     * TreeMaps keep the explore identifiers in alphabetical order, which sets the order of
     * getTopLevels and which database wins in getItemByDataSourceIdAndDate.
     */
    private final Map<String, LevelDao> levelDaos = new TreeMap<String, LevelDao>();
    private final Map<String, ItemDao> itemDaos = new TreeMap<String, ItemDao>();
    /**
     * Each stays null until its database opens; every method that uses one checks for null first.
     */
    private ItemDao tickerDao;
    private Dao<Tour, Integer> tourDao;
    private GuideItemDao guideItemDao;
    private GuideStreetDao guideStreetDao;

    public static DataManager getDataManager(Context context) {
        // Each call builds a new manager that opens every database again; only the application
        // context is kept.
        return new DataManager(context.getApplicationContext());
    }

    private DataManager(Context context) {
        this.context = context;
        // Any failure below skips the rest of the setup, leaving the DAOs that were not reached
        // null.
        try {
            loadTableConfigs(context);

            // listFiles returns null when the folder can't be listed, and then no content database
            // is opened.
            File[] files = context.getFilesDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(DATABASE_SUFFIX)) {
                        // For example, museums.sqlite has 14 characters; dropping the 7 of the
                        // suffix leaves the identifier museums.
                        String identifier = file.getName().substring(0,
                                file.getName().length() - DATABASE_SUFFIX.length());
                        openContentDatabase(identifier, file);
                    }
                }
            }

            // Opened after the content databases, so an error in one of those also leaves both
            // guide DAOs null, and the guide searches then return empty lists.
            ConnectionSource guide = new AndroidConnectionSource(new AssetSQLiteOpenHelper(context,
                    GUIDE_DATABASE, GUIDE_DATABASE, null, GUIDE_DATABASE_VERSION));
            connectionSources.add(guide);
            guideItemDao = DaoManager.createDao(guide, GuideItem.class);
            guideStreetDao = DaoManager.createDao(guide, GuideStreet.class);
        } catch (SQLException e) {
            Log.e(TAG, "failed to open the data", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to read the table config", e);
        }
    }

    /**
     * The DAOs are built from res/raw/ormlite_config.txt, read again for each database: a table
     * config keeps its field types, and these hold the DAOs of the database they were made for.
     */
    private static synchronized void loadTableConfigs(Context context) throws SQLException, IOException {
        // Synchronized on the class, so managers built on different threads add the configs one
        // after another.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ormlite_config)));
        try {
            DaoManager.addCachedDatabaseConfigs(DatabaseTableConfigLoader.loadDatabaseConfigFromReader(reader));
        } finally {
            reader.close();
        }
    }

    private void openContentDatabase(String identifier, File file) throws SQLException, IOException {
        loadTableConfigs(context);
        // Opened read-only, so nothing can be written to the content files through these DAOs.
        ConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.openDatabase(
                file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY));
        connectionSources.add(source);
        // The identifier decides the role: tours and ticker get a single DAO each, and any other
        // name becomes an explore database with a level DAO and an item DAO.
        if (LibraryConstants.TOURS_IDENTIFIER.equals(identifier)) {
            tourDao = DaoManager.createDao(source, Tour.class);
        } else if (LibraryConstants.TICKER_IDENTIFIER.equals(identifier)) {
            tickerDao = DaoManager.createDao(source, Item.class);
        } else {
            levelDaos.put(identifier, DaoManager.createDao(source, Level.class));
            itemDaos.put(identifier, DaoManager.createDao(source, Item.class));
        }
    }

    public void close() {
        for (ConnectionSource source : connectionSources) {
            source.closeQuietly();
        }
        connectionSources.clear();
        // Clearing the cache makes a later manager build new DAOs instead of reusing ones bound to
        // the closed connections.
        DaoManager.clearDaoCache();
    }

    public Set<String> getAllExploreDbNames() {
        // A live view of the explore identifiers, in alphabetical order.
        return itemDaos.keySet();
    }

    /**
     * The top levels of every explore database, each tagged with its database's identifier.
     */
    public List<Level> getTopLevels() {
        // Levels come grouped by database, in identifier order.
        List<Level> levels = new ArrayList<Level>();
        for (Map.Entry<String, LevelDao> entry : levelDaos.entrySet()) {
            levels.addAll(entry.getValue().getTopLevels(entry.getKey()));
        }
        return levels;
    }

    public Level getLevelById(int id, String identifier) {
        LevelDao dao = levelDaos.get(identifier);
        try {
            // Null for an identifier that is not an open explore database, or after a read error.
            return dao != null ? dao.queryForId(id) : null;
        } catch (SQLException e) {
            Log.e(TAG, "failed to read level " + id, e);
            return null;
        }
    }

    /**
     * The first explore database holding the datasource id answers; the item is tagged with it.
     */
    public Item getItemByDataSourceId(int dataSourceId) {
        return getItemByDataSourceIdAndDate(dataSourceId, null);
    }

    public Item getItemByDataSourceIdAndDate(int dataSourceId, Date dateTo) {
        // Databases are asked in identifier order; for example, an id found in both city and
        // events comes from city. The tag lets later lookups go back to that database.
        for (Map.Entry<String, ItemDao> entry : itemDaos.entrySet()) {
            Item item = entry.getValue().getByDataSourceIdAndDate(dataSourceId, dateTo);
            if (item != null) {
                item.daoIdentifier = entry.getKey();
                return item;
            }
        }
        return null;
    }

    public List<Item> getTicker() {
        try {
            // A new empty list when there is no ticker database or the read fails.
            return tickerDao != null ? tickerDao.queryForAll() : new ArrayList<Item>();
        } catch (SQLException e) {
            Log.e(TAG, "failed to read the ticker", e);
            return new ArrayList<Item>();
        }
    }

    public Item getTickerItemById(int dataSourceId) {
        Item item = tickerDao != null ? tickerDao.getByDataSourceId(dataSourceId) : null;
        if (item != null) {
            // Tagged as ticker, so the item is known to come from the ticker rather than an
            // explore database.
            item.daoIdentifier = LibraryConstants.TICKER_IDENTIFIER;
        }
        return item;
    }

    public List<Tour> getTours() {
        try {
            // A new empty list when there is no tours database or the read fails.
            return tourDao != null ? tourDao.queryForAll() : new ArrayList<Tour>();
        } catch (SQLException e) {
            Log.e(TAG, "failed to read the tours", e);
            return new ArrayList<Tour>();
        }
    }

    public Tour getTourById(int id) {
        try {
            // Null when there is no tours database, the id is unknown or the read fails.
            return tourDao != null ? tourDao.queryForId(id) : null;
        } catch (SQLException e) {
            Log.e(TAG, "failed to read tour " + id, e);
            return null;
        }
    }

    private SharedPreferences getFavoriteSettings() {
        // A preferences file of its own, so getAll returns only favourites.
        return context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
    }

    /**
     * A favourite is kept as its datasource id, with the time it was added, so it is found again
     * in the explore databases of a later update, wherever it was starred (the ticker shows
     * explore items too).
     */
    private static String getFavoriteKey(Item item) {
        return Integer.toString(item.id_datasource);
    }

    public void addFavorite(Item item) {
        SharedPreferences.Editor editor = getFavoriteSettings().edit();
        // Starring an item again overwrites its time, which moves it to the end of getFavorites.
        editor.putLong(getFavoriteKey(item), System.currentTimeMillis());
        SharedPreferencesCompat.apply(editor);
    }

    public void removeFavorite(Item item) {
        SharedPreferences.Editor editor = getFavoriteSettings().edit();
        // Removing a key that is not stored leaves the file unchanged.
        editor.remove(getFavoriteKey(item));
        SharedPreferencesCompat.apply(editor);
    }

    public boolean isFavorite(Item item) {
        // Checks only the key, so the stored time is never read here.
        return getFavoriteSettings().contains(getFavoriteKey(item));
    }

    /**
     * The favourites in the order they were added; those no longer in the content are left out.
     */
    public List<GenericItem> getFavorites() {
        // A copy of the entries is sorted, since getAll's map has no order; every value is the
        // long that addFavorite wrote.
        List<Map.Entry<String, ?>> entries = new ArrayList<Map.Entry<String, ?>>(getFavoriteSettings().getAll().entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> lhs, Map.Entry<String, ?> rhs) {
                // Oldest first; for example, id 7 added at 500 comes before id 12 added at 1000.
                return ((Long) lhs.getValue()).compareTo((Long) rhs.getValue());
            }
        });

        List<GenericItem> favorites = new ArrayList<GenericItem>();
        for (Map.Entry<String, ?> entry : entries) {
            // Only the explore databases are searched; a favourite that is missing is skipped but
            // stays stored, so it comes back if a later update holds it again.
            Item item = getItemByDataSourceId(Integer.parseInt(entry.getKey()));
            if (item != null) {
                favorites.add(item);
            }
        }
        return favorites;
    }

    /**
     * Items of one explore database whose title contains the filter, ignoring case.
     */
    public List<Item> searchForItemsInDb(String identifier, String filter) {
        ItemDao dao = itemDaos.get(identifier);
        try {
            if (dao != null) {
                // SelectArg binds the pattern as a parameter; a % or _ in the filter still works
                // as a wildcard, and an empty filter gives %%, which matches every title.
                List<Item> items = dao.query(dao.queryBuilder().where()
                        .like("title", new SelectArg("%" + filter + "%")).prepare());
                for (Item item : items) {
                    // The tag is set on each result, so later lookups go back to this database.
                    item.daoIdentifier = identifier;
                }
                return items;
            }
        } catch (SQLException e) {
            Log.e(TAG, "failed to search " + identifier, e);
        }
        // An unknown identifier or a failed query gives an empty list that can't be changed.
        return Collections.emptyList();
    }

    /**
     * Guide items whose name contains the filter, ignoring case.
     */
    public List<GenericItem> searchForGuideItems(String filter) {
        return searchByName(guideItemDao, filter);
    }

    public List<GenericItem> searchForGuideStreets(String filter) {
        return searchByName(guideStreetDao, filter);
    }

    private static <T extends GenericItem> List<GenericItem> searchByName(Dao<T, Integer> dao, String filter) {
        // Always a new list, empty when the guide did not open or the query fails.
        List<GenericItem> result = new ArrayList<GenericItem>();
        try {
            if (dao != null) {
                result.addAll(dao.query(dao.queryBuilder().where()
                        .like("name", new SelectArg("%" + filter + "%")).prepare()));
            }
        } catch (SQLException e) {
            Log.e(TAG, "failed to search the guide", e);
        }
        return result;
    }

    public Bitmap getItemImage(Context ctx, String image, int width, int height) {
        // A width or height of 0 or less decodes the picture at full size without scaling; a
        // missing file gives null.
        return BitmapLoader.loadBitmap(BitmapLoader.getRootImagePath(ctx) + image, width, height);
    }

    public Bitmap getThumbnail(Context ctx, Item item, int width, int height) {
        // Uses the item's thumbnail_name, so the item need not come from a particular database.
        return getThumbnail(ctx, item.thumbnail_name, width, height);
    }

    public Bitmap getThumbnail(Context ctx, String thumbnail, int width, int height) {
        return BitmapLoader.loadBitmap(BitmapLoader.getRootThumbnailPath(ctx) + thumbnail, width, height);
    }

    public BitmapFactory.Options getImageOptions(Context ctx, String image) {
        // Null when the image can't be read.
        return BitmapLoader.getBitmapOptionsFromFile(ctx, image);
    }

    /**
     * Ends with a separator, so an audio file name can be appended.
     */
    public String getPathToAudioFile(Context ctx) {
        // The audio folder sits in the same content folder as the images and thumbnails.
        return new File(BitmapLoader.getContentDir(ctx), "audio").getAbsolutePath() + File.separator;
    }
}
