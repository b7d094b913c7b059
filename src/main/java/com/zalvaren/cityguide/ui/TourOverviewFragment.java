/*
 * Shows a tour's overview as a list whose header embeds the inherited map view, the tour
 * description, the stop count and the route length, followed by one row per waypoint. onCreate
 * loads the tour by the id given to setTourId and turns its route points into a single polyline
 * and a summed length in meters. onCreateView then inflates the list layout, builds the map
 * through the parent class and hands both to setupTourOverview. The start action, a tap on the map
 * and a tap on a stop row each push a TourMapFragment for the same tour onto the
 * TourParentFragment stack, and the row tap also focuses the chosen stop.
 */
package com.zalvaren.cityguide.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.RoutePoint;
import com.zalvaren.cityguide.data.Tour;
import com.zalvaren.cityguide.data.WayPoint;
import com.zalvaren.cityguide.ui.adapters.TourItemsAdapter;
import com.zalvaren.cityguide.ui.helper.TourFragmentConfig;
import com.zalvaren.cityguide.ui.helper.TourFragmentConfig.TourFragmentType;
import com.zalvaren.cityguide.ui.map.MapHelper;
import com.zalvaren.cityguide.ui.map.SightseeSpot;
import com.zalvaren.cityguide.util.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.GeoPoint;

public class TourOverviewFragment extends OSMFragment {
	protected static final String TAG = TourOverviewFragment.class.getName();

	/**
	 * Must be set through setTourId before onCreate, which looks the tour up by it.
	 */
	private int tourId;
	private Tour tour;

	private ViewGroup content;

	/**
	 * Route length in meters, summed in onCreate and converted for display in setupTourOverview.
	 */
	private int tourLength = 0;

	private View map;
	/**
	 * Holds a single polyline made of all route points in order; it stays null when no tour exists
	 * for the id.
	 */
	private List<List<GeoPoint>> ways;;

	// ///////////////////////////////////////////////////////////////////////////
	// Fragment Interface
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tour = CityGuideApplication.getInstance().getDataManager()
				.getTourById(getTourId());

