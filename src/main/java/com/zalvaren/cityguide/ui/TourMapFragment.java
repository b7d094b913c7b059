/*
 * Shows one tour on the OSMFragment map: its route points as a single way and its waypoints as
 * focusable spots. Focusing a spot opens an info panel with text, pictures and audio tabs; tabs
 * the waypoint has no data for are hidden. A selected tab is kept if the new spot still has it.
 * selectedTab, currentFocussedPoint and currentTabContentChild hold that panel state. One
 * MediaPlayer lives from onCreate to onDestroy. playAudio prepares it asynchronously and
 * mpIsConfigured gates resuming. A Handler reposts updateTimeTask every 100 ms to drive the seek
 * bar and time labels until it is removed.
 */
package com.zalvaren.cityguide.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.RoutePoint;
import com.zalvaren.cityguide.data.Tour;
import com.zalvaren.cityguide.data.WayPoint;
import com.zalvaren.cityguide.data.WayPointImage;
import com.zalvaren.cityguide.ui.adapters.GalleryAdapter;
import com.zalvaren.cityguide.ui.helper.AudioHelper;
import com.zalvaren.cityguide.ui.helper.GalleryPictureIndicator;
import com.zalvaren.cityguide.ui.helper.PictureDialog;
import com.zalvaren.cityguide.ui.helper.Varia;
import com.zalvaren.cityguide.ui.map.SightseeSpot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

public class TourMapFragment extends OSMFragment {

	protected static final String TAG = TourMapFragment.class.getName();

	private View map;
	private ViewGroup content;
	/**
	 * Parallel to the spot list: a spot's itemId is its index here, which onFocus uses to find the
	 * waypoint.
	 */
	private List<WayPoint> wayPoints;
	private Tour tour;
	private Context ctx;
	/**
	 * Null while no spot is focused; setupTabContent then leaves the tab area empty.
	 */
	private WayPoint currentFocussedPoint;
	private MainNavigationActivity activity;
	/**
	 * The single view shown in the tab container, removed before the next tab's view is added.
	 */
	private View currentTabContentChild;
	/**
	 * View id of the selected tab button; after setupTabButtons it is one of the three button ids.
	 */
	private int selectedTab;

