/*
 * Builds the main "more" menu: an about image and three rows for updates, more cities and credits,
 * each inflated from one shared row layout into a container. Clicking a row creates a child
 * fragment, sets its section type and pushes it onto the enclosing MoreParentFragment's stack with
 * a config generated from that fragment. The update row also shows the currently configured update
 * period. After the first global layout while attached, the container is padded to center the menu
 * vertically within the app height; if the menu does not fit, the first row's full top separator
 * is hidden instead.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.MoreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.Varia;
import com.zalvaren.cityguide.util.UpdatePeriod;

public class MoreMainFragment extends ChildFragment<MoreFragmentConfig.MoreFragmentType> {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Declared final so the layout listener can measure it after layout.
		final ViewGroup content = (ViewGroup) inflater.inflate(
				R.layout.more_screen, container, false);
		content.setPadding(0, getMainNavigationActivity().getActionBarHeight(),
				0, 0);

		ImageView img = (ImageView) content
				.findViewById(R.id.more_screen_about_image);
		img.setImageResource(CityGuideApplication.getInstance()
				.getAboutImageResourceId());
		
		LinearLayout ll = (LinearLayout) content
				.findViewById(R.id.more_screen_container);

		/*
		 * Update periode menue
		 */
		final ViewGroup firstLine = (ViewGroup) inflater.inflate(R.layout.more_screen_line, container, false);
		// Only the first row shows the full-width top separator, and only the credits row shows
		// the full-width bottom separator, so the menu is framed by full lines at both ends.
		firstLine.findViewById(R.id.more_screen_line_top_seperator).setVisibility(View.GONE);
		firstLine.findViewById(R.id.more_screen_line_top_seperator_full).setVisibility(View.VISIBLE);
		addUpdateLine((ViewGroup)firstLine.findViewById(R.id.more_screen_line_container) );  
		ll.addView(firstLine);

		/*
		 * More Cities menue
		 */
		ViewGroup moreCitiesLine = (ViewGroup) inflater.inflate(R.layout.more_screen_line, container, false);
		addMoreCitiesLine((ViewGroup)moreCitiesLine.findViewById(R.id.more_screen_line_container) );
		ll.addView(moreCitiesLine);
		
		/*
		 * Credits menue
		 */
		ViewGroup creditsLine = (ViewGroup) inflater.inflate(R.layout.more_screen_line, container, false);
		addCreditsLine((ViewGroup)creditsLine.findViewById(R.id.more_screen_line_container) );  
		ll.addView(creditsLine);

		creditsLine.findViewById(R.id.more_screen_line_bottom_separator_full).setVisibility(View.VISIBLE);
		
		/*
		 * adapt position of all menue items
		 */
		getActivity().getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on its first call while the fragment is
						// attached; calls made while detached do nothing and leave it registered
						// for later layouts.
						if (isAdded()) {
							getActivity().getWindow().getDecorView()
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							/*
							 * Once the content is laid out, center the menu
							 * vertically in the remaining space
							 */
							if (content.getHeight() > 0) {
								// A height of zero means the content is not measured yet, so
								// nothing changes. Example: app height 1800 and content 1200 give
								// 600, so the container gets 300 of top padding.
								int padding = Varia
										.getAppHeight(getActivity())
										- content.getHeight();
								if (padding > 0) {
									content.findViewById(
											R.id.more_screen_container)
											.setPadding(0, padding / 2, 0, 0);
								} else {
									// When the content is as tall as the app height or taller, no
									// centering is possible; INVISIBLE hides the separator but
									// keeps its space.
									firstLine.findViewById(R.id.more_screen_line_top_seperator_full).setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				});

		return content;
	}

	@Override
	public String getFragmentTitle() {
		// Returns an empty title while detached, because getString needs an attached fragment.
		return isAdded() ? getString(R.string.info) : "";
	}

	private void addCreditsLine(ViewGroup vg) {
		TextView txt = (TextView) vg.findViewById(R.id.more_screen_line_text);
		txt.setText(R.string.credits);
		txt.setTypeface(CityGuideApplication.getInstance().getAppLightTypeface() );
		vg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CreditsFragment fragment = new CreditsFragment();
				// The type is set before the config is generated from this fragment, and the push
				// goes through the parent cast to MoreParentFragment.
				fragment.setFragmentType(MoreFragmentConfig.MoreFragmentType.Credits);
				((MoreParentFragment) getParent()).pushChildFragment(fragment,
						MoreFragmentConfig.generateConfig(fragment));
			}
		});
	}

	private void addMoreCitiesLine(ViewGroup vg) {
		TextView txt = (TextView) vg.findViewById(R.id.more_screen_line_text);
		txt.setText(R.string.more_cities);
		txt.setTypeface(CityGuideApplication.getInstance()
				.getAppLightTypeface());
		vg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MoreCitiesFragment fragment = new MoreCitiesFragment();
				fragment.setFragmentType(MoreFragmentConfig.MoreFragmentType.Cities);
				((MoreParentFragment) getParent()).pushChildFragment(fragment,
						MoreFragmentConfig.generateConfig(fragment));
			}
		});
	}

	private void addUpdateLine(ViewGroup vg) {
		TextView txt = (TextView) vg.findViewById(R.id.more_screen_line_text);
		txt.setText(R.string.updates);
		txt.setTypeface(CityGuideApplication.getInstance()
				.getAppLightTypeface());
		TextView infoText = (TextView) vg
				.findViewById(R.id.more_screen_line_additional_info);
		// "Not set" stays as the label when the period is none of Always, Daily or Weekly.
		UpdatePeriod period = CityGuideApplication.getInstance().getUpdatePeriod();
		String updateString = "Not set";
		switch (period) {
		case Always:
			 updateString = getResources().getString(R.string.always);
			break;
		case Daily:
			updateString = getResources().getString(R.string.daily);
			break;
		case Weekly:
			updateString = getResources().getString(R.string.weekly);
			break;
		}
		infoText.setText(updateString);
		// The extra info text is made visible only on this row.
		infoText.setVisibility(View.VISIBLE);
		infoText.setTypeface(CityGuideApplication.getInstance()
				.getAppLightTypeface());
		vg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				UpdateFragment fragment = new UpdateFragment();
				// Same push path as the menu row here, and the same as
				// MoreParentFragment.requestUpdateScreen.
				fragment.setFragmentType(MoreFragmentConfig.MoreFragmentType.Update);
				((MoreParentFragment) getParent()).pushChildFragment(fragment,
						MoreFragmentConfig.generateConfig(fragment));
			}
		});
	}
}
