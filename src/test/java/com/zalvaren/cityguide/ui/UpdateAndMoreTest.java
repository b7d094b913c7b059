/*
 * Drives the main activity under Robolectric against a local content server to test the content
 * update and the more tab end to end. Each test gets a fresh server, and setUp first resets the
 * update service's static state, since that state outlives activities in the single test process.
 * The tests hold the server's lock to keep a download in progress, read dialogs through
 * Robolectric's shadow dialog registry, and reach screens by fragment type and views by their
 * shown text through the private helpers at the end. Timing rests on AppDriver.waitFor, used both
 * to poll for a condition and, with a condition that never holds, as a fixed pause.
 */
package com.zalvaren.cityguide.ui;

import static com.zalvaren.cityguide.LibraryConstants.TAB_ID_DISCOVER;
import static com.zalvaren.cityguide.LibraryConstants.TAB_ID_FAVORITES;
import static com.zalvaren.cityguide.LibraryConstants.TAB_ID_INFO;
import static com.zalvaren.cityguide.LibraryConstants.TAB_ID_TOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaren.cityguide.AppDriver;
import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.ContentServer;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.UpdateManager;
import com.zalvaren.cityguide.ui.helper.UpdateService;
import com.zalvaren.cityguide.util.UpdatePeriod;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The content update and the more tab as a person uses them: the check at start, the offer, the
 * download with its progress and the wait screens, not now, cancel and failure, and the more
 * tab's update screen, credits, software licenses and more cities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class UpdateAndMoreTest {

    /**
     * Shared application from AppDriver; the tests set its update period and last check time to
     * decide whether a check runs when the activity is created.
     */
    private CityGuideApplication app;
    /**
     * Created anew for each test; its root folder is edited to change what it offers, and its hold
     * lock stalls downloads.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Activities of earlier tests in this process were never destroyed: their registrations
        // with the update service go, as they would with their process.
        ReflectionHelpers.setStaticField(UpdateService.class, "onComplete", null);
        ((List<?>) ReflectionHelpers.getStaticField(UpdateService.class, "notifierList")).clear();
        // With the flag cleared, each test starts with no update marked as running, which the
        // checkUpdateInProgress assertions depend on.
        ReflectionHelpers.setStaticField(UpdateService.class, "mUpdating", false);
        app = AppDriver.app();
        server = new ContentServer(app);
    }

    @After
    public void tearDown() {
        // Stopped after every test so that no server from one test answers the requests of the
        // next.
        server.stop();
    }

    @Test
    public void atStartTheNewContentIsOfferedWithItsSizeAndTheDownloadCanBeCancelled() throws Exception {
        // Only create() has run, so the check dialog can be seen before the activity is started
        // and made visible.
        ActivityController<MainNavigationActivity> controller =
                Robolectric.buildActivity(MainNavigationActivity.class).create();
        ProgressDialog check = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(check.isShowing());
        assertEquals(app.getString(R.string.checking_for_updates), shadowOf(check).getMessage().toString());
        final MainNavigationActivity activity = controller.start().resume().visible().get();

        // offer waits for a dialog that is neither the check nor another progress dialog, so once
        // it returns the check has ended.
        AlertDialog offer = offer(check);
        assertFalse(check.isShowing());
        AppDriver.screenshot(offer.getWindow().getDecorView(), "update-offered");
        // The offer text gives the download size in parentheses.
        assertTrue(text(offer.findViewById(R.id.update_text)).contains("(0.1 MB)"));

        // Holding the server's lock keeps the download from finishing, so the in-progress state
        // can be checked and then cancelled.
        server.hold.lock();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 10 s for the more tab's progress line to report what has been downloaded,
        // which shows the download has begun.
        assertTrue(AppDriver.waitFor(() -> text(page(activity, MoreParentFragment.class)
                .findViewById(R.id.update_progress)).endsWith("downloaded"), 10000));
        settle(activity, "update-downloading");
        // The update screen sits in the more tab's child container, and its downloads cursor must
        // already be closed while the download is still running.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoreParentFragment) {
                Fragment updateScreen = fragment.getChildFragmentManager().findFragmentById(R.id.child);
                assertTrue(((Cursor) ReflectionHelpers.getField(updateScreen, "downloads")).isClosed());
            }
        }
        View more = page(activity, MoreParentFragment.class);
        // While a download runs, the check button becomes a cancel button.
        assertEquals(app.getString(R.string.cancel_updates), text(more.findViewById(R.id.check_now)));
        // The action bar's custom view marks a running update and must be hidden again after the
        // cancel below.
        assertTrue(activity.getSupportActionBar().getCustomView().isShown());
        // While the update runs, content tabs show a wait notice instead of their lists.
        showTab(activity, TAB_ID_DISCOVER, "update-explore-waits");
        assertNotNull(find(page(activity, ExploreParentFragment.class), app.getString(R.string.wait_for_update)));

        // Goes back to the more tab without settle; only a fixed pause comes before the view is
        // looked up again.
        activity.getSupportActionBar().setSelectedNavigationItem(TAB_ID_INFO);
        AppDriver.waitFor(() -> false, 500);
        more = page(activity, MoreParentFragment.class);
        // The same button now cancels, and because the lock is still held, the cancel happens
        // while the download is stalled.
        more.findViewById(R.id.check_now).performClick();
        // Releasing the lock lets the stalled request end, so neither the server nor the download
        // stays blocked.
        server.hold.unlock();
        settle(activity, "update-cancelled");
        assertFalse(UpdateService.checkUpdateInProgress());
        assertEquals(app.getString(R.string.check_now), text(more.findViewById(R.id.check_now)));
        // No update ever finished, so the last update label still reads never.
        assertEquals(app.getString(R.string.last_update) + app.getString(R.string.never),
                text(more.findViewById(R.id.last_update)));
        assertFalse(activity.getSupportActionBar().getCustomView().isShown());
        // The cancelled download installed nothing, so favourites shows its empty text.
        showTab(activity, TAB_ID_FAVORITES, "update-cancelled-favourites");
        assertNotNull(find(page(activity, FavouriteParentFragment.class),
                app.getString(R.string.no_favourites_selected)));
    }

    @Test
    public void fromTheUpdateScreenNotNowDownloadAndAFailedDownload() throws Exception {
        // With content installed, a weekly period and a last check of now, no check runs when the
        // activity starts.
        AppDriver.installContent();
        app.setUpdatePeriod(UpdatePeriod.Weekly);
        app.setLastUpdateCheckTimestamp(System.currentTimeMillis());
        // Only the tours entry is made newer, which gives the offer below new content to download.
        makeNewer("tours");
        // A first activity is left through back and the confirm dialog and then destroyed, so the
        // update below runs in a second activity of the same process, with whatever static state
        // the first one left.
        ActivityController<MainNavigationActivity> left = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        left.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that never holds makes waitFor run for the whole 300 ms, so this acts as a
        // fixed pause.
        AppDriver.waitFor(() -> false, 300);
        assertTrue(left.get().isFinishing());
        left.pause().stop().destroy();
        // started again by the launcher in the same process
        final MainNavigationActivity activity = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        showTab(activity, TAB_ID_INFO, "update-screen");
        tap(page(activity, MoreParentFragment.class), app.getString(R.string.updates));
        View checkNow = page(activity, MoreParentFragment.class).findViewById(R.id.check_now);

        checkNow.performClick();
        AlertDialog offer = offer(ShadowAlertDialog.getLatestAlertDialog());
        // Not now must close the offer and leave no update running.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> false, 300);
        assertFalse(offer.isShowing());
        assertFalse(UpdateService.checkUpdateInProgress());

        checkNow.performClick();
        // The old offer stays the latest dialog until a new one appears, so passing it makes the
        // helper wait for the next offer.
        offer = offer(offer);
        server.hold.lock();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> false, 300);
        showTab(activity, TAB_ID_DISCOVER, "update-explore-waits-again");
        final View explore = page(activity, ExploreParentFragment.class);
        assertNotNull(find(explore, app.getString(R.string.wait_for_update)));
        server.hold.unlock();
        // After the unlock, the download and install may take up to 20 s; then explore lists the
        // new content and tours shows the updated tour.
        assertTrue(AppDriver.waitFor(() -> !UpdateService.checkUpdateInProgress(), 20000));
        assertTrue(AppDriver.waitFor(() -> find(explore, "Sights") != null, 5000));
        settle(activity, "update-explore-updated");
        showTab(activity, TAB_ID_TOUR, "update-tours-updated");
        assertNotNull(find(page(activity, TourParentFragment.class), "Old Town Walk"));

        showTab(activity, TAB_ID_INFO, "update-done");
        // Back from the update screen returns to the more list, recognised by its credits row.
        activity.onBackPressed();
        AppDriver.waitFor(() -> false, 500);
        assertNotNull(find(page(activity, MoreParentFragment.class), app.getString(R.string.credits)));

        makeNewer("hotels");
        // The entry is newer but its archive is gone from the server, so this download fails.
        new File(server.root, "en/hotels.zip").delete();
        tap(page(activity, MoreParentFragment.class), app.getString(R.string.updates));
        page(activity, MoreParentFragment.class).findViewById(R.id.check_now).performClick();
        offer = offer(offer);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // offer is reassigned later, so the lambda needs this effectively final copy.
        final Dialog download = offer;
        // The failure dialog replaces the offer as the latest dialog.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != download, 20000));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.screenshot(failed.getWindow().getDecorView(), "update-failed");
        assertEquals(app.getString(R.string.update_failed_title), text(shadowOf(failed).getCustomTitleView()));
        assertFalse(UpdateService.checkUpdateInProgress());

        // the download can't start: no folder can be made for it
        page(activity, MoreParentFragment.class).findViewById(R.id.check_now).performClick();
        offer = offer(failed);
        File files = new File(Environment.getExternalStorageDirectory(), "Cityguide");
        // The storage folder is removed and a plain file of the same name is created in its place,
        // so no folder can be made there; both steps must succeed.
        assertTrue(UpdateManager.deleteDir(files) && files.createNewFile());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> false, 300);
        assertFalse(UpdateService.checkUpdateInProgress());
        assertEquals(app.getString(R.string.update_failed_title),
                text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()));
        // After the failure, the button is ready for a new check.
        assertEquals(app.getString(R.string.check_now), text(page(activity, MoreParentFragment.class).findViewById(R.id.check_now)));
    }

    @Test
    public void anUpdateIsDueAsThePeriodSays() throws Exception {
        // With the server stopped, each check fails instead of downloading; the loop only asks
        // whether a check dialog appeared.
        server.stop();
        long hour = 3600000L;
        // Each case is a period, the hours since the last check, and whether a check is due: daily
        // is due after 25 h but not 23 h, weekly after 8 days but not 6.
        Object[][] cases = {{UpdatePeriod.Always, 1L, true}, {UpdatePeriod.Daily, 23L, false},
                {UpdatePeriod.Daily, 25L, true}, {UpdatePeriod.Weekly, 6 * 24L, false},
                {UpdatePeriod.Weekly, 8 * 24L, true}};
        for (Object[] c : cases) {
            app.setUpdatePeriod((UpdatePeriod) c[0]);
            // Sets the last check that many hours back; for Daily with 25 h, that is now minus
            // 90,000,000 ms.
            app.setLastUpdateCheckTimestamp(System.currentTimeMillis() - (Long) c[1] * hour);
            Dialog before = ShadowDialog.getLatestDialog();
            Robolectric.buildActivity(MainNavigationActivity.class).create();
            Dialog check = ShadowDialog.getLatestDialog();
            // A check counts as started only when create() shows a new dialog that is a progress
            // dialog; the failure message names the case's period and hours.
            assertEquals(c[0] + " " + c[1] + " h", c[2], check != before && check instanceof ProgressDialog);
            // the check ends here, not in a later test
            assertTrue(AppDriver.waitFor(() -> !check.isShowing(), 20000));
        }
    }

    @Test
    public void theMoreTabLeadsToTheUpdateScreenCreditsLicensesAndMoreCities() throws Exception {
        AppDriver.installContent();
        app.setUpdatePeriod(UpdatePeriod.Weekly);
        app.setLastUpdateCheckTimestamp(System.currentTimeMillis());
        MainNavigationActivity activity = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        showTab(activity, TAB_ID_INFO, "more");
        View more = page(activity, MoreParentFragment.class);
        assertNotNull(((ImageView) more.findViewById(R.id.more_screen_about_image)).getDrawable());
        // The more list shows the current period, weekly.
        assertNotNull(find(more, app.getString(R.string.weekly)));
        assertNotNull(find(more, app.getString(R.string.more_cities)));

        tap(more, app.getString(R.string.updates));
        AppDriver.screenshot(activity, "more-updates");
        // After a check, the label holds a date, matched loosely as the label, a space and a year
        // beginning with 20.
        assertTrue(text(more.findViewById(R.id.last_update)).matches(app.getString(R.string.last_update) + " .*20\\d\\d.*"));
        assertEquals(app.getString(R.string.check_now), text(more.findViewById(R.id.check_now)));
        // Each period line marks the selected one with its right-hand image.
        assertEquals(View.VISIBLE, checkMark(more, R.id.include_weekly).getVisibility());
        tap(more, app.getString(R.string.daily));
        assertEquals(UpdatePeriod.Daily, app.getUpdatePeriod());
        assertEquals(View.VISIBLE, checkMark(more, R.id.include_daily).getVisibility());
        // Choosing daily saves it at once and moves the mark; the old mark becomes invisible, not
        // gone.
        assertEquals(View.INVISIBLE, checkMark(more, R.id.include_weekly).getVisibility());
        activity.onBackPressed();
        AppDriver.waitFor(() -> false, 500);
        assertNotNull(find(more, app.getString(R.string.daily)));

        tap(more, app.getString(R.string.credits));
        AppDriver.screenshot(activity, "more-credits");
        assertTrue(text(more.findViewById(R.id.credits_text)).contains(app.getString(R.string.city_credits_text)));
        shadowOf(activity).clickMenuItem(R.id.credits_licenses_action);
        AppDriver.waitFor(() -> false, 500);
        AppDriver.screenshot(activity, "more-licenses");
        // Names and license types are paired by index in the two arrays, so each name's row must
        // show the license at the same index.
        String[] components = app.getResources().getStringArray(R.array.component_name);
        String[] licenses = app.getResources().getStringArray(R.array.license_type);
        for (int i = 0; i < components.length; i++) {
            // The name's parent is the whole license line, where the license title is looked up.
            View line = (View) find(more, components[i]).getParent();
            assertEquals(licenses[i], text(line.findViewById(R.id.license_title)));
        }
        // Two backs lead out of the licenses and credits screens to the more list.
        activity.onBackPressed();
        AppDriver.waitFor(() -> false, 500);
        activity.onBackPressed();
        AppDriver.waitFor(() -> false, 500);

        // One city app is installed with a launcher activity, so its row offers open; the other is
        // not installed, so its row offers download.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.zalvaren.cityguide.hillcrest";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = installed.packageName;
        launcher.activityInfo.name = installed.packageName + ".SplashScreen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName), launcher);
        tap(more, app.getString(R.string.more_cities));
        AppDriver.screenshot(activity, "more-cities");
        ((View) find(more, "Hillcrest").getParent().getParent()).findViewById(R.id.more_cities_city_button_open).performClick();
        // Open starts an activity in the installed app's package.
        assertEquals(installed.packageName, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        ((View) find(more, "Rivertown").getParent().getParent()).findViewById(R.id.more_cities_city_button_download).performClick();
        // Download opens the store details page for the other city's package.
        assertEquals("market://details?id=com.zalvaren.cityguide.rivertown",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The offer shown after the check's progress dialog, once it is a dialog other than before. */
    private static AlertDialog offer(final Dialog before) throws Exception {
        // A dialog counts as the offer once it differs from before, exists, is not a progress
        // dialog and is showing; otherwise the assertion fails after 20 s.
        assertTrue(AppDriver.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d != null && !(d instanceof ProgressDialog) && d.isShowing();
        }, 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Newer content on the server: the archive's available date moves on. */
    private void makeNewer(String identifier) throws Exception {
        File file = new File(server.root, "en/serverMaster.xml");
        String master = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The first availabledate tag after the entry's identifier attribute belongs to that
        // entry.
        int date = master.indexOf("<availabledate>", master.indexOf("identifier=\"" + identifier + "\""));
        // The tag is 15 characters long, so date + 19 also skips the first four characters of its
        // value, and these are replaced by a later year.
        master = master.substring(0, date) + "<availabledate>2099" + master.substring(date + 19);
        Files.write(file.toPath(), master.getBytes(StandardCharsets.UTF_8));
    }

    private static void showTab(MainNavigationActivity activity, int tab, String screenshot) throws Exception {
        activity.getSupportActionBar().setSelectedNavigationItem(tab);
        settle(activity, screenshot);
    }

    /** Draws the screen, which lets the pager end its scroll as on a device, and saves it. */
    private static void settle(MainNavigationActivity activity, String screenshot) throws Exception {
        // Waits 700 ms for the switch, draws, waits 300 ms more for the scroll that the draw let
        // finish, then takes a second picture under the same name.
        AppDriver.waitFor(() -> false, 700);
        AppDriver.screenshot(activity, screenshot);
        AppDriver.waitFor(() -> false, 300);
        AppDriver.screenshot(activity, screenshot);
    }

    private static View page(MainNavigationActivity activity, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type, or null if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // Only shown text views match, so hidden pages are skipped even when their text is equal.
        if (view instanceof TextView && view.isShown() && text.equals(text(view))) {
            return view;
        }
        // Searches depth first in child order, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row showing the text. */
    private static void tap(View page, String text) throws Exception {
        View row = find(page, text);
        // The text view itself often has no click listener, so the row is its nearest ancestor
        // that has one; the text must be shown on the page.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppDriver.waitFor(() -> false, 500);
    }

    private static View checkMark(View page, int line) {
        // The line is an included layout whose right-hand image is the check mark.
        return page.findViewById(line).findViewById(R.id.more_screen_line_right_image);
    }

    private static String text(View view) {
        // Only works on a TextView; any other view fails the cast.
        return ((TextView) view).getText().toString();
    }
}
