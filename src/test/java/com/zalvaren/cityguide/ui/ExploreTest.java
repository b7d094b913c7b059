/*
 * Uses MainNavigationActivity under Robolectric, with native graphics on a 480 by 800 dp screen.
 * setUp starts a ContentServer, installs the sample content through AppDriver, enables the GPS
 * provider and opens the explore tab. The tests act through helpers that behave as a user does.
 * find waits for a shown TextView with exactly the given text, touch dispatches finger events on
 * the drawn window, and tap sends list rows through their list. assertRows and awaitDetail poll
 * before they assert. screen() resolves the child fragment of the selected tab's page, so most
 * helpers see only the tab that is shown.
 */
package com.zalvaren.cityguide.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvaren.cityguide.AppDriver;
import com.zalvaren.cityguide.ContentServer;
import com.zalvaren.cityguide.LibraryConstants;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.ui.adapters.GenericItemAdapter;
import com.zalvaren.cityguide.ui.adapters.MainNavigationPageAdapter;
import com.zalvaren.cityguide.ui.helper.SwipeImageViewPager;
import com.zalvaren.cityguide.ui.map.SightseeItemizedOverlay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The explore tab, an item's detail and the favourites, used through the app's screens on the
 * sample city's content as the update at start installs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ExploreTest {

    private ContentServer server;
    /**
     * Kept so that a test can destroy the activity and start a new one on the same content.
     */
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before installContent, which fetches the content from it.
        server = new ContentServer(AppDriver.app());
        AppDriver.installContent();
        // The provider is enabled but has no fix. Location features therefore show the no-location
        // dialog until locate is called.
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(LibraryConstants.TAB_ID_DISCOVER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void exploreOpensLevelsAndListsSortsFiltersAndSearches() throws Exception {
        final SwipeImageViewPager ticker = (SwipeImageViewPager) screen().findViewById(R.id.explore_listview_ticker);
        final int first = ticker.getCurrentItem();
        // The ticker moves on by itself; the test waits up to eight seconds for one step.
        assertTrue(AppDriver.waitFor(() -> ticker.getCurrentItem() == first + 1, 8000));
        // A condition that is never true makes waitFor a plain pause, here of one second.
        AppDriver.waitFor(() -> false, 1000);
        touch(ticker);
        awaitDetail("Jazz on the Promenade");
        SimpleDateFormat date = new SimpleDateFormat("EEEE, d.M.yyyy", Locale.getDefault());
        // The running event's detail shows its range from yesterday to two days ahead, each side
        // formatted as "EEEE, d.M.yyyy".
        assertNotNull(find(date.format(day(-1)) + " - " + date.format(day(2))));
        activity.onBackPressed();
        assertRows("Events", "Hotels", "Sights");
        AppDriver.screenshot(activity, "explore-top");

        tap("Around me");
        assertNoLocationDialog();
        tap("Sights");
        assertRows("Museums", "Churches", "Parks");
        // Taps the last header row of the Sights list.
        clickRow(-1);
        tap("Museums");
        assertRows("Lakeview City Museum", "Modern Art Gallery", "Museum of Lake Navigation");
        // The first distance sort, made before there is a fix, raises the dialog. After locate,
        // the same tap sorts by nearness.
        tap("Distance");
        assertNoLocationDialog();
        locate();
        tap("Distance");
        assertRows("Modern Art Gallery", "Lakeview City Museum", "Museum of Lake Navigation");
        // The first sticky header names the distance band of the nearest rows.
        assertEquals("0 - 1 km", header(0));
        AppDriver.screenshot(activity, "explore-by-distance");

        shadowOf(activity).clickMenuItem(android.R.id.home);
        tap("All");
        // Typed without sending, the text already filters the list.
        search("lake", false);
        assertRows("Lakeside Gardens", "Lakeview City Museum", "Museum of Lake Navigation");
        activity.onBackPressed();
        assertRows("Castle Hill Park", "Chapel of St. Nicholas", "Lakeside Gardens", "Lakeview City Museum",
                "Modern Art Gallery", "Museum of Lake Navigation", "St. Mary's Cathedral", "Willow Island");
        activity.onBackPressed();
        activity.onBackPressed();

        tap("Events");
        tap("All");
        // Every event is listed, including the ones that start later; the second row's header
        // reads Today.
        assertRows("Farmers' Market", "Jazz on the Promenade", "Organ Night at the Cathedral", "Christmas Market",
                "Winter Choir Concert", "Lakeview Chamber Music Week", "Antiques Fair");
        assertEquals(activity.getString(R.string.today), header(1));
        shadowOf(activity).clickMenuItem(R.id.date_pick_action);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar week = Calendar.getInstance();
        week.setTime(day(7));
        // The picker is set to a week ahead and confirmed. After that, only the events still
        // running or starting from that day stay listed.
        picker.updateDate(week.get(Calendar.YEAR), week.get(Calendar.MONTH), week.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertRows("Christmas Market", "Winter Choir Concert", "Lakeview Chamber Music Week", "Antiques Fair");
        assertEquals(new SimpleDateFormat("EE, d MMM, yyyy", Locale.getDefault()).format(day(7)), header(0));
        AppDriver.screenshot(activity, "explore-events-in-a-week");

        activity.onBackPressed();
        // Sent from the keyboard, "market" finds matches across the event levels.
        search("market", true);
        assertRows("Farmers' Market", "Christmas Market");
        activity.onBackPressed();
        assertRows("Concerts", "Markets");
    }

    @Test
    public void itemDetailShowsTheItemAndStepsThroughItsList() throws Exception {
        tap("Hotels");
        // The hotel levels are named by star count. clickRow(2) opens the third one, "5".
        assertRows("3", "4", "5");
        clickRow(2);
        tap("Grand Hotel Lakeview");
        awaitDetail("Grand Hotel Lakeview");
        // find compares the whole text, so the description must include its two trailing newlines.
        for (String text : asList("Hotels", "5-star", "Belle Epoque hotel with spa, garden and lake terrace.\n\n",
                "Lake suite", "EUR 480", "Check-in from 15:00")) {
            assertNotNull(text, find(text));
        }
        ViewGroup rating = (ViewGroup) screen().findViewById(R.id.explore_itemdetailscreen_rating_container);
        // The first child of the rating container holds one view per star, five for this hotel.
        assertEquals(5, ((ViewGroup) rating.getChildAt(0)).getChildCount());
        assertEquals(3, ((ViewPager) screen().findViewById(R.id.explore_itemdetailscreen_imageviewpager)).getAdapter().getCount());
        assertTrue(screen().findViewById(R.id.explore_itemdetailscreen_imageviewpager_indicator).isShown());
        AppDriver.screenshot(activity, "item-detail");

        View star = screen().findViewById(R.id.explore_itemdetailscreen_favourite_button);
        // Each touch toggles the favourite star, first on and then off.
        touch(star);
        assertTrue(star.isSelected());
        touch(star);
        assertFalse(star.isSelected());

        // A mail address opens as a mailto link and a web address opens unchanged. A phone number
        // only has to open a tel link.
        assertEquals("mailto:info@grandhotel.lakeview.example", openLink("info@grandhotel.lakeview.example"));
        assertEquals("https://grandhotel.lakeview.example", openLink("https://grandhotel.lakeview.example"));
        assertTrue(openLink("+1 555 0165").startsWith("tel:"));
        shadowOf(activity).clickMenuItem(R.id.explore_itemdetailscreen_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Grand Hotel Lakeview", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared picture is the hotel's first image file, hotels_305_1.png.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/hotels_305_1.png"));

        shadowOf(activity).clickMenuItem(R.id.explore_itemdetailscreen_nav_down);
        awaitDetail("Villa Willow");
        // Stepping down from the last item of the list stays on Villa Willow; stepping up then
        // returns to Grand Hotel Lakeview.
        shadowOf(activity).clickMenuItem(R.id.explore_itemdetailscreen_nav_down);
        awaitDetail("Villa Willow");
        shadowOf(activity).clickMenuItem(R.id.explore_itemdetailscreen_nav_up);
        awaitDetail("Grand Hotel Lakeview");

        // Touching the address switches to the map tab, which must show at least one marker.
        touch(find("Lake Promenade 24, Lakeview"));
        assertTrue(AppDriver.waitFor(() -> markerOnTheMap(), 5000));
        assertEquals(LibraryConstants.TAB_ID_MAP, activity.getSupportActionBar().getSelectedNavigationIndex());
        AppDriver.screenshot(activity, "item-on-the-map");
    }

    @Test
    public void favouritesKeepTheStarredItemsAndStepThroughThem() throws Exception {
        select(LibraryConstants.TAB_ID_FAVORITES);
        assertNotNull(find(activity.getString(R.string.no_favourites_selected)));
        // Taps the last header row of the empty favourites list.
        clickRow(-1);
        select(LibraryConstants.TAB_ID_DISCOVER);
        tap("Sights");
        tap("Parks");
        tap("Willow Island");
        awaitDetail("Willow Island");
        touch(screen().findViewById(R.id.explore_itemdetailscreen_favourite_button));
        activity.onBackPressed();
        tap("Castle Hill Park");
        awaitDetail("Castle Hill Park");
        touch(screen().findViewById(R.id.explore_itemdetailscreen_favourite_button));
        select(LibraryConstants.TAB_ID_FAVORITES);
        assertRows("Willow Island", "Castle Hill Park");
        clickRow(-1);

        // Every availabledate year becomes 2099, so installContent installs all the content again.
        // The activity is then rebuilt on the favourites tab to show that the stars outlast both.
        Path master = new File(server.root, "en/serverMaster.xml").toPath();
        Files.write(master, new String(Files.readAllBytes(master), StandardCharsets.UTF_8)
                .replaceAll("<availabledate>\\d{4}", "<availabledate>2099").getBytes(StandardCharsets.UTF_8));
        AppDriver.installContent();
        controller.pause().stop().destroy();
        start(LibraryConstants.TAB_ID_FAVORITES);
        AppDriver.screenshot(activity, "favourites");
        assertRows("Willow Island", "Castle Hill Park");

        tap("Willow Island");
        awaitDetail("Willow Island");
        // Inside the favourites, stepping down follows the favourites' own order.
        shadowOf(activity).clickMenuItem(R.id.explore_itemdetailscreen_nav_down);
        awaitDetail("Castle Hill Park");
        // Removing the star from Castle Hill Park and going back leaves only Willow Island.
        touch(screen().findViewById(R.id.explore_itemdetailscreen_favourite_button));
        activity.onBackPressed();
        assertRows("Willow Island");
    }

    @Test
    public void backAtTheTopKeepsTheTopAndAnItemOpensOnTheShownTab() throws Exception {
        assertRows("Events", "Hotels", "Sights");
        activity.onBackPressed();
        // Back at the top asks to leave; the negative button keeps the app open.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap("Sights");
        assertRows("Museums", "Churches", "Parks");
        activity.onBackPressed();
        assertRows("Events", "Hotels", "Sights");
        // Coming back to the top from Sights raises no new dialog, so the latest dialog is still
        // the first one.
        assertSame(exit, ShadowAlertDialog.getLatestAlertDialog());

        // Opening an item by id shows its detail on the tab that is shown.
        activity.showItemScreenForItem(305);
        awaitDetail("Grand Hotel Lakeview");
    }

    @Test
    public void theTickerOfNewContentShowsOnceAndOpensTheItemOfThePictureTapped() throws Exception {
        final View ticker = screen().findViewById(R.id.explore_listview_ticker);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppDriver.app().getFilesDir(), "ticker.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // In the ticker database, item 101 loses its images, and item 202 loses its parent and its
        // text.
        db.execSQL("delete from images where item_id in (select id from items where id_datasource = ?)", new Object[] {101});
        db.execSQL("update items set parent_id = null, content_text = null where id_datasource = ?", new Object[] {202});
        db.close();
        AppDriver.app().refreshDataManager();
        activity.updateFinished();
        // updateFinished must build a new ticker view, found by comparing instances; the list then
        // has three header views.
        assertTrue(AppDriver.waitFor(() -> screen().findViewById(R.id.explore_listview_ticker) != ticker, 5000));
        assertEquals(3, list().getHeaderViewsCount());

        touch(screen().findViewById(R.id.explore_listview_ticker));
        awaitDetail("Jazz on the Promenade");
        shadowOf(activity).clickMenuItem(R.id.explore_itemdetailscreen_share);
        assertEquals("https://jazz.lakeview.example", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listRowsKeepNothingOfTheRowsTheyShowedBefore() throws Exception {
        // A fix is needed so that the museum row shows a distance.
        locate();
        DataManager data = AppDriver.app().getDataManager();
        Item museum = data.getItemByDataSourceId(101);
        // The ferry has the museum's parent but no coordinates and no images.
        Item ferry = new Item();
        ferry.parent = museum.parent;
        ViewGroup parent = new FrameLayout(activity);
        GenericItemAdapter items = new GenericItemAdapter(
                new ArrayList<GenericItem>(asList(museum, data.getItemByDataSourceId(202), ferry)), AppDriver.app(), i -> "");
        View row = items.getView(0, null, parent);
        TextView distance = (TextView) row.findViewById(R.id.explore_listview_item_subtext);
        assertFalse(distance.getText().toString().isEmpty());
        // Reused for item 202, the same row must show an empty subtext and not keep the museum's
        // distance.
        items.getView(1, row, parent);
        assertEquals("", distance.getText().toString());
        // The row goes from the museum to the ferry. The ferry's drawable must still be the same
        // half a second later, so nothing from the earlier rows arrives afterwards.
        ImageView image = (ImageView) items.getView(2, items.getView(0, row, parent), parent)
                .findViewById(R.id.explore_listview_item_image);
        Drawable none = image.getDrawable();
        AppDriver.waitFor(() -> false, 500);
        assertSame(none, image.getDrawable());

        Level hotels = data.getTopLevels().stream().filter(l -> l.getTitle().equals("Hotels")).findFirst().get();
        // The star levels with Hotels itself appended at index 3.
        List<GenericItem> stars = new ArrayList<GenericItem>(hotels.getChildren());
        stars.add(hotels);
        GenericItemAdapter levels = new GenericItemAdapter(stars, AppDriver.app(), null);
        // The row drawn for index 1 is reused for index 0 and then for Hotels. The level container
        // goes from two children to one, which stays visible.
        row = levels.getView(0, levels.getView(1, null, parent), parent);
        ViewGroup line = (ViewGroup) row.findViewById(R.id.explore_listview_level_container);
        assertEquals(2, line.getChildCount());
        levels.getView(3, row, parent);
        assertEquals(1, line.getChildCount());
        assertTrue(line.getChildAt(0).getVisibility() == View.VISIBLE);
    }

    private void start(int tab) throws Exception {
        // setup runs the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        activity = controller.get();
        select(tab);
    }

    /**
     * Selects the tab and lets the pager settle on it, drawing the window as a device does.
     */
    private void select(final int tab) throws Exception {
        activity.getSupportActionBar().setSelectedNavigationItem(tab);
        final View pager = activity.findViewById(R.id.pager);
        // The wait needs the window drawn, the pager scrolled to tab times its width, and a child
        // fragment on the page.
        AppDriver.waitFor(() -> frame() && pager.getScrollX() == tab * pager.getWidth() && screen() != null, 5000);
    }

    /**
     * Drawing the decor view into a bitmap makes the views lay out and draw as on a device. It
     * always returns true so that it can sit inside a wait condition.
     */
    private boolean frame() {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** On Market Square. */
    private void locate() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.0460);
        location.setLongitude(10.0640);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        assertTrue(AppDriver.waitFor(() -> AppDriver.app().isLocationAvailable(), 5000));
    }

    /**
     * Unlike the rules test, this keeps the current time, so it is only passed to date formats
     * that drop the time.
     */
    private static Date day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day.getTime();
    }

    private Fragment page(int tab) {
        // The pager adapter gives the fragment it currently holds for the tab.
        return ((MainNavigationPageAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getActiveFragment(tab);
    }

    private View screen() {
        // Null until the page has its child fragment, which is why the waits check screen() first.
        Fragment child = page(activity.getSupportActionBar().getSelectedNavigationIndex())
                .getChildFragmentManager().findFragmentById(R.id.child);
        return child != null ? child.getView() : null;
    }

    private static View find(View view, Predicate<View> match) {
        // Depth-first in child order, with the view itself tested before its children; the first
        // match is returned.
        for (int i = 0; !match.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return match.test(view) ? view : null;
    }

    private TextView find(final String text) throws Exception {
        Predicate<View> shown = v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text);
        // Waits up to five seconds, then searches once more. The result is null if no shown
        // TextView with exactly that text appeared.
        AppDriver.waitFor(() -> screen() != null && find(screen(), shown) != null, 5000);
        return (TextView) find(screen(), shown);
    }

    private void awaitDetail(final String title) throws Exception {
        AppDriver.waitFor(() -> title.equals(detailTitle()), 5000);
        // The assert after the wait reports the title actually shown.
        assertEquals(title, detailTitle());
    }

    private String detailTitle() {
        TextView title = screen() != null ? (TextView) screen().findViewById(R.id.explore_itemdetailscreen_title) : null;
        return title != null ? title.getText().toString() : null;
    }

    /**
     * Taps the text as a person does: a list's row through its list, anything else where it shows.
     */
    private void tap(String text) throws Exception {
        View view = find(text);
        assertNotNull(text, view);
        // Climbs from the text to the first ancestor that is a list row or is clickable.
        while (!(view.getParent() instanceof ListView) && !view.isClickable()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            touch(view);
        }
    }

    /**
     * Touches the middle of the view as a finger does, on the window as drawn.
     */
    private void touch(View view) {
        // The window is drawn first so that the view's position in the window is current. The down
        // and up events fall 50 ms apart at the view's centre.
        frame();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the main looper lets the click handlers finish before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        View list = screen().findViewById(R.id.drill_down_list_view);
        // Sticky lists wrap a ListView, whose positions and header count the helpers use.
        return list instanceof StickyListHeadersListView ? ((StickyListHeadersListView) list).getWrappedList() : (ListView) list;
    }

    /**
     * Taps the list's row of the item at the index; -1 is the last header row.
     */
    private void clickRow(int index) {
        ListView list = list();
        // Header rows come before the items, so -1 is the last header. The child index is taken
        // from the first visible position, so the row must be on screen.
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        Adapter adapter = screen() != null && screen().findViewById(R.id.drill_down_list_view) != null ? list().getAdapter() : null;
        // Only adapter entries that are GenericItems count, so headers and other rows are left
        // out.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof GenericItem) {
                rows.add(((GenericItem) adapter.getItem(i)).getName());
            }
        }
        return rows;
    }

    private void assertRows(String... titles) throws Exception {
        final List<String> expected = asList(titles);
        AppDriver.waitFor(() -> expected.equals(rows()), 5000);
        assertEquals(expected, rows());
    }

    private String header(int index) {
        StickyListHeadersListView list = (StickyListHeadersListView) screen().findViewById(R.id.drill_down_list_view);
        // Builds a new header view for the row at that position; the header is not read from the
        // screen.
        View header = list.getAdapter().getHeaderView(index, null, list);
        return ((TextView) header.findViewById(R.id.listview_stickyheader_title)).getText().toString();
    }

    private void assertNoLocationDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_location_title), shadowOf(dialog).getTitle().toString());
        // The positive button closes the dialog so that the next step can go on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the action bar's search, types the text and, when asked, sends it from the keyboard.
     */
    private void search(String text, boolean send) throws Exception {
        // A short pause lets the action bar's search view settle before it is touched.
        AppDriver.waitFor(() -> false, 300);
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_action);
        touch(searchView.findViewById(android.support.v7.appcompat.R.id.search_button));
        TextView field = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        field.setText(text);
        if (send) {
            // Acts as the keyboard's search key and submits the query.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the link of the detail's line with the text and returns the address it opens.
     */
    private String openLink(String text) throws Exception {
        TextView line = find(text);
        // Clicks every link span in the line. The started activity's data string is the opened
        // address.
        for (ClickableSpan link : ((Spanned) line.getText()).getSpans(0, line.length(), ClickableSpan.class)) {
            link.onClick(line);
        }
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private boolean markerOnTheMap() {
        // The map page's MapView counts as showing a marker once an item overlay holds at least
        // one item.
        MapView map = (MapView) find(page(LibraryConstants.TAB_ID_MAP).getView(), v -> v instanceof MapView);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof SightseeItemizedOverlay && ((SightseeItemizedOverlay) overlay).size() > 0) {
                return true;
            }
        }
        return false;
    }
}
