/*
 * Hosts the favourites tab's stack of child fragments. On first creation it pushes a favourites
 * list fragment together with a config generated from it; when the stack already holds entries, it
 * re-shows the top one instead. Configs and child fragments are converted in both directions
 * through ExploreFragmentConfig. Each resume first checks for a running update and, if one is
 * running, shows a waiting fragment outside the stack.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;

import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.UpdateService;

public class FavouriteParentFragment extends
		ParentFragment<ExploreFragmentConfig> {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (isFragmentStackEmpty()) {
			FavoritesChildFragment childFragment = getTopFragment();
			pushChildFragment(childFragment, ExploreFragmentConfig
					.generateConfig(childFragment));
		} else {
			showStackTopFragment();
		}
	}

	@Override
	protected ChildFragment<?> getFragmentFromConfig(
			ExploreFragmentConfig config) {
		return ExploreFragmentConfig.getInstanceFromConfig(config);
	}

	@Override
	protected ExploreFragmentConfig updateFragmentConfig(
			ChildFragment<?> fragment) {
		return ExploreFragmentConfig
				.generateConfig((ExploreChildFragment) fragment);
	}

	@Override
	protected FavoritesChildFragment getTopFragment() {
		FavoritesChildFragment childFragment = new FavoritesChildFragment();
		childFragment
				.setFragmentType(ExploreChildFragment.ExploreFragmentType.Favourites_List);
		return childFragment;
	}

	@Override
	public void onResume() {
		// The waiting fragment is shown before the superclass resume runs.
		if(UpdateService.checkUpdateInProgress()){
			showOutofStackFragment(new WaitForUpdateFragment());
		}
		super.onResume();
	}
}
