package com.zalvaren.cityguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solvirio.compat.DownloadManager;
import com.zalvaren.cityguide.data.UpdateManager;
import com.zalvaren.cityguide.ui.SplashScreen;
import com.zalvaren.cityguide.ui.adapters.MainNavigationPageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app in Robolectric as a person uses it: starts it from its launcher activity, waits
 * for its background work and saves what the screen shows.
 */
public class AppDriver {

    /**
     * Pixel size every screenshot is measured, laid out and drawn at, whatever screen the test
     * configures.
     */
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds, letting
     * background threads work between the runs; false when it still fails after the timeout.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            // Advances the main looper's clock by 50 ms and runs what falls due in it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            // Real time for background threads, so work they post to the main looper is there for
            // the next run.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // Callers decide what a timeout means: startFromSplash ignores it, and RunApp goes on to
        // draw what is there.
        return false;
    }

    /**
     * Starts SplashScreen as the launcher does and returns the intent it starts the app with.
     */
    public static Intent startFromSplash(String screenshot) throws Exception {
        final Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        if (screenshot != null) {
            screenshot(splash, screenshot);
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeks so the intent stays queued for getNextStartedActivity below.
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        }, 20000);
        // Null when nothing was started within the 20 s.
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Draws the activity's window at the fixed size into target/screens/NAME.png.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /**
     * Draws a window's view, e.g. a dialog's, at the fixed size into target/screens/NAME.png.
     */
    public static File screenshot(View decor, String name) throws IOException {
        Bitmap bitmap = draw(decor);
        File file = new File("target/screens", name + ".png");
        // A folder that cannot be made shows up as the FileOutputStream failing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static Bitmap draw(View decor) {
        // EXACTLY forces the window to WIDTH × HEIGHT whatever its content asks for; measure must
        // come before layout, and layout before draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Taps the tab as a person does and draws frames, as a device does, until the pager has
     * scrolled there and let go of the pages out of its reach.
     */
    public static void selectTab(MainNavigationActivity activity, int tab) throws Exception {
        activity.getSupportActionBar().setSelectedNavigationItem(tab);
        // Three 400 ms steps give the pager 1.2 s of looper time, with a drawn frame after each
        // step.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            draw(activity.getWindow().getDecorView());
        }
        // The condition never holds, so this runs the looper and sleeps for 500 ms of real time.
        waitFor(() -> false, 500);
    }

    /** The fragment the pager shows in the tab. */
    public static Fragment page(MainNavigationActivity activity, int tab) {
        return ((MainNavigationPageAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter())
                .getActiveFragment(tab);
    }

    /**
     * Downloads the updates as UpdateService does: each completion broadcast of a download still
     * known to the download manager is processed, until the updates are no longer in progress.
     */
    public static UpdateManager.DataConfig.Status update(final UpdateManager.DataConfig updates) throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is looked up as download 0.
                long id = intent.getLongExtra("extra_download_id", 0);
                Cursor c = new DownloadManager(app().getContentResolver(), app().getPackageName())
                        .query(new DownloadManager.Query().setFilterById(id));
                // An empty cursor means the download manager no longer knows the download, so
                // nothing is processed.
                if (c.moveToFirst()) {
                    UpdateManager.processUpdate(app(), updates, id);
                }
                c.close();
            }
        };
        // Registered before downloadUpdate so that no completion broadcast can come before the
        // receiver.
        app().registerReceiver(receiver, new IntentFilter("com.solvirio.compat.DOWNLOAD_COMPLETE"),
                Context.RECEIVER_NOT_EXPORTED);
        UpdateManager.downloadUpdate(app(), updates);

        UpdateManager.DataConfig.Status status = UpdateManager.checkUpdateStatus(updates);
        // At most 600 × 50 ms, at least 30 s of sleeping; the result is still PROCESSING if the
        // updates have not finished by then.
        for (int i = 0; i < 600 && status == UpdateManager.DataConfig.Status.PROCESSING; i++) {
            Thread.sleep(50);
            // Completion broadcasts are delivered on the main looper, so they only reach the
            // receiver here.
            shadowOf(Looper.getMainLooper()).idle();
            status = UpdateManager.checkUpdateStatus(updates);
        }
        app().unregisterReceiver(receiver);
        return status;
    }

    /**
     * Installs the content of the server at the app's serverUrl as the update at start does, so
     * the screens start on it.
     */
    public static void installContent() throws Exception {
        UpdateManager.DataConfig updates = UpdateManager.checkForUpdateRemote(app(),
                app().getApplicationLanguage().getServerMasterWithPath());
        // Any status but OK fails, including PROCESSING after the wait ran out.
        if (update(updates) != UpdateManager.DataConfig.Status.OK) {
            throw new IllegalStateException("the content was not installed");
        }
        UpdateManager.finishUpdate(app());
        app().refreshDataManager();
    }

    public static CityGuideApplication app() {
        return (CityGuideApplication) RuntimeEnvironment.getApplication();
    }
}
