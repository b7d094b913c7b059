package com.zalvaren.cityguide.ui.helper;

/**
 * Defines the context type in which a fragment is created
 *
 */
public interface ChildFragmentContext {

	/**
	 * Available context types of fragments
	 *
	 */
	public static enum ChildFragmentContextType {
		/** Default context type */
		None,
		/** Set when a detail of a specific content item is displayed within an explore list. */
		ExploreFragmentContext
	}

	/**
	 * Returns the context type for this fragment.
	 */
	ChildFragmentContextType getContextType();
}
