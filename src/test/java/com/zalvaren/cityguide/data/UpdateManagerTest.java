package com.zalvaren.cityguide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.solvirio.compat.DownloadManager;
import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.ContentServer;
import com.zalvaren.cityguide.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The content update as the app runs it, against the content server replacement on loopback:
 * the check, the downloads through com.solvirio.compat.DownloadManager, their completion
 * broadcasts and the unpacking.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private static final String SERVER_MASTER = "en/serverMaster.xml";

    private CityGuideApplication app;
    private ContentServer server;

    @Before
    public void setUp() throws IOException {
        app = (CityGuideApplication) RuntimeEnvironment.getApplication();
        server = new ContentServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Downloads the updates as UpdateService does: each completion broadcast of a download still
     * known to the download manager is processed, until the updates are no longer in progress.
     */
    private UpdateManager.DataConfig.Status update(final UpdateManager.DataConfig updates) throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra("extra_download_id", 0);
                Cursor c = new DownloadManager(app.getContentResolver(), app.getPackageName())
                        .query(new DownloadManager.Query().setFilterById(id));
                if (c.moveToFirst()) {
                    UpdateManager.processUpdate(app, updates, id);
                }
                c.close();
            }
        };
        app.registerReceiver(receiver, new IntentFilter("com.solvirio.compat.DOWNLOAD_COMPLETE"),
                Context.RECEIVER_NOT_EXPORTED);
        UpdateManager.downloadUpdate(app, updates);

        UpdateManager.DataConfig.Status status = UpdateManager.checkUpdateStatus(updates);
        for (int i = 0; i < 600 && status == UpdateManager.DataConfig.Status.PROCESSING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            status = UpdateManager.checkUpdateStatus(updates);
        }
        app.unregisterReceiver(receiver);
        return status;
    }

    @Test
    public void anUpdateInstallsEveryArchiveAndTheNextCheckOffersOnlyWhatMovedOn() throws Exception {
        UpdateManager.LanguageConfig languages =
                UpdateManager.getAvailableLanguagesRemote(app, app.getString(R.string.languageMaster));
        assertEquals("en", languages.getLanguages().get(0).getLocale().getLanguage());
        assertEquals(SERVER_MASTER, languages.getLanguages().get(0).getServerMasterWithPath());

        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        assertEquals(5, updates.getAllFiles().size());
        assertEquals(UpdateManager.DataConfig.Status.OK, update(updates));
        UpdateManager.finishUpdate(app);

        for (String identifier : new String[] {"sights", "events", "hotels", "ticker", "tours"}) {
            assertTrue(identifier, new File(app.getFilesDir(), identifier + ".sqlite").isFile());
        }
        app.refreshDataManager();
        DataManager dataManager = app.getDataManager();
        assertEquals(3, dataManager.getTopLevels().size());
        assertEquals(2, dataManager.getTours().size());
        Item item = dataManager.getItemByDataSourceId(101);
        assertTrue(new File(BitmapLoader.getRootImagePath(app) + item.images.iterator().next().image).isFile());
        assertTrue(new File(BitmapLoader.getRootThumbnailPath(app) + item.thumbnail_name).isFile());
        assertTrue(new File(dataManager.getPathToAudioFile(app)).list().length > 0);
        assertTrue(new DownloadManager(app.getContentResolver(), app.getPackageName())
                .query(new DownloadManager.Query()).getCount() == 0);

        assertNull(UpdateManager.checkForUpdateRemote(app, SERVER_MASTER));

        File serverMaster = new File(server.root, SERVER_MASTER);
        String master = new String(Files.readAllBytes(serverMaster.toPath()), StandardCharsets.UTF_8);
        int tours = master.indexOf("identifier=\"tours\"");
        int date = master.indexOf("<availabledate>", tours) + "<availabledate>".length();
        master = master.substring(0, date) + "2099" + master.substring(date + 4);
        Files.write(serverMaster.toPath(), master.getBytes(StandardCharsets.UTF_8));
        updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        assertEquals(1, updates.getAllFiles().size());
        assertEquals("tours.zip", updates.getAllFiles().get(0).getFilename());
    }

    @Test
    public void aBrokenArchiveFailsTheUpdate() throws Exception {
        Files.write(new File(server.root, "en/hotels.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        assertEquals(UpdateManager.DataConfig.Status.FAILED, update(updates));
    }

    @Test
    public void withTheServerDownTheChecksFailAndTheDefaultLanguageStays() {
        server.stop();
        try {
            UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
            fail("the check reached no server");
        } catch (IOException expected) {
        }
        assertEquals(app.getString(R.string.defaultServerMaster),
                app.getAppLanguageForSystemLanguage("fr").getServerMasterWithPath());
    }

    @Test
    public void cancellingRemovesTheDownloadsUnderWay() throws Exception {
        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        UpdateManager.downloadUpdate(app, updates);
        DownloadManager downloadManager = new DownloadManager(app.getContentResolver(), app.getPackageName());
        assertEquals(5, downloadManager.query(new DownloadManager.Query()).getCount());

        UpdateManager.cancelUpdates(app, updates);
        assertEquals(0, downloadManager.query(new DownloadManager.Query()).getCount());
    }
}
