/*
 * Hosts the tour screens as a stack of child fragments with the tour list at its root. Each child
 * is mapped to and from a TourFragmentConfig so the stack can be rebuilt. While an update is
 * running, a wait screen is shown outside the stack.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;

import com.zalvaren.cityguide.ui.helper.TourFragmentConfig;
import com.zalvaren.cityguide.ui.helper.TourFragmentConfig.TourFragmentType;
import com.zalvaren.cityguide.ui.helper.UpdateService;

public class TourParentFragment extends
		ParentFragment<TourFragmentConfig> {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh stack gets the tour list as root; an existing one, e.g. after recreation, only
		// shows its top entry.
		if (isFragmentStackEmpty()) {
			TourListFragment newFragment = getTopFragment();

			pushChildFragment(newFragment,
					TourFragmentConfig.generateConfig(newFragment));
		} else {
			showStackTopFragment();
		}
	}

	@Override
	protected ChildFragment<?> getFragmentFromConfig(
			TourFragmentConfig c) {
		return TourFragmentConfig.getInstanceFromConfig(c);
	}

	@Override
	protected TourFragmentConfig updateFragmentConfig(
			ChildFragment<?> fragment) {
		// Assumes every child on this stack is a TourChildFragment.
		return TourFragmentConfig.generateConfig((TourChildFragment) fragment);
	}

	@Override
	protected TourListFragment getTopFragment() {

		TourListFragment result = new TourListFragment();
		result.setFragmentType(TourFragmentType.TourList);
		return result;
	};

	@Override
	public void onResume() {
		// if an update is in progress, show the wait fragment
		if (UpdateService.checkUpdateInProgress()) {
			// The wait screen is shown outside the stack, ahead of the normal resume.
			showOutofStackFragment(new WaitForUpdateFragment());
		}

		super.onResume();
	}
}
