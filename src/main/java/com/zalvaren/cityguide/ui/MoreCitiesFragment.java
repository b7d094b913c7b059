/*
 * Builds a scrolling list of extra city apps from two parallel string arrays that the application
 * supplies, pairing each city name with the package name at the same index. Each row shows the
 * launcher icon and the city name. It offers an Open button when that package is installed on the
 * device, or otherwise a Download button that opens the package's market details page. The last
 * row swaps its short bottom separator for the full-width one.
 */
package com.zalvaren.cityguide.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.MoreFragmentConfig;

public class MoreCitiesFragment extends ChildFragment<MoreFragmentConfig.MoreFragmentType> {

	public MoreCitiesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView scrollView = new ScrollView(getActivity());
		LinearLayout ll = new LinearLayout(getActivity());
		// Top padding equal to the action bar height moves the first row down by exactly that
		// amount.
		ll.setPadding(0, getMainNavigationActivity().getActionBarHeight(), 0, 0);
		ll.setOrientation(LinearLayout.VERTICAL);
		String[] cityNames = getResources().getStringArray(
				CityGuideApplication.getInstance()
						.getAdditionalCitiesNameArrayResId());
		String[] packageNames = getResources().getStringArray(
				CityGuideApplication.getInstance()
						.getAdditionalCitiesPackageNameArrayResId());
		// The loop count comes from the name array, but the package array is read with the same
		// index, so it must have at least as many entries. An empty name array yields an empty
		// scroll view.
		for (int i = 0; i < cityNames.length; i++) {
			// The row is inflated against the container for its layout parameters but not
			// attached, because it is added to the vertical layout below.
			View v = inflater.inflate(R.layout.more_cities_listview_item,
					container, false);
			createCityListviewLine(v, cityNames[i], packageNames[i]);
			ll.addView(v);
			// Only the final index gets the full-width separator; with three cities that is i ==
			// 2, while rows 0 and 1 keep the short one.
			if (i == cityNames.length - 1) {
				v.findViewById(R.id.more_cities_bottom_separator).setVisibility(
						View.GONE);
				v.findViewById(R.id.more_cities_bottom_separator_full).setVisibility(
						View.VISIBLE);
			}
		}
		scrollView.addView(ll);

		return scrollView;
	}

	private void createCityListviewLine(View v, String cityName,
			final String packageName) {
		ImageView img = (ImageView) v.findViewById(R.id.more_cities_item_image);
		img.setImageDrawable(getResources().getDrawable(
				CityGuideApplication.getInstance().getLauncherIconResId()));
		TextView titleText = (TextView) v.findViewById(R.id.more_cities_title);
		titleText.setTypeface(CityGuideApplication.getInstance()
				.getAppLightBoldTypeface());
		TextView cityNameText = (TextView) v
				.findViewById(R.id.more_cities_city_name);
		cityNameText.setText(cityName);
		cityNameText.setTypeface(CityGuideApplication.getInstance()
				.getAppLightTypeface());

		// Whether the app is installed is decided once, when the row is built, so the row shows
		// exactly one of the two buttons until the view is created again.
		if (isAppInstalled(packageName)) {
			Button open = (Button) v
					.findViewById(R.id.more_cities_city_button_open);
			open.setTypeface(CityGuideApplication.getInstance()
					.getAppLightTypeface());
			open.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Any exception from resolving or starting the package's launch intent is
						// caught, so a failed launch leaves the click without effect.
						Intent LaunchIntent = getActivity()
								.getPackageManager()
								.getLaunchIntentForPackage(packageName);
						startActivity(LaunchIntent);
					} catch (Exception e) {

					}
				}
			});
			open.setVisibility(View.VISIBLE);
		} else {
			Button download = (Button) v
					.findViewById(R.id.more_cities_city_button_download);
			download.setTypeface(CityGuideApplication.getInstance()
					.getAppLightTypeface());
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The market URI carries the package name as its id; if no installed app
						// handles that scheme, starting the activity throws and the catch below
						// absorbs it.
						intent.setData(Uri
								.parse("market://details?id=" + packageName));
						startActivity(intent);
					} catch (Exception e) {

					}
				}
			});
			download.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * NameNotFoundException is the only signal for "not installed".
	 */
	private boolean isAppInstalled(String packageName) {
		// Only whether the lookup throws matters; the returned package info is not used.
		PackageManager packageManager = getActivity().getPackageManager();
		boolean installed = false;
		try {
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	@Override
	public String getFragmentTitle() {
		// An empty title is returned while detached, since resources are read through the attached
		// activity.
		return isAdded() ? getResources().getString(R.string.more_cities) : "";
	}

}
