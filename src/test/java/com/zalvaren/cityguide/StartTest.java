/*
 * Starts the app through SplashScreen against a local ContentServer. It checks that the app
 * reaches MainNavigationActivity with five tabs kept in step with the pager, and that a splash
 * paused and resumed during loading still moves on. A fresh server runs for each test, on the
 * serverUrl the app calls at start.
 */
package com.zalvaren.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.zalvaren.cityguide.ui.SplashScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher's SplashScreen leads to MainNavigationActivity and its five tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(AppDriver.app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSplashLeadsToTheFiveTabs() throws Exception {
        Intent intent = AppDriver.startFromSplash(null);
        // The splash ends by starting MainNavigationActivity; the returned intent is reused to
        // build it.
        assertEquals(MainNavigationActivity.class.getName(), intent.getComponent().getClassName());

        MainNavigationActivity activity = Robolectric.buildActivity(MainNavigationActivity.class, intent).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(5, actionBar.getTabCount());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());

        // Selecting a tab moves the pager, and moving the pager selects the tab, so the two stay
        // in step both ways.
        actionBar.setSelectedNavigationItem(LibraryConstants.TAB_ID_DISCOVER);
        assertEquals(LibraryConstants.TAB_ID_DISCOVER, pager.getCurrentItem());
        pager.setCurrentItem(LibraryConstants.TAB_ID_INFO);
        assertEquals(LibraryConstants.TAB_ID_INFO, actionBar.getSelectedNavigationIndex());
        // the check for content at start ends here, not in a later test
        assertTrue(AppDriver.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()), 20000));
    }

    @Test
    public void theSplashLeftWhileLoadingStillLeadsOnWhenItIsBack() throws Exception {
        final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Takes the splash through leaving and coming back while its loading may still be running;
        // it must still start the next activity within 20 seconds.
        splash.pause().stop().restart().resume();
        assertTrue(AppDriver.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 20000));
    }
}
