/*
 * Shows a splash image chosen by the application and starts the main navigation activity once two
 * events have both happened. One is a background task that sets the resource language and obtains
 * the data manager; the other is a two-second timer. Each event calls startApp, which counts the
 * calls and starts the activity only on the second. onPause cancels both and pushes the counter
 * far down, and onStart resets the counter and starts both again.
 */
package com.zalvaren.cityguide.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

	 private static final boolean DEBUG_STRICT_MODE = false;
    private static final Method sEnableStrictMode = findStrictMode();
	
    private AsyncTask<Void, Void, Void> mSplash;
	private int mCounter = 0;
	private Timer mTimer;

    /**
     * Looks up StrictMode.enableDefaults by reflection and returns null if the class or method
     * cannot be found or accessed.
     */
    private static Method findStrictMode() {
        try {
            Class<?> strictModeClass = Class.forName("android.os.StrictMode");
            return strictModeClass.getMethod("enableDefaults");
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        return null;
    }

    private static void enableStrictMode() {
      }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        enableStrictMode();
        
		ImageView splash = (ImageView) findViewById(R.id.splash_image_view);
		int resId = ((CityGuideApplication) getApplication())
				.getSplashResourceId();

		splash.setImageResource(resId);

    }
    
	@Override
	protected void onStart() {
		super.onStart();
		mCounter = 0;
		// onPostExecute and the timer's runOnUiThread both run on the main thread, so the two
		// increments of mCounter never run at the same time.
		mSplash = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final CityGuideApplication cityGuideApplicationInstance = (CityGuideApplication) SplashScreen.this
						.getApplication();
				cityGuideApplicationInstance
						.setResourceLanguage();
				((CityGuideApplication) getApplicationContext())
						.getDataManager();
				return null;
		}
			@Override
			protected void onPostExecute(Void result) {
				if (!isCancelled()) {
					startApp();
				}
			}
		};
		mSplash.execute();
		mTimer = new Timer();
		// The delay is 2000 ms, so the splash shows for at least two seconds even when loading
		// finishes sooner.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's thread, so startApp is handed to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startApp();
					}
				});
			}
		}, 2000);

    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }

	@Override
	protected void onPause() {
		super.onPause();
		// MIN_VALUE keeps the counter far below 1, so any late timer or task call can no longer
		// start the app after pause; onStart counts from 0 again.
		mCounter = Integer.MIN_VALUE;
		mSplash.cancel(true);
		mTimer.cancel();
	}

	// Starts the main activity once both the loading task and the timer are done
	private void startApp() {
		++mCounter;
		// Example: the timer fires first and makes the counter 1, so nothing starts; the task then
		// finishes and makes it 2, so the app starts. After a pause the counter stays near
		// MIN_VALUE and never exceeds 1.
		if (mCounter > 1) {
			Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(this,
					"com.zalvaren.cityguide.MainNavigationActivity");
			// NEW_TASK with CLEAR_TOP starts the main activity, and finish removes the splash so
			// Back does not return to it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
