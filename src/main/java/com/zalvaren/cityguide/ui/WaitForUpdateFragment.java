/*
 * Placeholder shown while an update runs; once content has been updated, it asks its parent to
 * return to the top fragment and drop the rest of the stack.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;

public class WaitForUpdateFragment extends ChildFragment<Object> {

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public WaitForUpdateFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.explore_update_in_progress, container,
				false);
	}

	@Override
	public void requestRefresh(CityAppFragment.RefreshType type) {
		// Only an updated-content refresh, and only while attached, triggers the return.
		if (isAdded() && type == CityAppFragment.RefreshType.UpdatedContent) {
			getParent().showTopFragmentAndClearStack();
		}
	}

	@Override
	public String getFragmentTitle() {
		if (isAdded()) {
			return getString(R.string.explore);
		} else {
			return "";
		}
	}
}