	private MediaPlayer mp;
	private Handler handler;
	/**
	 * Audio name last passed to playAudio; the audio tab compares it to decide between resuming
	 * and reloading.
	 */
	private String currentAudioFile = new String();
	private ImageView btnPlay;
	private SeekBar progressBar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	/**
	 * True only between onPrepared and the next reset in playAudio or onError.
	 */
	private boolean mpIsConfigured = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainNavigationActivity) getActivity();
		ctx = getActivity();
		// When no tour is found here, onCreateView skips setupTourGuide and the map shows no
		// route.
		tour = CityGuideApplication.getInstance().getDataManager()
				.getTourById(getTourId());

		// One player per fragment instance, shared by every audio tab opened, and released in
		// onDestroy.
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getActivity(),"Unable to play file, probably missing the codec", Toast.LENGTH_LONG).show();
				// Resetting the player and clearing the configured flag keeps resumeAudioPlayback
				// from starting a player that failed, and the progress updates stop asking it;
				// returning true marks the error handled, so no completion callback follows.
				mp.reset();
				mpIsConfigured = false;
				stopUpdateProgressBar();
				return true;
			}
		});
		handler = new Handler();
	}

	private void setupTourGuide() {
		List<List<GeoPoint>> ways = new ArrayList<List<GeoPoint>>();
		List<GeoPoint> way = new ArrayList<GeoPoint>();

		// Every route point goes into one way, so ways always holds exactly one entry.
		for (RoutePoint routePoint : tour.routepoints) {
			GeoPoint point = new GeoPoint(routePoint.latitude,
					routePoint.longitude);
			way.add(point);
		}
		ways.add(way);
		
		// setup our waypoints
		setWayPoints(ways, true);
		zoomToLastWay();

		List<SightseeSpot> list = new ArrayList<SightseeSpot>();
		// The counter becomes the spot's itemId; e.g. the third waypoint gets itemId 2 and is
		// wayPoints.get(2).
		int i = 0;
		wayPoints = new ArrayList<WayPoint>();
		for (WayPoint point : tour.waypoints) {
			list.add(new SightseeSpot(new GeoPoint(point.latitude,
					point.longitude), point.title, "", i, SightseeSpot.SpotType.WaySpot));
			wayPoints.add(point);
			i++;
		}
		setTourSpots(list);
		setMapScaleBar(true);
		registerSpotFocusListener(new OSMFragment.SpotFocusListener() {
			@Override
			public void onFocus(SightseeSpot spot) {
				final LinearLayout layout = (LinearLayout) content
						.findViewById(R.id.tour_map_info_content);
				currentFocussedPoint = wayPoints.get(spot.itemId);
				setFocussedTourSpot(spot.itemId);
				((TourParentFragment) getParent())
						.replaceTopFragmentConfig(TourMapFragment.this);
				layout.setVisibility(View.VISIBLE);
				// Hides the tabs this waypoint lacks and rebuilds the tab content for it.
				refreshTabVisibility(currentFocussedPoint);
			}

			@Override
			public void onFocusLost(SightseeSpot spot) {
				final LinearLayout layout = (LinearLayout) content
						.findViewById(R.id.tour_map_info_content);
				currentFocussedPoint = null;
				layout.setVisibility(View.INVISIBLE);
				// Losing focus with the audio tab selected pauses playback.
				if (selectedTab == R.id.button_line_button3) {
					disposeAudioTab();
				}
			}
		});
		// Resets selectedTab to the text tab before the focus restore below picks a tab again.
		setupTabButtons();
		// Restores the previously focussed spot, if the tour has waypoints.
		if (!list.isEmpty()) {
			focusSpot(list.get(getFocussedTourSpot()), true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a fragment type no view is built at all, not even the map.
		if (getFragmentType() == null) {
			return null;
		}
		map = super.onCreateView(inflater, container, savedInstanceState);
		
		content = (ViewGroup) inflater.inflate(R.layout.tour_map, container,
				false);
		LinearLayout vg = (LinearLayout) content
				.findViewById(R.id.tour_map_info_content);		
		ViewGroup.LayoutParams params = vg.getLayoutParams();
		//set the height
		if (params.height < Varia.getAppHeight(getActivity()) / 3){
			params.height = Varia.getAppHeight(getActivity()) / 3;
		}
		vg.setLayoutParams(params);
		LinearLayout ll = (LinearLayout) content
				.findViewById(R.id.tour_map_map_container);
		// The map view from OSMFragment is placed inside this fragment's own layout.
		ll.addView(map);
		TextView t = (TextView) content.findViewById(R.id.button_line_button1);
		t.setSelected(true);
		if (tour != null) {
			setupTourGuide();
		}
		return content;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (content != null) {
			ViewGroup parent = (ViewGroup) content.getParent();
			parent.removeView(content);
		}
		
		// Playback is only paused here; the player itself is kept until onDestroy.
		stopAudioPlayback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The later null assignment is what the null checks in stopAudioPlayback and
		// resumeAudioPlayback test for.
		mp.release();
		mp = null;
	}

	@Override
	public String getFragmentTitle() {
		return tour != null ? tour.title : super.getFragmentTitle();
	}

	private void setupTabButtons() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// forceReload is false, so tapping the already selected tab changes nothing.
				enableTab(v.getId(), false);
			}
		};
		TextView tv = (TextView) content.findViewById(R.id.button_line_button1);
		tv.setText(R.string.tour_text);
		tv.setTextColor(getResources().getColor(R.color.cityapp_red));
		selectedTab = R.id.button_line_button1;
		tv.setSelected(true);
		tv.setOnClickListener(listener);
		tv = (TextView) content.findViewById(R.id.button_line_button2);
		tv.setText(R.string.tour_pictures);
		tv.setTextColor(getResources().getColor(R.color.cityapp_red));
		tv.setOnClickListener(listener);
		tv = (TextView) content.findViewById(R.id.button_line_button3);
		tv.setText(R.string.tour_audio);
		tv.setTextColor(getResources().getColor(R.color.cityapp_red));
		tv.setOnClickListener(listener);

	}

	private void enableTab(int id, boolean forceReload) {
		// 0 comes from autoSelectTabForNextSpot when all three tabs are hidden.
		if (id == 0) {
			// no tab is available for this spot
			content.findViewById(R.id.tour_map_info_content).setVisibility(
					View.INVISIBLE);
			return;
		}
		// refreshTabVisibility forces the reload so a new waypoint's content replaces the old one
		// even on the same tab.
		if (id != selectedTab || forceReload) {
			content.findViewById(R.id.tour_map_info_content).setVisibility(
					View.VISIBLE);
			// selectedTab still holds the previous tab here, so it is deselected before being
			// overwritten below.
			TextView tv = (TextView) content.findViewById(selectedTab);
			tv.setSelected(false);
			tv.setTextColor(getResources().getColor(R.color.cityapp_red));
			tv = (TextView) content.findViewById(id);
			tv.setSelected(true);
			tv.setTextColor(getResources().getColor(android.R.color.white));
			
			// Switching tabs pauses audio before the tab content is replaced.
			stopAudioPlayback();
			setupTabContent(id);
			selectedTab = id;
		}
	}

	private void refreshTabVisibility(WayPoint wayPoint) {
		int newId = 0;
		TextView tv = (TextView) content.findViewById(R.id.button_line_button3);
		tv.setVisibility(View.VISIBLE);
		tv.setTextColor(getResources().getColor(R.color.cityapp_red));
		// An audio value shorter than two characters counts as absent, e.g. an empty string hides
		// the audio tab; the description check below works the same way.
		if (wayPoint.audio == null || wayPoint.audio.length() < 2) {
			tv.setVisibility(View.GONE);
			tv.setSelected(false);
		}
		tv = (TextView) content.findViewById(R.id.button_line_button2);
		tv.setVisibility(View.VISIBLE);
		tv.setTextColor(getResources().getColor(R.color.cityapp_red));
		if (wayPoint.images.isEmpty()) {
			tv.setVisibility(View.GONE);
			tv.setSelected(false);
		}
		tv = (TextView) content.findViewById(R.id.button_line_button1);
		tv.setVisibility(View.VISIBLE);
		tv.setTextColor(getResources().getColor(R.color.cityapp_red));
		if (wayPoint.description == null || wayPoint.description.length() < 2) {
			tv.setVisibility(View.GONE);
			tv.setSelected(false);
		}
		// Keeps the current tab if still visible, otherwise takes the first visible one in the
		// order text, pictures, audio.
		newId = autoSelectTabForNextSpot(selectedTab);
		enableTab(newId, true);
	}

	/**
	 * Example: the audio tab was selected and the new waypoint has no audio but has images and a
	 * description, so the text tab id is returned and stored.
	 */
	private int autoSelectTabForNextSpot(int oldId) {
		TextView tv = (TextView) content.findViewById(oldId);
		if (tv.getVisibility() == View.VISIBLE) {
			return oldId;
		}

		tv = (TextView) content.findViewById(R.id.button_line_button1);
		if (tv.getVisibility() == View.VISIBLE) {
			selectedTab = R.id.button_line_button1;
			return selectedTab;

		}
		tv = (TextView) content.findViewById(R.id.button_line_button2);
		if (tv.getVisibility() == View.VISIBLE) {
			selectedTab = R.id.button_line_button2;
			return selectedTab;

		}
		tv = (TextView) content.findViewById(R.id.button_line_button3);
		if (tv.getVisibility() == View.VISIBLE) {
			selectedTab = R.id.button_line_button3;
			return selectedTab;
		}
		return 0;
	}

	private void setupTabContent(int id) {
		ViewGroup layout = (ViewGroup) content
				.findViewById(R.id.tour_map_tab_content);
		// remove any leftover views
		if (currentTabContentChild != null) {
			layout.removeView(currentTabContentChild);
		}
		if (currentFocussedPoint == null) {
			return;
		}
		if (id == R.id.button_line_button1) {
			setupTextTabContent(layout, currentFocussedPoint);
		} else if (id == R.id.button_line_button2) {
			setupImagesTabContent(layout, currentFocussedPoint);
		} else if (id == R.id.button_line_button3) {
			setupAudioTabContent(layout, currentFocussedPoint);
		}
	}

	private void setupImagesTabContent(ViewGroup layout, WayPoint point) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.item_view_gallery, layout, false);
		Gallery g = (Gallery) v.findViewById(R.id.item_gallery);
		final List<String> images = new ArrayList<String>();
		for (WayPointImage img : point.images) {
			images.add(img.filename);
		}
		g.setAdapter(new GalleryAdapter(ctx, images));
		// Only with three or more images does the gallery open on the second one; with one or two
		// it opens on the first.
		if (images.size() > 2) {
			// show the second picture first ;-)
			g.setSelection(1);
		}
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// position indexes the same filename list handed to the GalleryAdapter.
				PictureDialog.showPicture(ctx, images.get(position),
						activity.getWindowManager());
			}
		});
		LinearLayout count_layout = (LinearLayout) v
				.findViewById(R.id.image_count);
		GalleryPictureIndicator indicator = new GalleryPictureIndicator(ctx, g);
		count_layout.addView(indicator.getView());
		currentTabContentChild = v;
		layout.addView(v);
	}

	private void setupTextTabContent(ViewGroup layout, WayPoint point) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.tour_tab_text, layout, false);
		TextView txt = (TextView) v.findViewById(R.id.tour_tab_text_textview);
		if (point.description != null) {
			txt.setText(Html.fromHtml(point.description));
		}
		currentTabContentChild = v;
		layout.addView(v);

	}

	private void setupAudioTabContent(ViewGroup layout, WayPoint point) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.audio_player, layout, false);

		progressBar = (SeekBar) v.findViewById(R.id.audio_progress_bar);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Periodic updates are paused while dragging so they don't move the thumb; they
				// restart after the seek.
				handler.removeCallbacks(updateTimeTask);
				int totalDuration = mp.getDuration();
				// AudioHelper maps the seek bar value and the total duration to the position
				// passed to seekTo.
				int currentPosition = AudioHelper.progressToTimer(
						seekBar.getProgress(), totalDuration);

				// forward or backward to certain seconds
				mp.seekTo(currentPosition);

				// update timer progress again
				updateProgressBar();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeCallbacks(updateTimeTask);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		currentTabContentChild = v;

		btnPlay = (ImageView) v.findViewById(R.id.audio_button_image);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single play button toggles between pause and resume.
				if (mp.isPlaying()) {
					stopAudioPlayback();
				} else {
					resumeAudioPlayback();
				}
			}
		});

		songTotalDurationLabel = (TextView) v
				.findViewById(R.id.audio_text_remaining_time);
		songCurrentDurationLabel = (TextView) v
				.findViewById(R.id.audio_text_elapsed_time);

		// start playing; a file not prepared, such as one that failed to load, is loaded again
		if (currentAudioFile.equals(point.audio) && mpIsConfigured) {
			resumeAudioPlayback();
		} else {
			playAudio(point.audio);
		}
		layout.addView(v);

	}

	private void disposeAudioTab() {
		stopAudioPlayback();
	}

	private void stopAudioPlayback() {
		// pause keeps the position, so resumeAudioPlayback continues from there; nothing happens
		// when not playing.
		if (mp != null && mp.isPlaying()) {
			mp.pause();
			if (btnPlay != null) {
				btnPlay.setImageResource(android.R.drawable.ic_media_play);
			}
			stopUpdateProgressBar();
		}
	}
	private void resumeAudioPlayback() {
		// Does nothing until the file is prepared, e.g. when tapped while prepareAsync is still
		// pending.
		if (mp != null && !mp.isPlaying() && mpIsConfigured) {
			mp.start();
			// Changing button image to pause button
			btnPlay.setImageResource(android.R.drawable.ic_media_pause);
			// Starting playing progress bar
			updateProgressBar();
		}
	}
	private void playAudio(String audioFile) {
		try {
			
			currentAudioFile = audioFile;
			// Reset is needed before setDataSource, since the player may still hold a previous
			// file; until this one is prepared, resumeAudioPlayback does not start it.
			mp.reset();
			mpIsConfigured = false;
			// The full path is the DataManager audio directory path with the file name appended
			// directly.
			mp.setDataSource(CityGuideApplication.getInstance().getDataManager().getPathToAudioFile(ctx) + audioFile);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer player) {
					// Playback starts as soon as preparation ends, so opening the audio tab plays
					// at once.
					player.start();
					btnPlay.setImageResource(android.R.drawable.ic_media_pause);
					progressBar.setProgress(0);
					progressBar.setMax(100);
					// Updating progress bar
					updateProgressBar();
					mpIsConfigured = true;
				}
			});
			
			// prepareAsync returns immediately; onPrepared or the error listener runs later.
			mp.prepareAsync();
		} catch (IllegalArgumentException e) {
			// On any of these failures mpIsConfigured stays false, so resume does nothing and the
			// next audio tab opening calls playAudio again.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Update timer on seekbar
	 * */
	private void updateProgressBar() {
		// The first update runs after 100 ms; the task then reposts itself.
		handler.postDelayed(updateTimeTask, 100);
	}

	private void stopUpdateProgressBar() {
		// The task reposts itself, so removing the pending post is what ends the update loop.
		handler.removeCallbacks(updateTimeTask);
	}

	/**
	 * Periodically updates the time labels and the seek bar
	 * */
	private Runnable updateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the Handler's thread until removed by a pause, a player error or the start
			// of a seek drag.
			long totalDuration = mp.getDuration();
			long currentDuration = mp.getCurrentPosition();

			// Displaying Total Duration time
			songTotalDurationLabel.setText(""
					+ AudioHelper.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText(""
					+ AudioHelper.milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = AudioHelper.getProgressPercentage(currentDuration,
					totalDuration);
			progressBar.setProgress(progress);

			// Running this again after 100 milliseconds
			handler.postDelayed(this, 100);
		}
	};
	

	/**
	 * Returning false leaves the back press to be handled elsewhere.
	 */
	@Override
	public boolean onBackPressed() {
		// back presses are not handled here
		return false;
	}

	@Override
	public void onTabUnselect() {
		// Leaving this tab pauses any audio that is playing.
		stopAudioPlayback();
	}
	
	@Override
	boolean showLocationButton() {
		// The location button is offered only while this fragment is visible.
		return isFragmentVisible();
	}

	@Override
	Drawable getDeafultMarkerDrawable() {
		return getResources().getDrawable(R.drawable.route_marker);
	}

	@Override
	boolean isCenterOnResume() {
		return true;
	}
}
