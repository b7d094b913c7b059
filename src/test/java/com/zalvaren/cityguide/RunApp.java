package com.zalvaren.cityguide;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import com.zalvaren.cityguide.ui.helper.UpdateService;

import java.io.File;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as its users start it, with Robolectric as its host: starts the content server
 * replacement (stubs/content-server/serve), then the app from SplashScreen, accepts the content
 * offered at start, and saves the splash, the offer and each of the five tabs as PNG files in
 * target/screens. Run it with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class RunApp {

    /**
     * File names in tab order; tab screenshots are numbered from 2, after the splash (0) and the
     * offer (1).
     */
    private static final String[] TABS = {"map", "tours", "explore", "favourites", "more"};

    @Test
    public void run() throws Exception {
        // inheritIO puts the server's output among the test's output.
        Process server = new ProcessBuilder("stubs/content-server/serve", "target/served").inheritIO().start();
        try {
            // Waits until port 8377 takes a connection. If it never does, the run goes on and
            // fails further on.
            AppDriver.waitFor(() -> {
                try (Socket socket = new Socket("127.0.0.1", 8377)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 30000);

            Intent intent = AppDriver.startFromSplash("0-splash");
            MainNavigationActivity activity =
                    Robolectric.buildActivity(MainNavigationActivity.class, intent).setup().get();

            // The offer is only screenshotted and accepted when a dialog appears within 30 s;
            // otherwise the tabs are drawn without it.
            if (AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000)) {
                AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
                AppDriver.screenshot(offer.getWindow().getDecorView(), "1-update-offered");
                offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The download of the accepted content may take up to two minutes.
                AppDriver.waitFor(() -> !UpdateService.checkUpdateInProgress(), 120000);
            }

            ActionBar actionBar = activity.getSupportActionBar();
            for (int tab = 0; tab < TABS.length; tab++) {
                actionBar.setSelectedNavigationItem(tab);
                // 1.5 s of looper and real time for the tab to settle before it is drawn.
                AppDriver.waitFor(() -> false, 1500);
                File file = AppDriver.screenshot(activity, (tab + 2) + "-" + TABS[tab]);
                System.out.println("saved " + file);
            }
        } finally {
            // The server process is ended even when the run fails.
            server.destroy();
        }
    }
}
