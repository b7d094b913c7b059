/*
 * Builds the credits screen and offers a menu action that opens the software licenses screen. It
 * inflates the layout and shows the app name, then fills an HTML credits text with the installed
 * version name and a city-specific string. The menu action is only added while the parent is the
 * activity's current fragment; selecting it pushes a licenses child onto the parent's stack.
 */
package com.zalvaren.cityguide.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.MoreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.Varia;

public class CreditsFragment extends ChildFragment<MoreFragmentConfig.MoreFragmentType> {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.credits, container, false);
		// Offsets the content by the action bar's height from the activity.
		v.setPadding(0, getMainNavigationActivity().getActionBarHeight(), 0, 0);
		
		TextView title = (TextView) v.findViewById(R.id.credits_title);
		title.setText(R.string.app_name);
		title.setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());
		
		// Stays "?" when the package lookup fails, so the credits text still gets a version
		// argument.
		String version = "?";
		String citySpecific = getString(CityGuideApplication.getInstance().getCitySpecificCreditTextResId());

		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView credits = (TextView) v.findViewById(R.id.credits_text);
        // The version fills the format's first argument and the city-specific text its second.
        String htmlText = String.format(getString(R.string.credits_text), version, citySpecific);
		credits.setText(Html.fromHtml(htmlText));
		credits.setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());
		Varia.removeUnderlineFromTextView(credits);
		
		return v;
	}

	@Override
	public String getFragmentTitle() {
		// Returns an empty title while detached, because getString needs the fragment to be
		// attached.
		return isAdded() ? getString(R.string.credits) : "";
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The credits action is added only when the activity reports the parent as its current
		// fragment; otherwise this child adds nothing to the menu.
		if(((MainNavigationActivity)getActivity()).isCurrentFragment(getParent())) {
			inflater.inflate(R.menu.credits_actions, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.credits_licenses_action) {
			SoftwareLicensesFragment fragment = new SoftwareLicensesFragment();
			// The type is set before the config is generated from the fragment, so the config
			// carries it.
			fragment.setFragmentType(MoreFragmentConfig.MoreFragmentType.SoftwareLicenses);
			((MoreParentFragment)getParent()).pushChildFragment(fragment, MoreFragmentConfig.generateConfig(fragment));
		}

		// Always returns the superclass result, even after pushing the licenses screen.
		return super.onOptionsItemSelected(item);
	}
}