		// Without a tour neither the length nor the polyline is built, so tourLength stays 0.
		if (tour != null) {
			// determine the length of the route
			List<GeoPoint> way = new ArrayList<GeoPoint>();
			GeoPoint lastPoint = null, tmpPoint;
			for (RoutePoint routePoint : tour.routepoints) {
				tmpPoint = new GeoPoint(routePoint.latitude, routePoint.longitude);

				// Each leg adds the spherical distance between consecutive route points, so points
				// A, B and C give AB + BC; the first point only seeds lastPoint.
				if (lastPoint != null) {
					tourLength += MapHelper.sphericalDistanceInMeters(
							lastPoint.getLongitude(), lastPoint.getLatitude(),
							tmpPoint.getLongitude(), tmpPoint.getLatitude());
				}
				way.add(tmpPoint);
				lastPoint = tmpPoint;
			}
			ways = new ArrayList<List<GeoPoint>>();
			ways.add(way);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a fragment type no view is built, so setupTourOverview never runs.
		if (getFragmentType() == null) {
			return null;
		}
		setHasOptionsMenu(true);
		LayoutInflater factory = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content = (ViewGroup) factory.inflate(R.layout.explore_listview,
				null);

		// now setup the map
		map = super.onCreateView(inflater, container, savedInstanceState);

		// The map view from the parent class is not returned; setupTourOverview places it inside
		// the list header, so it must exist before this call.
		setupTourOverview();
		return content;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the visible child adds the start action, which keeps it off the shared action bar
		// while another child is shown.
		if (isFragmentVisible())
			inflater.inflate(R.menu.touring_overview_actions, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Starting the tour opens the map of the same tour with no focused stop.
		case R.id.touring_start_action:

			// push new map fragment for tour talk
			TourMapFragment toursurfer = new TourMapFragment();
			toursurfer.setTourId(getTourId());
			toursurfer.setFragmentType(TourFragmentType.TourOnMap);

			((TourParentFragment) getParent()).pushChildFragment(toursurfer,
					TourFragmentConfig.generateConfig(toursurfer));
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public String getFragmentTitle() {
		if (isAdded()) {
			return tour != null ? tour.title : super.getFragmentTitle();
		} else {
			return "";
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Local
	// ///////////////////////////////////////////////////////////////////////////

	private void setupTourOverview() {
		LayoutInflater mInflater = getActivity().getLayoutInflater();

		ListView listView = (ListView) content
				.findViewById(R.id.drill_down_list_view);
		// add an empty header for action bar spacing on top
		listView.addHeaderView(generateDummyTopElement());

		// add the tour header, containing map and multiplicity
		View headerView = mInflater.inflate(R.layout.tour_item_header_view,
				listView, false);
		// Two headers now precede the rows, the spacer at position 0 and this tour header at
		// position 1; the item click handler relies on that offset.
		listView.addHeaderView(headerView);

		// reset the map layout size
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();
		// The map frame takes 30% of the screen height, e.g. 576 px on a screen 1920 px tall.
		LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (metrics.heightPixels * 0.3f));
		FrameLayout frameLayout = (FrameLayout) content
				.findViewById(R.id.tour_header_map_layout);
		frameLayout.setLayoutParams(mapLayout);

		LinearLayout mapContainer = (LinearLayout) headerView
				.findViewById(R.id.tour_map_view);

		// put map on screen
		mapContainer.addView(map);

		// setup tour description
		TextView descriptionView = (TextView) headerView
				.findViewById(R.id.tour_description);
		// The text is parsed as HTML; descriptions shorter than two characters leave the view with
		// the visibility the layout gives it.
		if (tour.description != null && tour.description.length() > 1) {
			descriptionView.setText(Html.fromHtml(tour.description));
			descriptionView.setVisibility(View.VISIBLE);
		}

		// setup number of spots in tour
		TextView numberView = (TextView) headerView
				.findViewById(R.id.tour_number_spots);
		numberView.setText(tour.waypoints.size()
				+ " "
				+ getActivity().getResources().getString(
						R.string.num_tour_stops));

		// setup item listing, and the stops for the map
		List<String> items = new ArrayList<String>();
		List<SightseeSpot> spots = new ArrayList<SightseeSpot>();
		// The spot index is read before the title is added, so spot i and list item i always refer
		// to the same waypoint.
		for (WayPoint p : tour.waypoints) {
			spots.add(new SightseeSpot(new GeoPoint(p.latitude, p.longitude), p.title, "",
					items.size(), SightseeSpot.SpotType.WaySpot));
			items.add(p.title);
		}
		TourItemsAdapter adapter = new TourItemsAdapter(CityGuideApplication
				.getInstance().getDataManager(), items);
		listView.setAdapter(adapter);

		// make the map clickable for the tour
		View myView = listView.findViewById(R.id.tour_map_glass);
		// A tap anywhere on this view over the map opens the full tour map.
		myView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// push new map fragment for tour talk
				TourMapFragment toursurfer = new TourMapFragment();
				toursurfer.setTourId(getTourId());
				toursurfer.setFragmentType(TourFragmentType.TourOnMap);

				((TourParentFragment) getParent()).pushChildFragment(
						toursurfer,
						TourFragmentConfig.generateConfig(toursurfer));
			}
		});

		// Draws the route and the stop markers, then zooms to the last way, which here is the only
		// one.
		setWayPoints(ways, true);
		setTourSpots(spots);

		zoomToLastWay();

		TextView distanceView = (TextView) headerView
				.findViewById(R.id.tour_distance);

		// setup the length of the tour route
		double tmpLength = (tourLength / 1000.0);

		String dist = String.format(
				Locale.getDefault(),
				"%.1f%s",
				unit == Unit.Kilometers ? tmpLength : MapHelper
						.kilometersToMiles(tmpLength),
				unit == Unit.Kilometers ? " km" : " mi");

		distanceView.setText(dist);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 and 1 are the two headers, so tapping position 4 focuses waypoint 2.
				if (position > 1) {
					// push new map fragment for tour talk
					TourMapFragment toursurfer = new TourMapFragment();
					toursurfer.setTourId(getTourId());
					toursurfer.setFragmentType(TourFragmentType.TourOnMap);
					toursurfer.setFocussedTourSpot(position - 2);

					((TourParentFragment) getParent()).pushChildFragment(
							toursurfer,
							TourFragmentConfig.generateConfig(toursurfer));
				}
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Map
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	boolean isCenterOnResume() {
		// The map recenters whenever this fragment resumes.
		return true;
	}

	@Override
	public int getTourId() {
		return tourId;
	}

	@Override
	public void setTourId(int tourId) {
		this.tourId = tourId;
	}

	@Override
	boolean showLocationButton() {
		return false;
	}

	@Override
	Drawable getDeafultMarkerDrawable() {
		return getResources().getDrawable(R.drawable.route_marker);
	}
}
