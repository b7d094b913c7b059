/*
 * Lists the items of one explore level under sticky headers and opens a detail fragment when a row
 * is tapped. onCreateView first loads the context that the parent hands over. It then inflates the
 * list, wires the row click and the footer sort buttons, and starts a background load. That load
 * runs loadData, filterDataIfNecessary and sortList off the main thread, then installs the adapter
 * once the fragment is still attached. Re-sorting and picking a filter date rerun part of that
 * sequence and rebuild the adapter through setNewAdapter, which chooses the adapter class from the
 * current sort type. The loaded list, sort type and filter date live in the base class and are
 * shared by all these paths.
 */
package com.zalvaren.cityguide.ui;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.ui.adapters.AlphabeticStickyItemAdapter;
import com.zalvaren.cityguide.ui.adapters.DateStickyItemAdapter;
import com.zalvaren.cityguide.ui.adapters.DistanceStickyItemAdapter;
import com.zalvaren.cityguide.ui.helper.ChildFragmentContext;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.Varia;

import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ItemsLevelExploreChildFragment extends BaseLevelExploreChildFragment {

	private ViewGroup content;
	AsyncTask<Void, Void, Void> dataLoader;
	/**
	 * Replaced on every rebuild; the row click reads tapped items from whichever adapter is
	 * current.
	 */
	private StickyListHeadersAdapter mLevelAdapter;
	private StickyListHeadersListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null when no fragment type is set, so no view is created.
		ViewGroup result = null;
		if (getFragmentType() != null) {
			// The parent hands this context over once and drops it; it is loaded before the footer
			// and data setup that follow.
			ChildFragmentContext fragmentContext = ((ExploreParentFragment) getParentFragment())
					.getAndRemoveChildFragmentContext();
			loadChildFragmentContext(fragmentContext);
			content = (ViewGroup) inflater.inflate(
					R.layout.explore_listview_sticky, container, false);
			listView = (StickyListHeadersListView) content
					.findViewById(R.id.drill_down_list_view);
			listView.setFastScrollEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					hideKeyboard();
					// Header rows count as positions, so with one header view a tap on position 3
					// selects adapter item 2.
					int correctedPosition = correctPosition(position, listView);
					Item item = (Item) mLevelAdapter.getItem(correctedPosition);
					ItemExploreChildFragment childFragment = new ItemExploreChildFragment();
					childFragment.setItemDatasourceId(item.id_datasource);
					childFragment.setDurationFrom(item.duration_from);
					childFragment.setDurationTo(item.duration_to);
					// When this fragment has no identifier, the tapped item's parent identifier is
					// used instead.
					childFragment
							.setIdentifier(getIdentifier() == null ? item.parent
									.getIdentifier() : getIdentifier());
					childFragment.setLevelId(getLevelId());
					childFragment.setSortType(getSortType());
					childFragment.setOmitEvents(isOmitEvents());

					// The detail fragment receives the loaded list, the tapped index, the query
					// and the filter date through the parent's fragment context, not through
					// setters.
					ExploreFragmentContext fragmentContext = new ExploreFragmentContext();
					// clear all filters
					clearFilterFromList(ListFilterType.CLEAR_ALL);
					fragmentContext.itemList = getLoadedItemList();
					fragmentContext.indexInList = correctedPosition;
					fragmentContext.queryString = getQuery();
					fragmentContext.fitlerDate = getFilterDate();
					getParent().setFragmentContext(fragmentContext);

					// The type is set before the config is generated, so the pushed config
					// describes an Item_Detail fragment.
					childFragment
							.setFragmentType(ExploreFragmentType.Item_Detail);
					((ParentFragment) getParent()).pushChildFragment(
							childFragment,
							ExploreFragmentConfig
									.generateConfig(childFragment));
				}
			});
			setupFooterButtons(content);
			prepareData();
			result = content;
		}
		return result;
	}

	private void prepareData() {
		// A new loader is built unless the current one is still running, so a recreated view gets
		// a fresh load and no two loads run at once.
		if (dataLoader == null || dataLoader.getStatus() != AsyncTask.Status.RUNNING) {
			dataLoader = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					loadAndSortData();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The load can finish after the fragment has been detached, and touching the
					// list or the activity then would fail. The list is pushed below the action
					// bar by its height, and the saved index is selected again.
					if (isAdded()) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView
								.getLayoutParams();
						layoutParams.topMargin = getMainNavigationActivity()
								.getActionBarHeight();
						listView.setLayoutParams(layoutParams);
						setNewAdapter(getLoadedItemList());
						listView.setAdapter(mLevelAdapter);
						listView.setSelection(getIndexInList());
					}
				}
			};
			dataLoader.execute();
		}
	}

	private void updateSorting(ItemSortType newSortType) {
		// Choosing the sort type already in use does nothing; otherwise the loaded list is sorted
		// again and a new adapter is built for it.
		if (getSortType() != newSortType) {
			setSortType(newSortType);
			sortList();
			setNewAdapter(getLoadedItemList());
		}
	}

	private void toggleButtons(TextView button1, TextView button2) {
		// Only acts when button1 is not selected yet: button1 becomes selected with white text and
		// button2 deselected with red text, so tapping the active button changes nothing.
		boolean grey = button1.isSelected();
		if (!grey) {
			button2.setSelected(false);
			button1.setSelected(true);
			button1.setTextColor(getResources().getColor(android.R.color.white));
			button2.setTextColor(getResources().getColor(R.color.cityapp_red));
		}
	}

	private void setupFooterButtons(final ViewGroup content) {
		// Around-me and event lists get no sort footer; the other lists show alphabetic and
		// distance buttons.
		if (getFragmentType() == ExploreFragmentType.Custom_ArroundMe
				|| this.isEventFragment()) {
			content.findViewById(R.id.drill_down_button_separator).setVisibility(
					View.GONE);
			content.findViewById(R.id.drill_down_button_layout).setVisibility(
					View.GONE);
		} else {
			final TextView alphaText = (TextView) content
					.findViewById(R.id.drill_down_alphabetic_button);
			final TextView distTxt = (TextView) content
					.findViewById(R.id.drill_down_distance_button);

			alphaText.setText(getResources().getString(
					R.string.sort_dialog_sort_by_name));
			alphaText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleButtons(alphaText, distTxt);
					updateSorting(ItemSortType.Alphabetic);
				}
			});

			distTxt.setText(getResources().getString(
					R.string.sort_dialog_sort_by_distance));
			distTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Distance sorting needs a location; without one a dialog is shown and the
					// selection stays as it was.
					if (CityGuideApplication.getInstance()
							.isLocationAvailable()) {
						toggleButtons(distTxt, alphaText);
						updateSorting(ItemSortType.Distance);
					} else {
						Varia.showNoLoactionAvailableDialog(ItemsLevelExploreChildFragment.this);
					}
				}
			});

			// Only Alphabetic highlights the name button; any other sort type, Date included,
			// highlights the distance button.
			if (getSortType() == ItemSortType.Alphabetic) {
				toggleButtons(alphaText, distTxt);
			} else {
				toggleButtons(distTxt, alphaText);
			}
		}
	}

	private void loadAndSortData() {
		// Runs on the loader's background thread, in this order: load, then filter, then sort.
		loadData();
		filterDataIfNecessary();
		sortList();
	}

	/**
	 * if header views are there, need to subtract the number of headerviews
	 * from position to get valid item.
	 * 
	 * @param position
	 * @param listview
	 * @return corrected position
	 */
	protected int correctPosition(int position, StickyListHeadersListView listview) {
		// With a null list view the position is returned unchanged.
		if (listview != null) {
			position = position - listview.getHeaderViewsCount();
		}
		return position;
	}

	@Override
	void setNewAdapter(List<GenericItem> list) {
		// Does nothing before the view exists or when the list is missing. The default case falls
		// back to the alphabetic adapter, just as the Alphabetic case does.
		if (content != null) {
			StickyListHeadersListView lv = (StickyListHeadersListView) content
					.findViewById(R.id.drill_down_list_view);
			if (lv != null) {
				switch (getSortType()) {
				case Alphabetic:
					mLevelAdapter = new AlphabeticStickyItemAdapter(list,
							CityGuideApplication.getInstance(),
							getTitleGenerator(getLevelId()));
					break;
				case Distance:
					mLevelAdapter = new DistanceStickyItemAdapter(list,
							CityGuideApplication.getInstance(),
							getTitleGenerator(getLevelId()));
					break;
				case Date:
					mLevelAdapter = new DateStickyItemAdapter(list,
							CityGuideApplication.getInstance(),
							getTitleGenerator(getLevelId()));
					break;
				default:
					mLevelAdapter = new AlphabeticStickyItemAdapter(list,
							CityGuideApplication.getInstance(),
							getTitleGenerator(getLevelId()));
					break;
				}
				lv.setAdapter(mLevelAdapter);
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The event menu is added only while the parent is the activity's current fragment and
		// this list shows events.
		if (((MainNavigationActivity) getActivity())
				.isCurrentFragment(getParent()) && isEventFragment()) {
			inflater.inflate(R.menu.event_actions, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.date_pick_action) {
			Calendar now = Calendar.getInstance();
			// The dialog opens on the current filter date.
			now.setTime(this.getFilterDate());
			DatePickerDialog dpd = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							Calendar c = Calendar.getInstance();
							// clear() resets every field, so the new filter date is the picked day
							// at midnight; the month is zero-based in both DatePicker and
							// Calendar.
							c.clear();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, monthOfYear);
							c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							setFilterDate(c.getTime());
							// Filters are cleared and then applied again for the new date before
							// sorting, so items dropped under the old date can come back.
							clearFilterFromList(ListFilterType.CLEAR_ALL);
							filterDataIfNecessary();
							sortList();
							setNewAdapter(getLoadedItemList());
							listView.setAdapter(mLevelAdapter);
						}
					}, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
					now.get(Calendar.DAY_OF_MONTH));
			// show simple date picker
			dpd.show();
		} else {
			// Other menu items are handled by the superclass, whose result is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
