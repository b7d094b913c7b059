/*
 * Specializes the stack-based parent fragment for the "more" section, whose stack entries are
 * MoreFragmentConfig values. On a fresh start the stack is empty, so the main menu fragment is
 * created and pushed. After a restore, the saved top config is rebuilt into a fragment and shown.
 * Conversions between fragments and configs are delegated to MoreFragmentConfig.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;

import com.zalvaren.cityguide.ui.helper.MoreFragmentConfig;

public class MoreParentFragment extends ParentFragment<MoreFragmentConfig> {

	public MoreParentFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreate has already refilled the stack from saved state by this point, so a non-empty
		// stack means this is a restore.
		if (isFragmentStackEmpty()) {
			MoreMainFragment childFragment = getTopFragment();
			pushChildFragment(childFragment,
					MoreFragmentConfig.generateConfig(childFragment));
		} else {
			showStackTopFragment();
		}
	}

	@Override
	protected ChildFragment<?> getFragmentFromConfig(MoreFragmentConfig config) {
		return MoreFragmentConfig.getInstanceFromConfig(config);
	}

	@Override
	protected MoreFragmentConfig updateFragmentConfig(ChildFragment<?> fragment) {
		// The base class calls this to rebuild the top config, including the root config pushed
		// when a reselected tab clears the stack.
		return MoreFragmentConfig.generateConfig((ChildFragment<MoreFragmentConfig.MoreFragmentType>) fragment);
	}

	@Override
	protected MoreMainFragment getTopFragment() {
		MoreMainFragment childFragment = new MoreMainFragment();
		childFragment.setFragmentType(MoreFragmentConfig.MoreFragmentType.MainScreen);
		return childFragment;
	}

	/**
	 * Opens the update screen on top of the current stack, as the menu row does, unless it is
	 * showing already (an update started from it).
	 */
	public void requestUpdateScreen() {
		if (getCurrentActiveChild() instanceof UpdateFragment) {
			return;
		}
		UpdateFragment fragment = new UpdateFragment();
		fragment.setFragmentType(MoreFragmentConfig.MoreFragmentType.Update);
		pushChildFragment(fragment, MoreFragmentConfig.generateConfig(fragment));
	}
}
