/*
 * Drives the tours tab of MainNavigationActivity, page 1, through its list, a tour's overview, and
 * the tour map with its text, pictures and audio tabs, the audio player and the arrows from stop
 * to stop. Before each test setUp makes a ContentServer, installs the content, gives every tour
 * audio file a length of 65 seconds in ShadowMediaPlayer, and keeps the shadow of each new player
 * in a field. tours() builds the activity on its first call and selects the tours tab; pick()
 * clicks a row of the current screen's list and returns the screen shown afterwards. stop() turns
 * a tour map's state into a short string, and the audio checks read the player's elapsed-time
 * label while the main looper runs.
 */
package com.zalvaren.cityguide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvaren.cityguide.AppDriver;
import com.zalvaren.cityguide.ContentServer;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.Tour;
import com.zalvaren.cityguide.ui.adapters.TourAdapter;
import com.zalvaren.cityguide.ui.map.Balloon;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The tours tab, used through its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class TourTabTest {

    private ContentServer server;
    /**
     * Null until the first call to tours() in each test.
     */
    private MainNavigationActivity activity;
    /**
     * Shadow of the MediaPlayer created most recently, set by the create listener in setUp.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(AppDriver.app());
        AppDriver.installContent();
        // the host plays no sound: every tour audio file lasts 65 seconds
        File[] audio = new File(AppDriver.app().getDataManager().getPathToAudioFile(AppDriver.app())).listFiles();
        for (File file : audio) {
            // MediaInfo takes a length of 65000 ms and a preparation delay of 10 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(65000, 10));
        }
        // a call that the player's state forbids gives an error, as on a device
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            // The field is replaced on each creation, so it always points at the newest player.
            player = shadow;
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ParentFragment<?> tours() throws Exception {
        // Built only once per test, so later calls return the same activity and page.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
            AppDriver.waitFor(() -> false, 1000);
            AppDriver.selectTab(activity, 1);
        }
        return (ParentFragment<?>) AppDriver.page(activity, 1);
    }

    /** Picks the row at the position of the current screen's list. */
    private ChildFragment<?> pick(int position) throws Exception {
        ListView list = (ListView) tours().getCurrentActiveChild().getView().findViewById(R.id.drill_down_list_view);
        // Position 0 of these lists is the header, which opens nothing, so the returned screen is
        // then unchanged.
        list.performItemClick(null, position, position);
        AppDriver.waitFor(() -> false, 1000);
        return tours().getCurrentActiveChild();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The title of the stop the tour on the map shows, and which of its tabs are there and chosen. */
    private static String stop(TourMapFragment map) {
        // E.g. "Market Square [Text] Pictures Audio" means three tabs are visible and Text is
        // chosen; hidden tabs are left out, so a stop without audio gives "Lakeview City Museum
        // [Text] Pictures".
        String stop = map.getCurrentFocussedSpot().title;
        for (int id : new int[] {R.id.button_line_button1, R.id.button_line_button2, R.id.button_line_button3}) {
            View tab = map.getView().findViewById(id);
            if (tab.getVisibility() == View.VISIBLE) {
                stop += (tab.isSelected() ? " [" : " ") + text(map.getView(), id) + (tab.isSelected() ? "]" : "");
            }
        }
        return stop;
    }

    private static void assertElapsed(View player, String time) throws Exception {
        // Waits up to 5 s for the elapsed label to read the given m:ss text.
        assertTrue(AppDriver.waitFor(() -> time.equals(text(player, R.id.audio_text_elapsed_time)), 5000));
    }

    /** The audio stands: its time does not move for two seconds. */
    private static void assertStill(View player) {
        String time = text(player, R.id.audio_text_elapsed_time);
        // idleFor moves the main looper's clock on by two seconds and runs what falls due, so a
        // running player would change the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(time, text(player, R.id.audio_text_elapsed_time));
    }

    private static void step(TourMapFragment map, int arrow) throws Exception {
        // Taps the given arrow on the balloon of the focussed stop, then pauses 300 ms.
        Balloon.tap(map.mapView, map.getCurrentFocussedSpot().title, arrow);
        AppDriver.waitFor(() -> false, 300);
    }

    /**
     * Walks from the tour list to a tour's overview, starts it, then opens a stop on the map and
     * uses its pictures and audio, across tab switches.
     */
    @Test
    public void aTourGoesFromTheListToItsOverviewAndStopByStopOnTheMap() throws Exception {
        View list = tours().getCurrentActiveChild().getView();
        assertEquals("Lakeshore and Castle Hill", text(list, R.id.explore_listview_item_title));
        AppDriver.screenshot(activity, "tours-1-list");

        TourOverviewFragment overview = (TourOverviewFragment) pick(2);
        assertEquals("Old Town Walk", activity.getSupportActionBar().getTitle());
        assertEquals("5 stops", text(overview.getView(), R.id.tour_number_spots));
        assertEquals("3.5 km", text(overview.getView(), R.id.tour_distance));
        assertEquals(2 + 5, ((ListView) overview.getView().findViewById(R.id.drill_down_list_view)).getCount());
        // the route's start and end, and the five stops
        assertEquals(7, overview.getAllSpotsOnMap().size());
        AppDriver.screenshot(activity, "tours-2-overview");

        // Starting the tour opens the map at its first stop with Text chosen; back then returns to
        // the overview.
        activity.findViewById(R.id.touring_start_action).performClick();
        AppDriver.waitFor(() -> false, 1000);
        assertEquals("Station Square [Text] Audio", stop((TourMapFragment) tours().getCurrentActiveChild()));
        activity.onBackPressed();
        AppDriver.waitFor(() -> false, 1000);

        TourMapFragment map = (TourMapFragment) pick(3);
        assertEquals("Market Square [Text] Pictures Audio", stop(map));
        AppDriver.screenshot(activity, "tours-3-map");
        step(map, Balloon.RIGHT);
        // button_line_button2 is the Pictures tab and button_line_button3 the Audio tab.
        map.getView().findViewById(R.id.button_line_button2).performClick();
        AppDriver.waitFor(() -> false, 1000);
        assertEquals("St. Mary's Cathedral Text [Pictures] Audio", stop(map));
        Gallery gallery = (Gallery) map.getView().findViewById(R.id.item_gallery);
        assertEquals(3, gallery.getCount());
        // The image count shows one child per picture in its first row, matching the three in the
        // gallery.
        assertEquals(3, ((LinearLayout) ((LinearLayout) map.getView().findViewById(R.id.image_count)).getChildAt(0)).getChildCount());
        AppDriver.screenshot(activity, "tours-4-pictures");
        gallery.performItemClick(gallery.getSelectedView(), 1, 1);
        AppDriver.waitFor(() -> false, 300);
        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture.isShowing());
        AppDriver.screenshot(picture.getWindow().getDecorView(), "tours-5-picture");
        // A click on the shown picture closes its dialog.
        picture.findViewById(R.id.image).performClick();
        assertFalse(picture.isShowing());

        map.getView().findViewById(R.id.button_line_button3).performClick();
        View player = map.getView();
        assertElapsed(player, "0:01");
        assertEquals("1:05", text(player, R.id.audio_text_remaining_time));
        AppDriver.screenshot(activity, "tours-6-audio");
        // The same button pauses playback, so the elapsed time must then stand.
        player.findViewById(R.id.audio_button_image).performClick();
        assertStill(player);

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.audio_progress_bar);
        // The x of the middle of the track inside the paddings; e.g. a 400 px bar with 20 px on
        // each side gives 20 + 360 / 2 = 200.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long time = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, middle, 5, 0));
        // A tap in the middle seeks to half of 65000 ms, 32500 ms, shown as 0:32; playing then
        // moves it to 0:33.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, middle, 5, 0));
        assertElapsed(player, "0:32");
        player.findViewById(R.id.audio_button_image).performClick();
        assertElapsed(player, "0:33");

        // Leaving for the map tab must stop the audio.
        AppDriver.selectTab(activity, 0);
        assertStill(player);

        // the tours and the map tab are made again side by side and take turns with the one map
        AppDriver.selectTab(activity, 3);
        AppDriver.selectTab(activity, 1);
        // Back on the tours tab the same stop is shown, but with Text chosen again.
        assertEquals("St. Mary's Cathedral [Text] Pictures Audio", stop((TourMapFragment) tours().getCurrentActiveChild()));
        AppDriver.screenshot(activity, "tours-7-back");
    }

    @Test
    public void withoutToursTheListSaysSo() throws Exception {
        // The tours database file is deleted and the data manager reloaded before the activity is
        // first built.
        new File(AppDriver.app().getFilesDir(), "tours.sqlite").delete();
        AppDriver.app().refreshDataManager();
        View list = tours().getCurrentActiveChild().getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_listview_text).getVisibility());
        assertEquals(activity.getString(R.string.no_tours_available), text(list, R.id.empty_listview_text));
    }

    @Test
    public void aTapOnTheListsHeaderOpensNothing() throws Exception {
        ChildFragment<?> list = tours().getCurrentActiveChild();
        // A click on the header leaves the same screen in place.
        assertEquals(list, pick(0));
    }

    @Test
    public void aRowReusedForATourWithoutPictureGetsNoOtherTourPicture() throws Exception {
        ListView list = (ListView) tours().getCurrentActiveChild().getView().findViewById(R.id.drill_down_list_view);
        // An adapter over the tour at row 1 and an empty Tour; the row made for the first is then
        // reused for the second.
        TourAdapter adapter = new TourAdapter(Arrays.asList((Tour) list.getItemAtPosition(1), new Tour()));
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        ImageView image = (ImageView) row.findViewById(R.id.explore_listview_item_image);
        Drawable shown = image.getDrawable();
        AppDriver.waitFor(() -> false, 1000);
        // The image shown right after the row is reused must still be there after a second of
        // waiting, so no late picture load from the first tour lands on it.
        assertEquals(shown, image.getDrawable());
    }

    @Test
    public void aTourWithoutStopsShowsItsRouteOnTheMap() throws Exception {
        SQLiteDatabase tours = SQLiteDatabase.openDatabase(
                new File(AppDriver.app().getFilesDir(), "tours.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Empties the waypoints table of the tours database on disk, then reloads the data manager
        // so the app reads the changed file.
        tours.execSQL("DELETE FROM waypoints");
        tours.close();
        AppDriver.app().refreshDataManager();
        pick(2);
        activity.findViewById(R.id.touring_start_action).performClick();
        AppDriver.waitFor(() -> false, 1000);
        // the route's start and end
        assertEquals(2, ((TourMapFragment) tours().getCurrentActiveChild()).getAllSpotsOnMap().size());
    }

    /** Opens the first stop of the second tour on the map and plays its audio for a second. */
    private TourMapFragment playFirstStop() throws Exception {
        // Opens the tour at row 2, then the stop at row 2 of its overview.
        pick(2);
        TourMapFragment map = (TourMapFragment) pick(2);
        map.getView().findViewById(R.id.button_line_button3).performClick();
        assertElapsed(map.getView(), "0:01");
        return map;
    }

    @Test
    public void playTappedWhileTheNextStopsAudioIsPreparingPlaysIt() throws Exception {
        TourMapFragment map = playFirstStop();
        // The right arrow moves to the next stop, and play is tapped at once, while that stop's
        // audio may still be preparing.
        Balloon.tap(map.mapView, map.getCurrentFocussedSpot().title, Balloon.RIGHT);
        map.getView().findViewById(R.id.audio_button_image).performClick();
        assertElapsed(map.getView(), "0:01");
        // ShadowToast counts every toast shown, so 0 means no error was reported.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anErrorWhilePlayingIsToldOnce() throws Exception {
        TourMapFragment map = playFirstStop();
        // Error 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; after two seconds of looper time exactly one
        // toast must have been shown.
        player.invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theArrowsStepToTheNeighbouringStopsWhichKeepTheChosenTabIfTheyHaveIt() throws Exception {
        pick(2);
        TourMapFragment map = (TourMapFragment) pick(2);
        assertEquals("Station Square [Text] Audio", stop(map));
        map.getView().findViewById(R.id.button_line_button3).performClick();
        step(map, Balloon.RIGHT);
        // Each arrow step keeps the chosen tab where the next stop has it: Audio stays at Market
        // Square and Pictures at the cathedral, while the museum has no Audio and shows Text.
        assertEquals("Market Square Text Pictures [Audio]", stop(map));
        map.getView().findViewById(R.id.button_line_button2).performClick();
        step(map, Balloon.RIGHT);
        assertEquals("St. Mary's Cathedral Text [Pictures] Audio", stop(map));
        map.getView().findViewById(R.id.button_line_button3).performClick();
        step(map, Balloon.RIGHT);
        assertEquals("Lakeview City Museum [Text] Pictures", stop(map));
        step(map, Balloon.RIGHT);
        assertEquals("The Harbour [Text] Pictures Audio", stop(map));
        step(map, Balloon.LEFT);
        step(map, Balloon.LEFT);
        assertEquals("St. Mary's Cathedral [Text] Pictures Audio", stop(map));
        // Counting stops from 0 (Station Square 0, Market Square 1), the cathedral is stop 2.
        assertEquals(2, map.getFocussedTourSpot());
    }
}
