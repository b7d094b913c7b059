/*
 * Checks the whole content update against the local content server. The language list is read
 * first, then the server master is checked for archives, and AppDriver.update runs the downloads,
 * the completion handling and the unpacking. The test then looks at what landed in the app's files
 * and in the download queue. Each test builds a ContentServer in setUp and stops it in tearDown.
 * Edits a test makes to files under server.root change what a later check against that same server
 * reports.
 */
package com.zalvaren.cityguide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.solvirio.compat.DownloadManager;
import com.zalvaren.cityguide.AppDriver;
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

    /**
     * The English server master, relative to the server root. The language list must point to it,
     * and both the update checks and the file edit in the first test use it.
     */
    private static final String SERVER_MASTER = "en/serverMaster.xml";

    private CityGuideApplication app;
    private ContentServer server;

    @Before
    public void setUp() throws IOException {
        // The cast needs the Robolectric application to be a CityGuideApplication, because the
        // update and data calls below take that type.
        app = (CityGuideApplication) RuntimeEnvironment.getApplication();
        server = new ContentServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anUpdateInstallsEveryArchiveAndTheNextCheckOffersOnlyWhatMovedOn() throws Exception {
        // The list comes from the master named by the languageMaster string resource, and its
        // first language must be English with SERVER_MASTER as its master.
        UpdateManager.LanguageConfig languages =
                UpdateManager.getAvailableLanguagesRemote(app, app.getString(R.string.languageMaster));
        assertEquals("en", languages.getLanguages().get(0).getLocale().getLanguage());
        assertEquals(SERVER_MASTER, languages.getLanguages().get(0).getServerMasterWithPath());

        // With nothing installed yet, the check offers all five archives, one for each identifier
        // checked below. AppDriver.update reports one status for the whole run.
        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        assertEquals(5, updates.getAllFiles().size());
        assertEquals(UpdateManager.DataConfig.Status.OK, AppDriver.update(updates));
        // finishUpdate is called only after the update reports OK and before the installed files
        // are looked at.
        UpdateManager.finishUpdate(app);

        // Each archive unpacks to a database named after its identifier, for example tours.sqlite
        // in the files directory.
        for (String identifier : new String[] {"sights", "events", "hotels", "ticker", "tours"}) {
            assertTrue(identifier, new File(app.getFilesDir(), identifier + ".sqlite").isFile());
        }
        // The data manager is refreshed so that the queries below read the newly unpacked
        // databases.
        app.refreshDataManager();
        DataManager dataManager = app.getDataManager();
        assertEquals(3, dataManager.getTopLevels().size());
        assertEquals(2, dataManager.getTours().size());
        Item item = dataManager.getItemByDataSourceId(101);
        assertTrue(new File(BitmapLoader.getRootImagePath(app) + item.images.iterator().next().image).isFile());
        assertTrue(new File(BitmapLoader.getRootThumbnailPath(app) + item.thumbnail_name).isFile());
        assertTrue(new File(dataManager.getPathToAudioFile(app)).list().length > 0);
        // A query over all downloads must find none, so the completed downloads have been removed
        // from the queue.
        assertTrue(new DownloadManager(app.getContentResolver(), app.getPackageName())
                .query(new DownloadManager.Query()).getCount() == 0);

        // A null result means the server offers nothing newer than what was just installed.
        assertNull(UpdateManager.checkForUpdateRemote(app, SERVER_MASTER));

        File serverMaster = new File(server.root, SERVER_MASTER);
        String master = new String(Files.readAllBytes(serverMaster.toPath()), StandardCharsets.UTF_8);
        // The year is changed in place: the first availabledate after the tours entry has its
        // first four characters overwritten with 2099. Every other entry keeps its date.
        int tours = master.indexOf("identifier=\"tours\"");
        int date = master.indexOf("<availabledate>", tours) + "<availabledate>".length();
        master = master.substring(0, date) + "2099" + master.substring(date + 4);
        Files.write(serverMaster.toPath(), master.getBytes(StandardCharsets.UTF_8));
        // Only the tours entry now carries a later date, so the check offers exactly one file,
        // tours.zip.
        updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        assertEquals(1, updates.getAllFiles().size());
        assertEquals("tours.zip", updates.getAllFiles().get(0).getFilename());
    }

    @Test
    public void aBrokenArchiveFailsTheUpdate() throws Exception {
        // The hotels archive on the server is replaced by plain text, so it cannot be unpacked.
        // The one broken archive makes the whole update report FAILED.
        Files.write(new File(server.root, "en/hotels.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        assertEquals(UpdateManager.DataConfig.Status.FAILED, AppDriver.update(updates));
    }

    @Test
    public void withTheServerDownTheChecksFailAndTheDefaultLanguageStays() {
        // With the server stopped, the check must throw an IOException rather than return null.
        server.stop();
        try {
            UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
            fail("the check reached no server");
        } catch (IOException expected) {
        }
        // No language list was loaded from the server, so French falls back to the language whose
        // master is the defaultServerMaster resource.
        assertEquals(app.getString(R.string.defaultServerMaster),
                app.getAppLanguageForSystemLanguage("fr").getServerMasterWithPath());
    }

    @Test
    public void cancellingRemovesTheDownloadsUnderWay() throws Exception {
        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app, SERVER_MASTER);
        // Right after downloadUpdate the queue must hold all five downloads, counted before any of
        // them completes.
        UpdateManager.downloadUpdate(app, updates);
        DownloadManager downloadManager = new DownloadManager(app.getContentResolver(), app.getPackageName());
        assertEquals(5, downloadManager.query(new DownloadManager.Query()).getCount());

        // cancelUpdates must take every download of this update out of the queue, leaving the
        // count at zero.
        UpdateManager.cancelUpdates(app, updates);
        assertEquals(0, downloadManager.query(new DownloadManager.Query()).getCount());
    }
}
