/*
 * Shows the data update screen: a button that starts or cancels an update, three lines that choose
 * the update period, and either the time of the last update or the live download progress. The
 * fragment registers with UpdateService in onCreate and unregisters in onDestroy. Its started,
 * finished, failed and canceled callbacks switch the view between the idle and in-progress states.
 * While an update runs, a runnable on the handler polls the download manager once a second and
 * writes the progress of the newest download that has received data.
 */
package com.zalvaren.cityguide.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.UpdateManager;
import com.zalvaren.cityguide.ui.helper.MoreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.UpdateNotifier;
import com.zalvaren.cityguide.ui.helper.UpdateService;
import com.zalvaren.cityguide.util.UpdatePeriod;
import com.solvirio.compat.DownloadManager;

import java.util.Date;

public class UpdateFragment extends ChildFragment<MoreFragmentConfig.MoreFragmentType> implements
		UpdateNotifier {
	protected final static String TAG = "UpdateFragment";

	private CityGuideApplication application;

	/**
	 * Activity captured in onCreate, used to read the last update time.
	 */
	private Context context;

	// The frame containing all the update related informations.
	private View content;

	// Update button which checks updates manually or cancels updates.
	private Button mUpdateButton;

	/**
	 * The period line that currently shows the check mark; each period click moves it.
	 */
	private ViewGroup currentLine;

	private Handler handler = new Handler();

	/**
	 * Cursor of the latest poll, reopened and closed on every run.
	 */
	private Cursor downloads;

	private Runnable updateProgressRunnable = new Runnable() {

		@Override
		public void run() {
			final DownloadManager dm = new DownloadManager(getActivity()
					.getContentResolver(), getActivity().getPackageName());

			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloads = dm.query(downloadQuery);

			// The loop starts at the last row and walks backward until a row has received bytes;
			// if none has, the first row's values are used.
			if (downloads != null && downloads.moveToLast()) {
				long totalDownloadSize;
				long currentDownLoadSize;
				String title;

				do {
					totalDownloadSize = downloads.getLong(downloads
							.getColumnIndex("total_size"));
					currentDownLoadSize = downloads.getLong(downloads
							.getColumnIndex("bytes_so_far"));
					title = downloads.getString(downloads
							.getColumnIndex("title"));
				} while (currentDownLoadSize <= 0
						&& downloads.moveToPrevious());

				TextView progressText = (TextView) content
						.findViewById(R.id.update_progress);

				// An unknown or zero total leaves the text unchanged; a finished download shows
				// the processing message instead of byte counts.
				if (totalDownloadSize > 0) {

					if (totalDownloadSize == currentDownLoadSize) {
						progressText.setText(R.string.processing_update);
					} else {
						progressText.setText(title
								+ ": "
								+ getDownloadingText(currentDownLoadSize,
										totalDownloadSize));
					}

					progressText.setTypeface(CityGuideApplication.getInstance()
							.getAppLightTypeface());
				}
			}
			if (downloads != null) {
				downloads.close();
			}
			// The runnable reschedules itself every 1000 ms only while an update is in progress,
			// so polling stops on its own after the update ends.
			if (UpdateService.checkUpdateInProgress()) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	// ///////////////////////////////////////////////////////////////////////////
	// Fragment Interface
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		content = inflater.inflate(R.layout.update, container, false);

		// Pads the top by the action bar height so the content starts below the bar.
		content.setPadding(0,
				((MainNavigationActivity) getActivity()).getActionBarHeight(),
				0, 0);

		mUpdateButton = ((Button) content.findViewById(R.id.check_now));
		mUpdateButton.setTypeface(CityGuideApplication.getInstance()
				.getAppLightTypeface());
		mUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button serves three cases: it cancels a running update, otherwise it starts
				// a check, and with no network it only shows a dialog.
				if (UpdateService.checkUpdateInProgress()) {
					// cancel on going update
					UpdateService.cancelUpdate(getActivity());
				} else if (UpdateManager.isNetworkAvailable(getActivity())) {
					// check for update
					UpdateService.checkAndDoUpdate(getActivity());
				} else {
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.updates)
							.setMessage(
									getResources().getString(
											R.string.no_internet_available))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();

										}
									}).show();
				}
			}
		});

		ViewGroup tmpLine = (ViewGroup) content.findViewById(R.id.include_daily);
		tmpLine = (ViewGroup) tmpLine.findViewById(R.id.more_screen_line_container);

		// setupPeriodButton reads the stored period from application, which onCreate sets before
		// any view exists.
		setupPeriodButton(tmpLine, UpdatePeriod.Daily, R.string.daily);


		tmpLine = (ViewGroup) content.findViewById(R.id.include_weekly);
		tmpLine = (ViewGroup) tmpLine.findViewById(R.id.more_screen_line_container);

		setupPeriodButton(tmpLine, UpdatePeriod.Weekly, R.string.weekly);
		
		tmpLine = (ViewGroup) content.findViewById(R.id.include_always);
		tmpLine = (ViewGroup) tmpLine.findViewById(R.id.more_screen_line_container);
		
		setupPeriodButton(tmpLine, UpdatePeriod.Always, R.string.always);

		// Only the last line, Always, shows its bottom separator.
		tmpLine = (ViewGroup) content.findViewById(R.id.include_always);
		tmpLine.findViewById(R.id.more_screen_line_bottom_separator).setVisibility(View.VISIBLE);

		// A view created during an update goes straight to progress mode and starts polling;
		// otherwise it shows the last update time.
		if (UpdateService.checkUpdateInProgress()) {
			setUpdateInProgress(true);
		} else {
			updateLastModified();
		}

		return content;
	}

	void setupProgressIndication() {
		// A zero delay runs the first poll on the next pass of the loop; later polls are posted by
		// the runnable itself.
		handler.postDelayed(updateProgressRunnable, 0);
	}

	@Override
	public void onDestroyView() {
		// Stops polling so the runnable no longer looks up views in the discarded layout.
		handler.removeCallbacks(updateProgressRunnable);
		super.onDestroyView();
	}

	private String getDownloadingText(long currentDownLoadSize,
			long totalDownloadSize) {
		float size = currentDownLoadSize;
		float total = totalDownloadSize;
		String unit = "B";

		// Units follow the total, e.g. 3145728 of 10485760 bytes gives 3.0 and 10.0 MB, a total of
		// 2048 gives KB, and totals under 1024 stay in bytes.
		if (totalDownloadSize >= 1048576) {
			size = currentDownLoadSize / 1048576.0f;
			total = totalDownloadSize / 1048576.0f;
			unit = "MB";
		} else if (totalDownloadSize >= 1024) {
			size = currentDownLoadSize / 1024.0f;
			total = totalDownloadSize / 1024.0f;
			unit = "KB";
		}

		return String.format(getActivity().getString(R.string.downloading),
				size, total, unit);
	}

	@Override
	public String getFragmentTitle() {
		if (isAdded()) {
			return getString(R.string.updates);
		} else {
			return "";
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Local
	// ///////////////////////////////////////////////////////////////////////////
	private void setupPeriodButton(final ViewGroup line, final UpdatePeriod buttonPeriod,
			int stringId) {
		// Each line compares its own period with the stored one; the matching line gets the check
		// image and becomes currentLine, and the others hide their check view.
		final UpdatePeriod period = application.getUpdatePeriod();

		ImageView checkBox = (ImageView) line
				.findViewById(R.id.more_screen_line_right_image);
		if (period.equals(buttonPeriod)) {
			checkBox.setImageDrawable(getResources().getDrawable(
					R.drawable.check));
			currentLine = line;
		} else {
			checkBox.setVisibility(View.INVISIBLE);
		}

		((TextView) line.findViewById(R.id.more_screen_line_text))
				.setText(stringId);
		((TextView) line.findViewById(R.id.more_screen_line_text))
				.setTypeface(CityGuideApplication.getInstance()
						.getAppLightTypeface());

		line.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the selected period does nothing. Otherwise the clicked line gets the
				// check image, which unselected lines did not get at setup, the old line's check
				// is hidden, and the new period is stored.
				if (buttonPeriod != application.getUpdatePeriod()) {
					ImageView checkBox = (ImageView) v
							.findViewById(R.id.more_screen_line_right_image);
					checkBox.setImageDrawable(getResources().getDrawable(
							R.drawable.check));

					currentLine
							.findViewById(R.id.more_screen_line_right_image)
							.setVisibility(View.INVISIBLE);
					line.findViewById(R.id.more_screen_line_right_image)
							.setVisibility(View.VISIBLE);

					application.setUpdatePeriod(buttonPeriod);
					currentLine = line;
				}
			}

		});
	}

	private void updateLastModified() {
		long lastUpdate = UpdateManager.getLastUpdate(context);
		String lastUpdateDateText = getActivity()
				.getString(R.string.last_update);

		// A positive value is taken as epoch milliseconds and printed in the user's long date and
		// time formats; zero or less appends the never text instead.
		if (lastUpdate > 0) {
			Date date = new Date(lastUpdate);
			String datestr = android.text.format.DateFormat
					.getLongDateFormat(getActivity()).format(date);
			String timestr = android.text.format.DateFormat.getTimeFormat(
					getActivity()).format(date);
			lastUpdateDateText = lastUpdateDateText + " " + datestr + " "
					+ timestr;
		} else {
			String lastUpdateString = getActivity().getString(R.string.never);
			lastUpdateDateText = lastUpdateDateText + lastUpdateString;
		}

		// Notifier callbacks can arrive when no view exists, so the text is only set when content
		// is present.
		if (content != null) {
			TextView lastUpdateView = (TextView) content
					.findViewById(R.id.last_update);
			lastUpdateView.setText(lastUpdateDateText);
			lastUpdateView.setTypeface(CityGuideApplication.getInstance()
					.getAppLightTypeface());
		}
	}

	private void setUpdateInProgress(boolean inProgress) {
		// In progress, the button reads cancel, the last update text gives way to the progress
		// views, and polling starts; the idle branch reverses the views, and the poll ends through
		// the runnable's own check.
		if (inProgress) {
			mUpdateButton.setText(R.string.cancel_updates);
			content.findViewById(R.id.last_update).setVisibility(View.INVISIBLE);
			content.findViewById(R.id.processing_update).setVisibility(View.VISIBLE);
			content.findViewById(R.id.update_progress).setVisibility(View.VISIBLE);
			setupProgressIndication();

		} else {
			mUpdateButton.setText(R.string.check_now);
			content.findViewById(R.id.processing_update).setVisibility(View.INVISIBLE);
			content.findViewById(R.id.update_progress).setVisibility(View.INVISIBLE);
			content.findViewById(R.id.last_update).setVisibility(View.VISIBLE);
		}
	}

	protected void handleUpdateFailed() {
		// The failure dialog appears only while UpdateService still reports an update in progress.
		if (UpdateService.checkUpdateInProgress()) {
			View dialogView = getActivity().getLayoutInflater().inflate(
					R.layout.update_failed, null);
			View titleView = getActivity().getLayoutInflater().inflate(
					R.layout.update_failed_title, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setView(dialogView);
			builder.setCustomTitle(titleView);

			builder.create().show();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Update notification
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		application = CityGuideApplication.getInstance();
		// Registration lasts from onCreate to onDestroy, so callbacks can arrive while no view
		// exists.
		UpdateService.registerUpdateNotifier(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UpdateService.unregisterUpdateNotifier(this);
		// An update started after the view went posts a poll that onDestroyView didn't remove.
		handler.removeCallbacks(updateProgressRunnable);
	}

	@Override
	public void updateStarted() {
		// Each callback first sets the activity's indeterminate progress indicator to match the
		// update state, then switches this view.
		getMainNavigationActivity()
				.setSupportProgressBarIndeterminateVisibility(true);

		setUpdateInProgress(true);
	}

	@Override
	public void updateFinished() {
		getMainNavigationActivity()
				.setSupportProgressBarIndeterminateVisibility(false);
		updateLastModified();
		setUpdateInProgress(false);
	}

	@Override
	public void updateFailed() {
		// A failed update keeps the last update text as it was, while finished and canceled
		// refresh it.
		getMainNavigationActivity()
				.setSupportProgressBarIndeterminateVisibility(false);
		setUpdateInProgress(false);
	}

	@Override
	public void updateCanceled() {
		getMainNavigationActivity()
				.setSupportProgressBarIndeterminateVisibility(false);
		updateLastModified();
		setUpdateInProgress(false);
	}
}
