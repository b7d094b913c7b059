/*
 * Shows saved favourites in the explore list layout. They are loaded on an AsyncTask when the
 * fragment resumes and when its tab is reselected. The result is then bound to an adapter, or an
 * empty message is shown. Tapping a row stores the list state as an ExploreFragmentContext on the
 * parent and pushes an Item_Detail_Favourite detail fragment.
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
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.ui.adapters.GenericItemAdapter;
import com.zalvaren.cityguide.ui.adapters.GenericItemBaseAdapter;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;

public class FavoritesChildFragment extends ExploreChildFragment { 
	private GenericItemBaseAdapter mItemAdapter;
	/**
	 * Non-null while a load runs; it is reset only when the result arrives while the fragment is
	 * attached.
	 */
	AsyncTask<Void, Void, Void> dataLoader;
	private View content;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		content = inflater.inflate(R.layout.explore_listview, container, false);
		ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);
		// This header shifts list positions by one against the adapter's indexes.
		listView.addHeaderView(generateDummyTopElement());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// the first row is the dummy header, which opens nothing
				int index = position - 1;
				if(index < 0)
					return;

				Item item = (Item) mItemAdapter.getItem(index);
				ItemExploreChildFragment fragment = new ItemExploreChildFragment();
				fragment.setItemDatasourceId(item.id_datasource);
				fragment.setDurationFrom(item.duration_from);
				fragment.setDurationTo(item.duration_to);
				// Falls back to the parent level's identifier when this fragment has none.
				fragment.setIdentifier(
				        getIdentifier() == null ? item.parent.getIdentifier() : getIdentifier());
				fragment.setLevelId(item.parent.getId());

				// The list, tapped index and query are stored on the parent before the detail
				// fragment is pushed.
				ExploreFragmentContext ctx = new ExploreFragmentContext();
				ctx.itemList = getLoadedItemList();
				ctx.indexInList = index;
				ctx.queryString = getQuery();
				getParent().setFragmentContext(ctx);
				
				fragment.setFragmentType(ExploreFragmentType.Item_Detail_Favourite);
				((ParentFragment<ExploreFragmentConfig>) getParent()).pushChildFragment(fragment, ExploreFragmentConfig.generateConfig(fragment));
			}
		});

		return content;
	}

	private void prepareData() {
		// Prevents a second concurrent load; a finished loader that was never reset is simply
		// replaced.
		if(dataLoader == null || dataLoader.getStatus() != AsyncTask.Status.RUNNING) {
			dataLoader = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the main thread and replaces both the working and the unfiltered
					// list.
					setLoadedItemList(loadFavouriteList());
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					// Views are only touched while attached.
					if(isAdded()) {
						dataLoader = null;
						setAdapter();
					}
				}
			};
			
			dataLoader.execute();
		}
	}
	
	@Override
	public String getFragmentTitle() {
		return isAdded()? getString(R.string.bookmarks) : "";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		prepareData();
	}

	private void setAdapter() {
		// An empty result shows the message and clears the adapter; otherwise the message is
		// hidden and a new adapter is built on the loaded list.
		if(getLoadedItemList().isEmpty()) {
			TextView txt = (TextView) content.findViewById(R.id.empty_listview_text);
			txt.setText(R.string.no_favourites_selected);
			txt.setVisibility(View.VISIBLE);
			((ListView) content.findViewById(R.id.drill_down_list_view)).setAdapter(null);
		} else {
			content.findViewById(R.id.empty_listview_text).setVisibility(View.GONE);

			mItemAdapter = new GenericItemAdapter(getLoadedItemList(), CityGuideApplication.getInstance(), getTitleGenerator(getLevelId()));

			ListView listView = (ListView) content.findViewById(R.id.drill_down_list_view);
			listView.setAdapter(mItemAdapter);
		}
	}

	@Override
	public void requestRefresh(CityAppFragment.RefreshType type) {
		// Only a tab reselect reloads; other refresh types are ignored.
		if(isAdded()
				&& type == CityAppFragment.RefreshType.TabReselect) {
			prepareData();
		}
	}
}
