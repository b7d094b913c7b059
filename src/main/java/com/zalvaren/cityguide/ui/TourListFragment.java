/*
 * Lists the tours from the application's DataManager, sorted alphabetically, in a ListView that
 * has a header row. Data is loaded on an AsyncTask when the view is created, and again on an
 * UpdatedContent refresh. The background step builds the list and adapter, and onPostExecute binds
 * them on the UI thread. When there are no tours, the list is hidden and an empty-state text is
 * shown. Tapping a row pushes a TourOverviewFragment for that tour onto the parent
 * TourParentFragment.
 */
package com.zalvaren.cityguide.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;
import com.zalvaren.cityguide.data.Tour;
import com.zalvaren.cityguide.ui.adapters.TourAdapter;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;
import com.zalvaren.cityguide.ui.helper.SortHelper;
import com.zalvaren.cityguide.ui.helper.TourFragmentConfig;

import java.util.Collections;
import java.util.List;

// Fragment showing the available tours
public class TourListFragment extends TourChildFragment {

	protected static final String TAG = TourListFragment.class.getName();
	
	/**
	 * Written in doInBackground and read in onPostExecute and the click listener, so these fields
	 * change with each load.
	 */
	private List<Tour> tours;
	private TourAdapter mTourAdapter;
	/**
	 * Root view from onCreateView; loadData's onPostExecute and both empty-text helpers look views
	 * up in it, so they rely on onCreateView having run.
	 */
	private View content;

	public TourListFragment() {
		super();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		content = inflater.inflate(R.layout.explore_listview, container, false);
		final ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);
		// The header is added before any adapter is set, since loadData only attaches one later.
		listView.addHeaderView(generateDummyTopElement());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The header view occupies the first adapter positions, so the click position is
				// shifted back to index into the tour list; a click on the header itself gives a
				// negative index and opens nothing.
				int listPosition = position - listView.getHeaderViewsCount();				
				if (listPosition < 0) {
					return;
				}
				Tour tour = (Tour) mTourAdapter.getItem(listPosition);
				TourOverviewFragment tourFragment = new TourOverviewFragment();
				tourFragment.setTourId(tour.id);
				tourFragment.setFragmentType(TourFragmentConfig.TourFragmentType.SingleTourOverview);
				((TourParentFragment) getParent())
						.pushChildFragment(tourFragment,
								TourFragmentConfig
										.generateConfig(tourFragment));
			}
		});
		// With a null activity loadData does nothing, so the list stays empty until a later
		// refresh.
		loadData(getMainNavigationActivity());
		return content;
	}

	@Override
	public void requestRefresh(CityAppFragment.RefreshType type) {
		super.requestRefresh(type);

		// Only UpdatedContent triggers a reload, and only while the fragment is attached.
		if (isAdded() && (type == CityAppFragment.RefreshType.UpdatedContent)) {
			loadData(getMainNavigationActivity());
		}
	}
	
	private void loadData(final MainNavigationActivity activity) {
		if (activity != null) {
			// doInBackground only reads and sorts data, and views are touched only in
			// onPostExecute on the UI thread.
			AsyncTask<Void, Void, Void> loadData = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final DataManager dataManager = CityGuideApplication
							.getInstance().getDataManager();

					tours = dataManager.getTours();
					// Sorts the list returned by getTours in place, before it is wrapped by the
					// adapter.
					Collections.sort(tours,
							SortHelper.newTourItemAlphabeticComparator());

					mTourAdapter = new TourAdapter(tours);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// The fragment may be detached by the time the task ends; the loaded result is
					// then not shown.
					if (isAdded()) {
						final ListView listView = (ListView) content
								.findViewById(R.id.drill_down_list_view);
						if (listView != null) {
							// if there are no tours, we show a text view instead
							if (tours.isEmpty()) {
								listView.setVisibility(View.GONE);
								addNoToursAvailableTextView();
							}
							else {
								listView.setVisibility(View.VISIBLE);
								listView.setAdapter(mTourAdapter);
								removeNoToursAvailableTextView();
							}
						}
					}
				}
				
			};
			loadData.execute();
			
		}
	}

	@Override
	public String getFragmentTitle() {
		// getString needs an attached context, so a detached fragment reports a null title.
		return isAdded() ? getString(R.string.tours) : null;
	}
	
	private void addNoToursAvailableTextView() {
		TextView txt = (TextView) content.findViewById(R.id.empty_listview_text);
		txt.setText(R.string.no_tours_available);
		txt.setVisibility(View.VISIBLE);
		final ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);
		// Drops the adapter from the previous load so no stale rows remain behind the empty text.
		listView.setAdapter(null);
	}
	
	private void removeNoToursAvailableTextView() {
		TextView txt = (TextView) content.findViewById(R.id.empty_listview_text);
		txt.setVisibility(View.GONE);
	}

}
