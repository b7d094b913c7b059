/*
 * Hosts the explore tab's stack of child fragments. When first created with an empty stack it
 * pushes a level list as root; otherwise it re-shows the stack top. ExploreFragmentConfig converts
 * between configs and child fragments. An item detail screen can be pushed by datasource id, and
 * on resume a waiting screen is shown outside the stack while an update runs.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.UpdateService;
import com.zalvaren.cityguide.ui.helper.Varia;

public class ExploreParentFragment extends ParentFragment<ExploreFragmentConfig> {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(isFragmentStackEmpty()) {
			BaseLevelExploreChildFragment childFragment = getTopFragment();
			pushChildFragment(childFragment, ExploreFragmentConfig.generateConfig(childFragment));
		} else {
		    showStackTopFragment();
		}
	}
	
	@Override
	protected ChildFragment<?> getFragmentFromConfig(ExploreFragmentConfig config) {
		return ExploreFragmentConfig.getInstanceFromConfig(config);
	}
	
	@Override
	protected ExploreFragmentConfig updateFragmentConfig(ChildFragment<?> fragment) {
		// Every child on this stack must be an ExploreChildFragment for this cast.
		return ExploreFragmentConfig.generateConfig((ExploreChildFragment) fragment);
	}
	
	public void setupItemViewForItem(int itemDatasourceId) {
		ExploreFragmentConfig cfg = Varia.generateItemDetailConfig(itemDatasourceId, CityGuideApplication.getInstance().getDataManager());

		// Only an Item_Detail config is pushed; a null config or any other type does nothing.
		if(cfg != null && cfg.type == ExploreChildFragment.ExploreFragmentType.Item_Detail) {
			ItemExploreChildFragment fragment = (ItemExploreChildFragment) ExploreFragmentConfig.getInstanceFromConfig(cfg);
			pushChildFragment(fragment, cfg);

            // Called after the push, on the same instance that was pushed.
            fragment.setComingFromMap();
		}
	}

	@Override
	protected BaseLevelExploreChildFragment getTopFragment() {
		BaseLevelExploreChildFragment childFragment = new LevelsLevelExploreChildFragment();
		childFragment.setFragmentType(ExploreChildFragment.ExploreFragmentType.Level_List);
		return childFragment;
	}
	@Override
	public void onResume() {
		// The waiting screen is shown before super.onResume, outside the stack.
		if(UpdateService.checkUpdateInProgress()) {
			WaitForUpdateFragment childFragment = new WaitForUpdateFragment();
			showOutofStackFragment(childFragment);
		}
		super.onResume();
	}
}
