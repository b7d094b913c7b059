/*
 * Checks that settings written through one CityGuideApplication are read back by a new one over
 * the same base context. It also checks that the language is picked from the languageMaster.xml
 * served by a ContentServer, and that the map text scale follows the density qualifier. Each test
 * starts a fresh server whose master lists only en and de. The default locale is put back
 * afterwards because the tests change it.
 */
package com.zalvaren.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;

import com.zalvaren.cityguide.data.UpdateManager;
import com.zalvaren.cityguide.util.Unit;
import com.zalvaren.cityguide.util.UpdatePeriod;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The settings CityGuideApplication keeps across starts, and the rules that choose the language
 * from the server's language master and the map text scale from the screen density.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String EN = "en/serverMaster.xml";
    private static final String DE = "de/serverMaster.xml";

    private final Locale locale = Locale.getDefault();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(AppDriver.app());
        // Only en and de are listed, each with its own server master path, so the French case
        // below finds no entry.
        Files.write(new File(server.root, "languageMaster.xml").toPath(), ("<languages><language id=\"en\" "
                + "serverMaster=\"" + EN + "\"/><language id=\"de\" serverMaster=\"" + DE + "\"/></languages>")
                .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        server.stop();
    }

    @Test
    public void theSettingsOutlastARestart() {
        CityGuideApplication app = AppDriver.app();
        Locale.setDefault(Locale.GERMAN);
        app.setResourceLanguage();
        app.setDistanceUnit(Unit.Miles);
        app.setUpdatePeriod(UpdatePeriod.Weekly);
        app.setLastUpdateCheckTimestamp(1234567890L);
        app.setMapTextScale(2.5f);
        app.setLastTab(LibraryConstants.TAB_TOUR);

        CityGuideApplication restarted = restart();
        assertEquals(Unit.Miles, restarted.getDistanceUnit());
        assertEquals(UpdatePeriod.Weekly, restarted.getUpdatePeriod());
        assertEquals(1234567890L, restarted.getLastUpdateCheckTimestamp());
        // The stored scale 2.5 is read back as position 3 of the app's scale factors.
        assertEquals(3, restarted.getIndexInMapScaleFactors());
        assertEquals(2.5f, restarted.getMapTextScale(), 0);
        assertEquals(LibraryConstants.TAB_TOUR, restarted.getLastTab());
        assertEquals(Locale.GERMAN, restarted.getApplicationLanguage().getLocale());
        assertEquals(DE, restarted.getApplicationLanguage().getServerMasterWithPath());
    }

    @Test
    public void theLanguageComesFromTheLanguageMasterAndAChangeStartsTheContentAnew() throws Exception {
        // Checking and finishing the English update marks that content as current, so the check
        // after the French restart finds nothing new.
        UpdateManager.checkForUpdateRemote(AppDriver.app(), EN);
        UpdateManager.finishUpdate(AppDriver.app());
        AppDriver.app().setLastUpdateCheckTimestamp(1234567890L);

        // French is not in the language master: the default language stays, and so does the content
        Locale.setDefault(Locale.FRENCH);
        CityGuideApplication restarted = restart();
        assertEquals(EN, restarted.getApplicationLanguageRemoteAndResetIfNecessary().getServerMasterWithPath());
        assertEquals(1234567890L, restarted.getLastUpdateCheckTimestamp());
        assertNull(UpdateManager.checkForUpdateRemote(restarted, EN));

        Locale.setDefault(Locale.GERMAN);
        restarted = restart();
        assertEquals(DE, restarted.getApplicationLanguageRemoteAndResetIfNecessary().getServerMasterWithPath());
        // Switching to German clears the check timestamp to 0 and drops the installed content, so
        // the English check offers all 5 served files again.
        assertEquals(0, restarted.getLastUpdateCheckTimestamp());
        assertEquals(5, UpdateManager.checkForUpdateRemote(restarted, EN).getAllFiles().size());
    }

    @Test
    public void theMapScaleIsChosenForTheScreenDensity() {
        String[] densities = {"mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        // mdpi and hdpi share 1.5; the density name is the assertion message, so a failure tells
        // which density it was.
        float[] scales = {1.5f, 1.5f, 2.5f, 3.5f, 4.0f};
        for (int i = 0; i < densities.length; i++) {
            // The leading + adds the density to the current qualifiers instead of replacing them.
            RuntimeEnvironment.setQualifiers("+" + densities[i]);
            assertEquals(densities[i], scales[i], restart().getMapTextScale(), 0);
        }
    }

    /** A new start of the app: a new application object over the data the last one kept. */
    private static CityGuideApplication restart() {
        CityGuideApplication app = new LakeviewApplication();
        // attachBaseContext is protected, hence the reflection; sharing the running app's base
        // context gives the new object the same stored settings and files.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, AppDriver.app().getBaseContext()));
        // onCreate runs only after the base context is attached, as on a real start.
        app.onCreate();
        return app;
    }
}
