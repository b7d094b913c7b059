/*
 * Hosts the app's main screen, a ViewPager of five pages kept in step with five action bar tabs,
 * so a swipe selects the matching tab and a tab selection moves the pager. Tab positions double as
 * the adapter's page indexes, and LibraryConstants tab ids are compared directly with those
 * positions. Back presses, tab reselects and content refreshes go to the page fragment that is
 * active at that position. The activity registers with UpdateService as an update notifier, shows
 * a small action bar spinner while an update runs, and refreshes the content tabs when it ends. A
 * one-shot TabSwitchedCallback runs code once a requested tab switch has completed.
 */
package com.zalvaren.cityguide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Debug.MemoryInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvaren.cityguide.ui.ExploreParentFragment;
import com.zalvaren.cityguide.ui.MapMainFragment;
import com.zalvaren.cityguide.ui.MoreParentFragment;
import com.zalvaren.cityguide.ui.ParentFragment;
import com.zalvaren.cityguide.ui.adapters.MainNavigationPageAdapter;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;
import com.zalvaren.cityguide.ui.helper.CityAppFragment.RefreshType;
import com.zalvaren.cityguide.ui.helper.UpdateNotifier;
import com.zalvaren.cityguide.ui.helper.UpdateService;
import com.zalvaren.cityguide.ui.helper.Varia;
import com.zalvaren.cityguide.ui.map.BallonOverlayItem.BalloonType;
import com.zalvaren.cityguide.ui.map.SightseeSpot;
import com.zalvaren.cityguide.util.UpdatePeriod;

import org.mapsforge.android.maps.overlay.OverlayImageGenerator;

