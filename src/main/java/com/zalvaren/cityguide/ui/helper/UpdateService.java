/*
 * Checks for, downloads and applies data updates through static state shared by every activity
 * that calls it. checkAndDoUpdate runs a remote check in the background and, once the user
 * confirms, doUpdate stores the configuration, raises the updating flag and starts the downloads.
 * Completion broadcasts reach the receiver set up by registerReceiver, which processes each
 * finished download and then lets checkAllUpdatesDone decide whether to finish, fail or keep
 * waiting. Registered notifiers are told of each start, finish, failure and cancel. A receiver
 * must be registered while an update runs, because completion is only ever handled through it.
 */
package com.zalvaren.cityguide.ui.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.UpdateManager;
import com.zalvaren.cityguide.data.UpdateManager.DataConfig;
import com.solvirio.compat.DownloadManager;
import com.solvirio.compat.DownloadManager.Query;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides a static API to perform updates across different activities.
 * The update processing can be triggered by calling {@link #checkAndDoUpdate(Activity)}.
 * Any running update will survive across activities switches. Updates can be cancelled.
 */
public class UpdateService {
	/**
	 * log tag
	 */
	protected static final String TAG = "UpdateFragment";
	/**
	 * update config
	 */
	private static UpdateManager.DataConfig mUpdates = null;
	/**
	 * is updating flag
	 */
	private static boolean mUpdating = false;

	/**
	 * current download listener
	 */
	private static BroadcastReceiver onComplete = null;

	/**
	 * update notifiers
	 */
	private static List<UpdateNotifier> notifierList = new LinkedList<UpdateNotifier>();

	/**
	 * is activity pausing or not
	 */
	static boolean isActivityPausing = false;

	/**
	 * Perform the update in the background using an external download service.
	 * 
	 * @param updateConfig
	 *            the update configuration to download
	 * @param activity
	 *            Caller activity
	 */
	static void doUpdate(UpdateManager.DataConfig updateConfig, Activity activity) {
		// The configuration is stored and the flag raised before the download starts, so a
		// completion broadcast that arrives early already sees an update in progress and a
		// non-null configuration. If the download call throws, the update fails as a failed
		// download does.
		try {
			mUpdates = updateConfig;
			setUpdateInProgress(true);

			// The notifier lock is held while the callbacks run, so a callback must not register
			// or unregister notifiers, or the list changes in the middle of this loop.
			synchronized (notifierList) {
				if (!notifierList.isEmpty()) {
					for (UpdateNotifier notifier : notifierList) {
						notifier.updateStarted();
					}
				}
			}

			// Only starts the downloads; their completion arrives later as broadcasts handled by
			// the receiver from registerReceiver, so the update is still in progress when this
			// returns.
			UpdateManager.downloadUpdate(activity, updateConfig);
		} catch (IOException e) {
			e.printStackTrace();
			// mUpdating is already true here, so handleUpdateFailed cancels the update: notifiers
			// get updateCanceled first and then updateFailed below.
			handleUpdateFailed(activity);
			synchronized (notifierList) {
				for (UpdateNotifier notifier : notifierList) {
					notifier.updateFailed();
				}
			}
		}
	}

	private static void setUpdateInProgress(boolean inProgress) {
		if (inProgress) {
			mUpdating = true;
		} else {
			mUpdating = false;
		}
	}

	/**
	 * Cancel any running update processing and hide related download
	 * notifications
	 * 
	 * @param activity
	 *            the caller activity
	 */
	public static void cancelUpdate(Activity activity) {
		try {
			// mUpdates may still be null if no update was started; the state below is cleared even
			// if this call throws.
			UpdateManager.cancelUpdates(activity, mUpdates);
		} catch (IOException e) {
			Log.e(TAG, "failed to cancel updates", e);
		}
		mUpdates = null;
		setUpdateInProgress(false);

		synchronized (notifierList) {
			if (!notifierList.isEmpty()) {
				for (UpdateNotifier notifier : notifierList) {
					notifier.updateCanceled();
				}
			}
		}
	}

	/**
	 * Checks the update status, performs completion procedure or error handling
	 * depending on status.
	 * 
	 * @param activity
	 *            the caller activity
	 */
	private static void checkAllUpdatesDone(Activity activity) {
		// Called after each completion broadcast; NEW and PROCESSING leave all state untouched and
		// wait for the next broadcast.
		UpdateManager.DataConfig.Status updateStatus = UpdateManager
				.checkUpdateStatus(mUpdates);

		Log.d(TAG, "update status: " + updateStatus);

		switch (updateStatus) {
		case OK:
			try {
				// If finishing throws, the failure path resets the flag and reports updateFailed,
				// so notifiers never get updateFinished for this update.
				UpdateManager.finishUpdate(activity);
				((CityGuideApplication) activity.getApplicationContext())
						.refreshDataManager();

				synchronized (notifierList) {
					if (!notifierList.isEmpty()) {
						for (UpdateNotifier notifier : notifierList) {
							notifier.updateFinished();
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "finishing update failed", e);
				handleUpdateFailed(activity);
				synchronized (notifierList) {
					if (!notifierList.isEmpty()) {
						for (UpdateNotifier notifier : notifierList) {
							notifier.updateFailed();
						}
					}
				}
			}

			// Reached both after success and after a failed finish; in the second case
			// cancelUpdate has already cleared the flag.
			setUpdateInProgress(false);
			break;

		case FAILED:
			handleUpdateFailed(activity);

			synchronized (notifierList) {
				if (!notifierList.isEmpty()) {
					for (UpdateNotifier notifier : notifierList) {
						notifier.updateFailed();
					}
				}
			}

			setUpdateInProgress(false);
			break;

		case PROCESSING:
		case NEW:
		default:
			break;
		}
	}

	@SuppressLint("InflateParams") private static void handleUpdateFailed(Activity activity) {
		// cancelUpdate clears mUpdating, so for one update a second failure call shows no second
		// dialog and sends no second cancel.
		if (mUpdating) {
			cancelUpdate(activity);

			
			View updateDoneDialog = activity.getLayoutInflater().inflate(R.layout.update_failed, null);
			 // On API level 10 and below the text is forced to white to contrast with the dark
			 // dialog background of those platform versions.
			 if (Build.VERSION.SDK_INT <= 10) {
		        	TextView t =(TextView) updateDoneDialog.findViewById(R.id.textView1);
		        	t.setTextColor(Color.WHITE);
		      }
			 
			View titleDialog = activity.getLayoutInflater().inflate(R.layout.update_failed_title, null);
			 if (Build.VERSION.SDK_INT <= 10) {
		        	TextView t =(TextView) titleDialog.findViewById(R.id.textView1);
		        	t.setTextColor(Color.WHITE);
		      }
			 
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(updateDoneDialog);

			builder.setCustomTitle(titleDialog);
			AlertDialog alertDlg = builder.create();
			alertDlg.show();	
		}
	}

	/**
	 * No duplicate check: a notifier added twice gets each callback twice, and one unregister call
	 * removes only one entry.
	 */
	public static void registerUpdateNotifier(UpdateNotifier notifier) {
		synchronized (notifierList) {
			UpdateService.notifierList.add(notifier);
		}
	}

	public static void unregisterUpdateNotifier(UpdateNotifier notifier) {
		synchronized (notifierList) {
			if (!notifierList.isEmpty()) {
				if (UpdateService.notifierList.contains(notifier)) {
					UpdateService.notifierList.remove(notifier);
				}
			}
		}
	}

	/**
	 * This method starts updating process. If an update is available, a pop-up
	 * asks the user to confirm/cancel the process.
	 * 
	 * @param act
	 *            parent activity
	 */
	public static void checkAndDoUpdate(final Activity act) {

		// The pausing flag is shared by all running checks; resetting it here lets this check show
		// its progress dialog and its result.
		UpdateService.isActivityPausing = false;

		// onPreExecute and onPostExecute run on the UI thread around the network check in
		// doInBackground, so only the dialogs touch the activity.
		AsyncTask<Void, Message, UpdateManager.DataConfig> task = new AsyncTask<Void, Message, UpdateManager.DataConfig>() {
			private ProgressDialog mProgress;

			@Override
			protected 	DataConfig doInBackground(Void... params) {
				// Stays null when the check throws or returns nothing; onPostExecute then shows no
				// update dialog and only a toast if an error was recorded.
				DataConfig result = null;

				try {
					CityGuideApplication app = CityGuideApplication
							.getInstance();

					String serverMaster = app.getApplicationLanguage()
							.getServerMasterWithPath();

					Log.d(TAG, "ServerMAster: " + serverMaster);

					result = UpdateManager.checkForUpdateRemote(
							app.getApplicationContext(), serverMaster);

				
				} catch (IOException e) {
					Log.e(TAG, "failed to check for update", e);
				}

				return result;
			}
			
			@SuppressLint("InflateParams") @SuppressWarnings("unused")
			@Override
			protected void onPostExecute(final DataConfig result) {
				super.onPostExecute(result);

				// If the activity paused after the check started, the progress dialog is dropped
				// and the result is discarded without any dialog.
				if (!isActivityPausing) {
					mProgress.cancel();

					if (result != null) {
						CityGuideApplication app = ((CityGuideApplication) act
								.getApplication());

						// The check time is stored only when a configuration came back, not after
						// a failed check.
						app.setLastUpdateCheckTimestamp(System
								.currentTimeMillis());

						// Sum of all file sizes in bytes, e.g. files of 3,145,728 and 1,048,576
						// bytes give 4,194,304, shown below as 4,194,304 / 1,048,576 = 4.0
						// megabytes.
						long dataToDownload = 0;
						for (UpdateManager.DataConfig.File file : result
								.getAllFiles()) {
							dataToDownload += file.getFileSize();
						}

											
						// The float cast below runs before the division, so 1,572,864 bytes shows
						// as 1.5 rather than being cut to 1.
						View updateDoneDialog = act.getLayoutInflater().inflate(R.layout.update_dialog, null);
						TextView updateTxt =(TextView) updateDoneDialog.findViewById(R.id.update_text);
						// Language support: get String
						updateTxt.setText(String.format(act.getString(R.string.updates_available_text), (float) dataToDownload / (1024 * 1024)));

						 if (Build.VERSION.SDK_INT <= 10) {
						        updateTxt.setTextColor(Color.WHITE);
						      }
						
						View titleDialog = act.getLayoutInflater().inflate(R.layout.update_dialog_title, null);
						 if (Build.VERSION.SDK_INT <= 10) {
					        	TextView t =(TextView) titleDialog.findViewById(R.id.textView1);
					        	t.setTextColor(Color.WHITE);
					      }
						
						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						builder.setTitle(R.string.updates_available);
						builder.setView(updateDoneDialog);
						builder.setCustomTitle(titleDialog);
						builder.setPositiveButton(R.string.download,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The download starts only from this button; the
										// configuration captured from the check is the one
										// downloaded.
										doUpdate(result, act);
									}
								});
						builder.setNegativeButton(R.string.not_now,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
						AlertDialog alertDlg = builder.create();
						alertDlg.show();
					} else { 
						// A null result with no recorded error, i.e. no update available, passes
						// silently.
						if (UpdateManager.getLastError().length() > 0) {
								Toast.makeText(act, UpdateManager.getLastError(), Toast.LENGTH_LONG).show();

						}
					}
				} else {
					mProgress.dismiss();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (!isActivityPausing) {
					mProgress = new ProgressDialog(act);
					mProgress.setIndeterminate(true);
					mProgress.setCancelable(false);
					mProgress.setMessage(act
							.getString(R.string.checking_for_updates));
					mProgress.show();
				}
			}
		};

		task.execute();
	}

	/**
	 * The flag stays set until the next checkAndDoUpdate call, so a check still running when the
	 * activity pauses shows no dialog.
	 */
	public static void notifyPausingActivity() {
		UpdateService.isActivityPausing = true;
	}

	/**
	 * Makes the update service listening to download intents. Nothing happens
	 * if a listener is already registered. Make sure to unregister the listener
	 * before exit activity
	 * 
	 * @param activity
	 */
	public static void registerReceiver(final Activity activity) {
		// Only one receiver exists at a time, and it keeps the activity passed on first
		// registration; it must be unregistered so the next activity can register its own.
		if (onComplete == null) {
			onComplete = new BroadcastReceiver() {
				public void onReceive(Context ctxt, Intent intent) {
					// Broadcasts that arrive after a cancel or failure, when the flag is down, are
					// only logged.
					if (mUpdating) {
						long downloadId = intent.getExtras().getLong(
								"extra_download_id");

						// The download with the id from the broadcast is looked up through the
						// activity's content resolver and package name.
						DownloadManager downloadManager = new DownloadManager(
								activity.getContentResolver(), activity
										.getPackageName());

						Cursor c = downloadManager
								.query(new Query().setFilterById(downloadId));

						if (c != null) {
							if (c.moveToFirst()) {
								Log.d(getClass().getName(),
										"COLUMN_ID: "
												+ c.getLong(c
														.getColumnIndex("_id")));
								Log.d(getClass().getName(),
										"COLUMN_URI: "
												+ c.getString(c
														.getColumnIndex("uri")));
								Log.d(getClass().getName(),
										"COLUMN_BYTES_DOWNLOADED_SO_FAR: "
												+ c.getLong(c
														.getColumnIndex("bytes_so_far")));
								Log.d(getClass().getName(),
										"COLUMN_TOTAL_SIZE_BYTES: "
												+ c.getLong(c
														.getColumnIndex("total_size")));
								Log.d(getClass().getName(),
										"COLUMN_LAST_MODIFIED_TIMESTAMP: "
												+ c.getLong(c
														.getColumnIndex("last_modified_timestamp")));
								Log.d(getClass().getName(),
										"COLUMN_LOCAL_URI: "
												+ c.getString(c
														.getColumnIndex("local_uri")));
								Log.d(getClass().getName(),
										"COLUMN_STATUS: "
												+ c.getInt(c
														.getColumnIndex("status")));
								Log.d(getClass().getName(),
										"COLUMN_REASON: "
												+ c.getInt(c
														.getColumnIndex("reason")));
								// Each finished download is handed over with the current
								// configuration, which doUpdate set before the downloads started.
								UpdateManager.processUpdate(activity, mUpdates,
										downloadId);
							}

							c.close();
						}

						// Runs even when no row matched the id, so the status is rechecked after
						// every broadcast received during an update.
						checkAllUpdatesDone(activity);
					} else {
						Log.d(getClass().getName(),
								"Intent received but not updating!");
					}
				}
			};

			// Only this broadcast action reaches the receiver.
			activity.registerReceiver(
					onComplete,
					new IntentFilter(
							"com.solvirio.compat.DOWNLOAD_COMPLETE"));
		}
	}

	/**
	 * Desubscribes the update service listener to download manager intents. If
	 * service was not registered nothing happen.
	 * 
	 * @param activity
	 */
	public static void unregisterReceiver(Activity activity) {
		// Nothing happens when no receiver exists, so repeated calls are harmless.
		if (UpdateService.onComplete != null) {
			try {
				activity.unregisterReceiver(UpdateService.onComplete);
			} catch (Exception e) {
				// the receiver may not have been registered with this activity
				Log.e(TAG, "Receiver was not registered");
			}
			// Cleared even when unregistering threw, so the next registerReceiver call builds a
			// fresh receiver for its own activity.
			UpdateService.onComplete = null;
		}
	}

	/**
	 * True from doUpdate until the update finishes, fails or is cancelled.
	 */
	public static boolean checkUpdateInProgress() {
		return mUpdating;
	}
}
