package com.zalvaren.cityguide.ui.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.zalvaren.cityguide.LibraryConstants;
import com.zalvaren.cityguide.ui.ExploreParentFragment;
import com.zalvaren.cityguide.ui.FavouriteParentFragment;
import com.zalvaren.cityguide.ui.MapMainFragment;
import com.zalvaren.cityguide.ui.MoreParentFragment;
import com.zalvaren.cityguide.ui.TourParentFragment;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;

import java.lang.reflect.Field;

public class MainNavigationPageAdapter extends FragmentStatePagerAdapter {

	/**
	 * Keeps a reference to the created main fragments for calling callback methods on them.
	 * The entries are indexed by the tab position.
	 */
	protected Fragment[] currentFragmentList;

	public MainNavigationPageAdapter(FragmentManager fm) {
		super(fm);
		// Five slots, one per tab; the size must match getCount(), and a slot stays null until
		// getItem() has built that tab.
		currentFragmentList = new Fragment[LibraryConstants.NUMBER_OF_TABS];
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentStatePagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		// A fragment the pager restored from saved state comes without getItem().
		currentFragmentList[position] = (Fragment) fragment;
		try {
			// Reads the restored state bundle of the fragment through reflection on the support
			// library's private field, so it breaks if that field is renamed; any failure is only
			// logged and the fragment is still returned.
			Field f = Fragment.class.getDeclaredField("mSavedFragmentState");
			f.setAccessible(true);
			Bundle savedFragmentState = (Bundle) f.get(fragment);
			// Setting the class loader lets the restored bundle unparcel the app's own classes; a
			// null bundle means the fragment is new.
			if (savedFragmentState != null)
				savedFragmentState.setClassLoader(Fragment.class.getClassLoader());
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Could not get mSavedFragmentState field: " + e);
		}
		return fragment;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes every notifyDataSetChanged() drop and re-create all pages instead of
		// reusing them.
		return POSITION_NONE;
	}


	/**
	 * Returns the stored fragment for the specified position.
	 */	
	public Fragment getActiveFragment(int position) {
		return currentFragmentList[position];
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment mainFragment;

		switch (position) {
			case LibraryConstants.TAB_ID_MAP:
				mainFragment = new MapMainFragment();
				break;
			case LibraryConstants.TAB_ID_TOUR:
				mainFragment = new TourParentFragment();
				break;
			case LibraryConstants.TAB_ID_DISCOVER:
				mainFragment = new ExploreParentFragment();
				break;
			case LibraryConstants.TAB_ID_FAVORITES:
				mainFragment = new FavouriteParentFragment();
				break;
			case LibraryConstants.TAB_ID_INFO:
				mainFragment = new MoreParentFragment();
				break;
			default:
				mainFragment = new ExploreParentFragment();
		}

		// Each call replaces the stored reference, so the slot always holds the newest fragment
		// built for that tab; instantiateItem() stores one restored from saved state.
		currentFragmentList[position] = mainFragment;

		return currentFragmentList[position];
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return LibraryConstants.NUMBER_OF_TABS;
	}

	/**
	 * Returns the title of the fragment at the specified position, or an empty string.
	 */
	public String getFragmentTitle(int position) {
		// Only the upper bound is checked; a negative position throws. A slot that is still empty,
		// or not a CityAppFragment, yields "".
		if (position < currentFragmentList.length && currentFragmentList[position] instanceof CityAppFragment) {
			return ((CityAppFragment)currentFragmentList[position]).getFragmentTitle();
		}
		return "";
	}

	public void checkUpArrow(int position) {
		if (position < currentFragmentList.length && currentFragmentList[position] instanceof CityAppFragment) {
			((CityAppFragment)currentFragmentList[position]).checkUpArrow();
		}		
	}
	
	/**
	 * Requests a refresh of the fragment at the specified position.
	 * Calls the implementation of the fragment
	 */
	public void doFragmentRefresh(int position, CityAppFragment.RefreshType changeType) {
		if (position < currentFragmentList.length && currentFragmentList[position] instanceof CityAppFragment) {
			((CityAppFragment)currentFragmentList[position]).requestRefresh(changeType);
		}		
	}
	
	/**
	 * Indicates that the tab was unselected
	 * @param position
	 */
	public void tabUnselect(int position) {
		if (position < currentFragmentList.length && currentFragmentList[position] instanceof CityAppFragment) {
			((CityAppFragment)currentFragmentList[position]).onTabUnselect();
		}		
		
	}
		
}