public class MainNavigationActivity extends ActionBarActivity implements
		TabListener, UpdateNotifier {

	/**
	 * Elapsed-time thresholds for shouldWeDoUpdate; a week is 7 × 86400000 ms.
	 */
	private static final long MS_PER_WEEK = 604800000L;
	private static final long MS_PER_DAY = 86400000L;

	private ViewPager pager;
	private MainNavigationPageAdapter adapter;

	/**
	 * Position passed to the most recent onTabSelected; onTabReselected and updateStarted use it
	 * to find the shown fragment.
	 */
	private int currentShownTab;

	/**
	 * Stays 0 until the first global layout pass reads the real height.
	 */
	private int actionBarHeight;

	public interface TabSwitchedCallback {
		public void onTabSwitched();
	}

	/**
	 * One-shot hook: onTabSelected runs it after currentShownTab is updated, then clears it, so it
	 * fires for at most one switch.
	 */
	private TabSwitchedCallback tabSwitchedCb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Requested before the fragments restored by super.onCreate set up the action bar
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_action_bar);

		// set dimensions for ballon markers
		OverlayImageGenerator.setFixedImageDimensions(
				Varia.getAppWidth(MainNavigationActivity.this),
				Varia.getAppHeight(MainNavigationActivity.this));

		// The adapter's page order must match the order the tabs are added below, because both
		// sides are addressed by the same position.
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MainNavigationPageAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		// listen for swiping pager
		pager.setOnPageChangeListener(new SimpleOnPageChangeListener() {

			// Swipes go through the action bar, which calls onTabSelected, so swipes and tab taps
			// share one code path.
			@Override
			public void onPageSelected(final int index) {
				getSupportActionBar().setSelectedNavigationItem(index);
			}
		});

		// Specify that we will be displaying tabs in the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		showAppIconInActionBar(false);

		// Tabs are added in page order: map, touring, discover, favourites, more.
		Tab tab = actionBar
				.newTab()
				.setIcon(R.drawable.tab_bar_map)
				.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar
				.newTab()
				.setIcon(R.drawable.tab_bar_touring)
				.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar
				.newTab()
				.setIcon(R.drawable.tab_bar_discover)
				.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar
				.newTab()
				.setIcon(R.drawable.tab_bar_favourites)
				.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar
				.newTab()
				.setIcon(R.drawable.tab_bar_more)
				.setTabListener(this);
		actionBar.addTab(tab);

		// get actions bar height at startup
		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// The listener removes itself, so this body runs once, on the first
						// layout, when the action bar has a measured height.
						getWindow().getDecorView().getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						actionBarHeight = getSupportActionBar().getHeight();
						// Refreshes the pages so they can read the now-known height through
						// getActionBarHeight.
						adapter.notifyDataSetChanged();

						// Marker dimensions are recomputed now that the window has been laid out.
						OverlayImageGenerator
								.setFixedImageDimensions(
										Varia.getAppWidth(MainNavigationActivity.this),
										Varia.getAppHeight(MainNavigationActivity.this));
					}
				});

		// Paired with the unregister calls in onDestroy.
		UpdateService.registerReceiver(MainNavigationActivity.this);

		// The notifier is registered for the whole activity lifetime too, so an update started
		// later from the update screen also redraws the tabs.
		UpdateService
				.registerUpdateNotifier(MainNavigationActivity.this);

		if (shouldWeDoUpdate()) {
			UpdateService.checkAndDoUpdate(MainNavigationActivity.this);
		}

		// The map tab is the starting position for reselect checks.
		currentShownTab = LibraryConstants.TAB_ID_MAP;
	}

	@Override
	public void onTabReselected(final Tab tab, final FragmentTransaction ft) {

		// Only a reselect of the tab this activity believes is shown is forwarded, e.g. tapping
		// the map tab again while the map is showing.
		if (currentShownTab == tab.getPosition()) {

			Fragment f = adapter.getActiveFragment(tab.getPosition());

			if (f instanceof ParentFragment) {
				((ParentFragment) f).onTabReselect();
			}
		}
	}

	@Override
	public void onTabSelected(final Tab tab, final FragmentTransaction ft) {

		// Every tab switch resets the icon and up arrow; the adapter may then enable the arrow
		// again for the new page.
		showAppIconInActionBar(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		pager.setCurrentItem(tab.getPosition());
		supportInvalidateOptionsMenu();
		getSupportActionBar().setTitle(
				adapter.getFragmentTitle(tab.getPosition()));

		// check and do arrow thingie
		adapter.checkUpArrow(tab.getPosition());

		// do any refresh
		adapter.doFragmentRefresh(tab.getPosition(),
				RefreshType.TabReselect);

		// Must be set before the callback runs, because callbacks from updateStarted look up the
		// fragment at currentShownTab.
		currentShownTab = tab.getPosition();

		if (tabSwitchedCb != null) {
			tabSwitchedCb.onTabSwitched();
			tabSwitchedCb = null;
		}
	}

	@Override
	public void onTabUnselected(final Tab tab, final FragmentTransaction ft) {

		// Lets the adapter react for the page being left.
		adapter.tabUnselect(tab.getPosition());
	}

	@Override
	public void onBackPressed() {

		// delegate back press to fragments first
		int currentTab = getSupportActionBar().getSelectedTab().getPosition();
		// The fragment gets the first chance to handle back; a false return means it did not
		// consume it, and the exit dialog is shown instead.
		Fragment f = adapter.getActiveFragment(currentTab);
		if (f instanceof CityAppFragment) {
			boolean backPressed = ((CityAppFragment) f).onBackPressed();
			if (!backPressed) {
				checkForGlobalBack();
			}
		} else {
			checkForGlobalBack();
		}
	}

	private void checkForGlobalBack() {


		// Yes finishes the activity; No has no listener and only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.exit_dialog_title)
				.setMessage(R.string.exit_dialog_text)
				.setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						finish();

					}
				}).setNegativeButton(R.string.no, null).show();
	}

	public int getActionBarHeight() {

		return actionBarHeight;
	}


	public void showAppIconInActionBar(boolean show) {

		ActionBar actionBar = getSupportActionBar();
		// Guarded because getSupportActionBar can return null; when hidden, a transparent drawable
		// is set in place of the launcher icon.
		if (actionBar != null) {
			if (show) {
				CityGuideApplication app = (CityGuideApplication) getApplication();
				actionBar.setIcon(app.getLauncherIconResId());
			} else {
				actionBar.setIcon(R.drawable.transparent_icon);
			}
		}
	}

	public boolean isCurrentFragment(final Fragment fragment) {

		Fragment currFragment = adapter.getActiveFragment(pager
				.getCurrentItem());

		// Reference identity against the pager's current page, not the selected tab.
		return (fragment == currFragment);
	}

	/**
	 * Always means every launch checks. For Daily, a last check 30 hours ago gives 108000000 ms,
	 * more than 86400000, so true; one 10 hours ago gives false. Any period other than these three
	 * yields false.
	 */
	private boolean shouldWeDoUpdate() {
		boolean result = false;

		CityGuideApplication app = CityGuideApplication.getInstance();

		UpdatePeriod period = app.getUpdatePeriod();

		if (!period.equals(UpdatePeriod.Always)) {
			// check last timestamp
			long updateTimeDb = CityGuideApplication.getInstance()
					.getLastUpdateCheckTimestamp();
			long nowTime = System.currentTimeMillis();

			long deltaTime = nowTime - updateTimeDb;

			if (period.equals(UpdatePeriod.Weekly)
					&& deltaTime > MainNavigationActivity.MS_PER_WEEK) {
				result = true;
			} else if (period.equals(UpdatePeriod.Daily)
					&& deltaTime > MainNavigationActivity.MS_PER_DAY) {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	@Override
	protected void onResume() {

		super.onResume();

		((CityGuideApplication) getApplication()).enableLocationService();
	}

	@Override
	protected void onPause() {
		super.onPause();

		((CityGuideApplication) getApplication()).disableLocationService();
		UpdateService.notifyPausingActivity();
	}

	public ActionBar getTabedActionBar() {

		ActionBar ab = getSupportActionBar();

		// A screen may have switched navigation mode; tabs are restored before the bar is handed
		// out.
		if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}

		return ab;
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, matching the registrations made in onCreate.
		UpdateService.unregisterReceiver(MainNavigationActivity.this);
		UpdateService.unregisterUpdateNotifier(MainNavigationActivity.this);
		super.onDestroy();
	}

	@Override
	public void updateCanceled() {
		// The content stays as it was, so the screens waiting for the update show it again.
		updateFinished();
	}

	@Override
	public void updateFailed() {
		// Unlike updateFinished, no tab is refreshed, since no new content arrived.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void updateFinished() {
		setSupportProgressBarIndeterminateVisibility(false);

		// redraw screens
		int[] screens = { LibraryConstants.TAB_ID_DISCOVER, LibraryConstants.TAB_ID_TOUR,
				LibraryConstants.TAB_ID_FAVORITES };
		for (int idx : screens) {
			adapter.doFragmentRefresh(idx,
					RefreshType.UpdatedContent);
		}
	}

	/**
	 * The support library no longer draws the action bar's progress, so it is shown as the action
	 * bar's custom view.
	 */
	@Override
	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		ActionBar actionBar = getSupportActionBar();
		// The spinner is created once, on first use; later calls only toggle whether the custom
		// view is shown.
		if (actionBar.getCustomView() == null) {
			actionBar.setCustomView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall),
					new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		}
		actionBar.setDisplayShowCustomEnabled(visible);
	}

	@Override
	public void updateStarted() {
		setSupportProgressBarIndeterminateVisibility(true);
		// If the info tab is not shown, the update screen is requested after the switch, through
		// the callback, so the fragment looked up at currentShownTab is the info tab's.
		if (getSupportActionBar().getSelectedTab().getPosition() != LibraryConstants.TAB_ID_INFO) {
			tabSwitchedCb = new TabSwitchedCallback() {
				public void onTabSwitched() {

					if (getSupportActionBar().getSelectedTab().getPosition() == LibraryConstants.TAB_ID_INFO) {
						MoreParentFragment mpf = null;
						mpf = (MoreParentFragment) adapter
								.getActiveFragment(currentShownTab);

						if (mpf != null) {
							mpf.requestUpdateScreen();
						}
					}
				}
			};
			getSupportActionBar().setSelectedNavigationItem(LibraryConstants.TAB_ID_INFO);
		} else {
			// Already on the info tab, so the screen is requested right away.
			MoreParentFragment mpf = null;
			mpf = (MoreParentFragment) adapter
					.getActiveFragment(currentShownTab);

			if (mpf != null) {
				mpf.requestUpdateScreen();
			}
		}
	}

	public void showMapForItem(final SightseeSpot item) {

		// The tab is selected first, then the map fragment is fetched by the same position and
		// asked to add and focus a balloon marker.
		getSupportActionBar().setSelectedNavigationItem(LibraryConstants.TAB_ID_MAP);

		MapMainFragment mmf = (MapMainFragment) adapter.getActiveFragment(LibraryConstants.TAB_ID_MAP);
		mmf.requestNewMarkerAndFocus(item, BalloonType.ItemBalloon);
	}

	public void showItemScreenForItem(final int itemDatasourceId) {

		// Stored before switching, so onTabSelected runs it once the discover tab is shown.
		tabSwitchedCb = new TabSwitchedCallback() {
			public void onTabSwitched() {
				if (getSupportActionBar().getSelectedTab().getPosition() == LibraryConstants.TAB_ID_DISCOVER) {
					ExploreParentFragment epf = null;
					epf = (ExploreParentFragment) adapter.getActiveFragment(LibraryConstants.TAB_ID_DISCOVER);
					epf.setupItemViewForItem(itemDatasourceId);
				}

			}
		};
		getSupportActionBar().setSelectedNavigationItem(LibraryConstants.TAB_ID_DISCOVER);
		// Selecting the tab already shown fires onTabReselected only, so the callback runs here.
		if (tabSwitchedCb != null) {
			tabSwitchedCb.onTabSwitched();
			tabSwitchedCb = null;
		}
	}

	/**
	 * tabId is used directly as a tab position.
	 */
	public void requestTab(final int tabId) {

		getSupportActionBar().setSelectedNavigationItem(tabId);
	}

	private interface Action<T> {
		void execute(T view);
	}

	/**
	 * Bound to the main looper, so the runnable runs on the UI thread and may touch views.
	 */
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reused on each tick, with memoryInfo, so the monitor does not allocate per update.
	 */
	private StringBuilder statusText = new StringBuilder(100);
	private MemoryInfo memoryInfo = new MemoryInfo();
	private FrameLayout memoryMonitorLayout;

	private Action<View> updateViewAction = new Action<View>() {
		@Override
		public void execute(View view) {

			ViewGroup vg = (ViewGroup) view;

			// Expects the layout built by setupMemoryMonitor, whose first child is the text view.
			TextView memoryText = (TextView) vg.getChildAt(0);
			memoryText.setText(statusText);

			memoryText.setVisibility(View.VISIBLE);
		}
	};

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {

			// Builds text such as "12345K private / 678K shared" from the dirty memory totals,
			// then reposts itself every UPDATE_PERIOD ms to form a loop.
			Debug.getMemoryInfo(memoryInfo);

			statusText.setLength(0);
			statusText.append(memoryInfo.getTotalPrivateDirty());
			statusText.append("K private / ");
			statusText.append(memoryInfo.getTotalSharedDirty());
			statusText.append("K shared");

			updateViewAction.execute(memoryMonitorLayout);

			mainThreadHandler
					.postDelayed(updateRunnable, MainNavigationActivity.UPDATE_PERIOD);
		}
	};

	private static final int UPDATE_PERIOD = 1000;

	private void setupMemoryMonitor() {

		TextView memoryText = new TextView(this);
		memoryText.setBackgroundColor(Color.rgb(0, 64, 0));
		memoryText.setTextColor(Color.WHITE);
		memoryText.setPadding(5, 5, 5, 5);
		// Hidden until the first update fills in the text.
		memoryText.setVisibility(View.INVISIBLE);
		LayoutParams lp1 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.CENTER_HORIZONTAL;
		// Layout margins are in pixels, so the offset varies with screen density.
		lp1.topMargin = 80;

		memoryMonitorLayout = new FrameLayout(this);
		memoryMonitorLayout.addView(memoryText, lp1);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		// Added to the decor view so it is drawn over the whole window, tabs included.
		vg.addView(memoryMonitorLayout, lp);

		restartUpdate();

	}

	private void stopMemoryMonitor() {
		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		vg.removeView(memoryMonitorLayout);
	}

	private void restartUpdate() {
		// Removing pending posts first keeps a single update loop running even if this is called
		// repeatedly.
		mainThreadHandler.removeCallbacks(updateRunnable);
		mainThreadHandler.post(updateRunnable);

	}
}
