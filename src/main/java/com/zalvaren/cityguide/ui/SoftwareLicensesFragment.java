/*
 * Lists third-party components, one inflated row each, with the component name, project link,
 * license name and license link read by the same index from four parallel string arrays. The list
 * sits in a scroll view whose top padding equals the action bar height.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.MoreFragmentConfig;

public class SoftwareLicensesFragment extends ChildFragment<MoreFragmentConfig.MoreFragmentType> {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView scrlView = new ScrollView(getActivity());
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		// Here the padding is on the scroll view rather than on the inner layout, so the rows
		// scroll within the space below that offset.
		scrlView.setPadding(0, getMainNavigationActivity().getActionBarHeight(), 0, 0);
		addLicenses(ll, inflater);
		scrlView.addView(ll);

		return scrlView;
	}

	@Override
	public String getFragmentTitle() {
		return isAdded() ? getString(R.string.software_licenses) : "";
	}

	private void addLicenses(LinearLayout parent, LayoutInflater inflater) {
		String[] componentName = getResources().getStringArray(R.array.component_name);
		String[] projectLink = getResources().getStringArray(R.array.project_link);
		String[] licenseName = getResources().getStringArray(R.array.license_type);
		String[] licenseLink = getResources().getStringArray(R.array.license_link);
		// The component name array sets the row count, so the other three arrays must have at
		// least as many entries or indexing throws.
		for (int i = 0; i < componentName.length; i++) {
			// Each row is inflated against the layout for its layout parameters but not attached,
			// because addView attaches it below.
			View view = inflater.inflate(R.layout.software_license_line, parent, false);
			((TextView) view.findViewById(R.id.component_title)).setText(componentName[i]);
			((TextView) view.findViewById(R.id.project_link)).setText(projectLink[i]);
			((TextView) view.findViewById(R.id.license_title)).setText(licenseName[i]);
			((TextView) view.findViewById(R.id.license_link)).setText(licenseLink[i]);
			parent.addView(view);
		}
	}
}
