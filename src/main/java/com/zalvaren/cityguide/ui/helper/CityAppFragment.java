package com.zalvaren.cityguide.ui.helper;

/**
 * Interface for all fragments, which must be handled in groups by the parent fragments
 */
public interface CityAppFragment {

	/**
	 * Types of refresh calls
	 */
	public static enum RefreshType {
		/**
		 * Used when to indicate, that a currently visible tab was reselected.<br>
		 * The visible content of the selected tag is initialized again. This can be useful to display new
		 * content without app restart.
		 */
		TabReselect,
		/**
		 * Used to indicate that content was updated.<br>
		 * The currently visible fragments are now called to update their content.
		 */
		UpdatedContent
	}

	/**
	 * A fragment can react on a back pressed event.
	 *
	 * @return<code>true</code> if the event was handled inside the fragment.
	 */
	public abstract boolean onBackPressed();

	/**
	 * A fragment can react on a up pressed event.<br>
	 * If the event was processed, the truth value is returned.
	 * In this case it will not activate the default up behaviour
	 */
	boolean onUpPressed();

	/**
	 * Triggers a check of the up button state
	 */
	boolean checkUpArrow();

	/**
	 * Fragment can define a fixed title for its content.
	 * If <code>null</code> is returned, the name of the tab will be shown
	 */
	public abstract String getFragmentTitle();

	/**
	 * Called when the fragment is reselected in the tab navigation.
	 * The fragment implements some update logic for the main content displayed.
	 */
	public abstract void onTabReselect();

	/**
	 * Called when another tab of the tab navigation was selected or the app is paused.
	 * The fragment implements some stop logic for the main content displayed.<br>
	 * Audio content should be stopped.
	 */
	public abstract void onTabUnselect();

	/**
	 * Requests a refresh of the fragments content based on the indicated type.
	 * @param type
	 */
	public abstract void requestRefresh(RefreshType type);
}
