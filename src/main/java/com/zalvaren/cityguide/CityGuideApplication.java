/*
 * Application subclass that keeps one process-wide instance, reachable through a static getter,
 * and holds state shared across screens: a lazily built DataManager, the best location fix seen so
 * far, a map content Bundle, cached typefaces, and a cached language and map text scale. User
 * settings live in the private "Settings" SharedPreferences, and every write goes through
 * SharedPreferencesCompat.apply. Language has two paths. The fast one only reads stored
 * preferences. The remote one asks UpdateManager, stores the answer and, when the language
 * changed, resets the update timestamp and the local data config. Location fixes arrive through
 * the LocationListener callbacks between enableLocationService and disableLocationService, and
 * subclasses supply city-specific resource ids.
 */
package com.zalvaren.cityguide;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalvaren.cityguide.data.DataManager;
import com.zalvaren.cityguide.data.UpdateManager;
import com.zalvaren.cityguide.ui.map.LocationHelper;
import com.zalvaren.cityguide.util.ApplicationLanguage;
import com.zalvaren.cityguide.util.Unit;
import com.zalvaren.cityguide.util.UpdatePeriod;
import com.solvirio.compat.SharedPreferencesCompat;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class CityGuideApplication extends Application implements LocationListener {

    private static final String TAG = "CityGuideApplication";

    private static final String SETTINGS = "Settings";
    private static final String SETTINGS_TAB = "Settings_Tab";
    private static final String SETTINGS_UPDATE_PERIOD = "Settings_UpdatePeriod";
    private static final String SETTINGS_LAST_UPDATE_TIMESTAMP = "Settings_LastUpdateTimestamp";
    private static final String SETTINGS_UNIT = "Settings_Unit";
    private static final String SETTINGS_LANGUAGE = "Settings_Language";
    private static final String SETTINGS_SERVER_MASTER = "Settings_ServerMaster";
    private static final String SETTINGS_MAP_SCALE = "Settings_MapScale";

    public static final boolean showDebugValues = false;

    /**
     * Assigned in the constructor, so getInstance returns the running Application as soon as
     * Android has constructed it, even before onCreate.
     */
    private static CityGuideApplication application;

    private DataManager mDataManager;

    /**
     * Holds the last retrieved current location.
     */
    private Location currentLocation;

    /**
     * Provides the location updates
     */
    private LocationManager locationManager;

    /**
     * MapView Content
     */
    private Bundle mapContentBundle;

    /**
     * Zero marks "not loaded yet" for getMapTextScale, so a stored scale of 0 would be reread from
     * preferences on every call.
     */
    private float mapTextScale;

    /**
     * Shared cache for both language getters; whichever fills it first fixes the value for the
     * life of the process, so the remote getter no longer resolves anything once the fast getter
     * has run.
     */
    private ApplicationLanguage applicationLanguage = null;

    private Typeface lightTypeface = null;
    private Typeface mediumTypeface = null;

    public CityGuideApplication() {
        super();
        application = this;
    }

    public static CityGuideApplication getInstance() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // locationManager is only assigned here, so the location service methods fail with a
        // NullPointerException if called before onCreate.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls share one DataManager rather than each building its
     * own.
     */
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = DataManager.getDataManager(this);
        }
        return mDataManager;
    }

    /**
     * Closes the current manager and builds a fresh one under the same lock as getDataManager;
     * callers that kept a reference to the old manager still hold the closed one and must fetch it
     * again.
     */
    public synchronized void refreshDataManager() {
        if (mDataManager != null) {
            mDataManager.close();
            mDataManager = null;
        }

        getDataManager(); // create a new data manager with new data
    }

    public Unit getDistanceUnit() {
        SharedPreferences settings = getSettings();

        // The unit is stored as the enum ordinal, so reordering Unit constants would change the
        // meaning of saved values; Kilometers is the default when nothing is stored.
        int unit =
                settings.getInt(SETTINGS_UNIT, Unit.Kilometers.ordinal());
        return Unit.fromInt(unit);
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public void setDistanceUnit(Unit unit) {
        Log.d(TAG, "changing distance unit to " + unit);

        SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(SETTINGS_UNIT, unit.ordinal());
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Returns the preferred language. Compares with remote languages, if not
     * available returns the default. Always updates the shared preferences ->
     * can be slow, call from thread only.
     */
    public ApplicationLanguage getApplicationLanguageRemoteAndResetIfNecessary() {
        // Only the first call does the work below; later calls return the cached language without
        // touching the network.
        if (applicationLanguage == null) {
            SharedPreferences settings = getSettings();

            String systemLanguage = Locale.getDefault().getLanguage();
            // The previous stored language is read before the editor overwrites it, so the
            // comparison below can detect a change.
            String installedLanguage =
                    settings.getString(SETTINGS_LANGUAGE, getResources()
                            .getString(R.string.defaultLocale));

            // This call goes to the network through UpdateManager and blocks until it returns,
            // which is why callers must be off the UI thread.
            ApplicationLanguage appLang = getAppLanguageForSystemLanguage(systemLanguage);

            // update settings
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString(SETTINGS_LANGUAGE, appLang.getLocale()
                    .getLanguage());
            editor.putString(SETTINGS_SERVER_MASTER,
                    appLang.getServerMasterWithPath());
            SharedPreferencesCompat.apply(editor);

            Log.d("Lang", "SysLAng " + systemLanguage + ", installedLan "
                    + installedLanguage + ", selectedLan "
                    + appLang.getLocale().getLanguage());

            // language was changed -> reset timestamp and local data config
            if (!appLang.getLocale().getLanguage().equals(installedLanguage)) {
                setLastUpdateCheckTimestamp(0);
                UpdateManager.resetLocalDataConfig(getApplicationContext());
            }
            applicationLanguage = appLang;
        }

        return applicationLanguage;
    }

    /**
     * Fast setting of application language from shared preferences without remote call.
     */
    public ApplicationLanguage getApplicationLanguage() {
        if (applicationLanguage == null) {
            SharedPreferences settings = getSettings();

            String installedLanguage =
                    settings.getString(SETTINGS_LANGUAGE, getResources()
                            .getString(R.string.defaultLocale));

            String serverMaster =
                    settings.getString(SETTINGS_SERVER_MASTER, getResources()
                            .getString(R.string.defaultServerMaster));

            // Built only from preferences, with the resource defaults when nothing was stored yet,
            // so it never blocks on the network.
            applicationLanguage =
                    new ApplicationLanguage(serverMaster, new Locale(
                            installedLanguage));
        }

        return applicationLanguage;
    }

    /**
     * Compares available remote languages with the system language. If a remote
     * language is available it is used, otherwise the default is returned.
     */
    public ApplicationLanguage getAppLanguageForSystemLanguage(
            String systemLanguage) {
        // fallback default language
        ApplicationLanguage newAppLang =
                new ApplicationLanguage(
                        getString(R.string.defaultServerMaster), new Locale(
                        getString(R.string.defaultLocale)));

        // Stays null when the remote call throws IOException, so the default language built above
        // is returned.
        UpdateManager.LanguageConfig languages = null;
        try {
            languages =
                    UpdateManager.getAvailableLanguagesRemote(this,
                            getString(R.string.languageMaster));
        } catch (IOException e) {
            Log.w(TAG, "could not get remote language config");
        }

        if (languages != null) {
            List<ApplicationLanguage> availableLanguages =
                    languages.getLanguages();
            if (availableLanguages != null) {
                // Only the language code is compared and the first match wins; with no match the
                // default stays in place.
                for (ApplicationLanguage appLang : availableLanguages) {
                    if (appLang.getLocale().getLanguage()
                            .equals(systemLanguage)) {
                        // language found
                        newAppLang = appLang;
                        break;
                    }
                }
            }
        }

        return newAppLang;
    }

    public void setResourceLanguage() {
        Configuration config = new Configuration();
        // The first call in a process resolves the language remotely, so this can block on the
        // network.
        config.locale = getApplicationLanguageRemoteAndResetIfNecessary().getLocale();
        getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public void setLastTab(String currentTabTag) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(SETTINGS_TAB, currentTabTag);
        SharedPreferencesCompat.apply(editor);
    }

    public String getLastTab() {
        // Falls back to the discover tab when nothing is stored, including right after
        // clearLastTab.
        return getSettings().getString(SETTINGS_TAB,
                LibraryConstants.TAB_DISCOVER);
    }

    public void clearLastTab() {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.remove(SETTINGS_TAB);
        SharedPreferencesCompat.apply(editor);
    }

    public UpdatePeriod getUpdatePeriod() {
        SharedPreferences settings = getSettings();
        // Stored as the enum ordinal, defaulting to Always.
        int updatePeriod =
                settings.getInt(SETTINGS_UPDATE_PERIOD,
                        UpdatePeriod.Always.ordinal());
        return UpdatePeriod.fromInt(updatePeriod);
    }

    public void setUpdatePeriod(UpdatePeriod updatePeriod) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(SETTINGS_UPDATE_PERIOD, updatePeriod.ordinal());
        SharedPreferencesCompat.apply(editor);
    }

    public void setLastUpdateCheckTimestamp(long timeStamp) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putLong(SETTINGS_LAST_UPDATE_TIMESTAMP, timeStamp);
        SharedPreferencesCompat.apply(editor);
    }

    public long getLastUpdateCheckTimestamp() {
        // Returns 0 when never written or after a language change reset it.
        return getSettings().getLong(SETTINGS_LAST_UPDATE_TIMESTAMP, 0);
    }

    /**
     * save Bundle for Map View
     */
    public void saveMapContentBundle(Bundle content) {
        // Kept in memory only, by reference; it is not persisted and is gone when the process
        // ends.
        mapContentBundle = content;
    }

    /**
     * Content for the map view, address of spot or single focussed spot
     */
    public Bundle getMapContentBundle() {
        return mapContentBundle;
    }

    public abstract int getAboutImageResourceId();

    public abstract int getCitySpecificCreditTextResId();

    public Location getLocation() {
        return currentLocation;
    }

    public boolean isLocationAvailable() {
        return currentLocation != null;
    }

    /**
     * Starts the location service for coarse and fine location updates.
     *
     * @return true if either coarse or fine location service are available
     */
    public boolean enableLocationService() {

        boolean isLocationProviderAvailable = false;

        Criteria fineCriteria = new Criteria();
        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        // The second argument true limits the choice to enabled providers; null means no enabled
        // provider meets the criteria.
        String fineProvider = locationManager.getBestProvider(fineCriteria,
                true);

        Criteria coarseCriteria = new Criteria();
        coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String coarseProvider = locationManager.getBestProvider(coarseCriteria,
                true);

        if ((fineProvider != null) || (coarseProvider != null)) {

            if (fineProvider != null) {
                // Requests updates at most every 50000 ms with no minimum distance; fine and
                // coarse results both feed onLocationChanged.
                locationManager.requestLocationUpdates(fineProvider, 50000, 0,
                        this);

            }

            if (coarseProvider != null) {
                locationManager.requestLocationUpdates(coarseProvider, 50000,
                        0, this);
            }

            isLocationProviderAvailable = true;
        }

        return isLocationProviderAvailable;
    }

    public void disableLocationService() {
        // Removes this listener from every provider it was registered on.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix is taken as is; later fixes replace it only when
        // LocationHelper.isBetterLocation prefers them, so coarse fixes do not overwrite better
        // fine ones.
        if (currentLocation == null) {
            currentLocation = location;
        } else if (LocationHelper.isBetterLocation(location, currentLocation)) {
            currentLocation = location;
        }
    }

    /**
     * Provider status changes are ignored; currentLocation keeps its last value even after a
     * provider is disabled.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public Typeface getAppLightTypeface() {
        if (lightTypeface == null) {
            // Loaded from assets once and cached, because createFromAsset builds a new Typeface on
            // every call.
            lightTypeface =
                    Typeface.createFromAsset(application.getAssets(),
                            "fonts/roboto-light.ttf");
        }

        return lightTypeface;
    }

    public Typeface getAppLightBoldTypeface() {
        if (mediumTypeface == null) {
            mediumTypeface =
                    Typeface.createFromAsset(application.getAssets(),
                            "fonts/roboto-medium.ttf");
        }

        return mediumTypeface;
    }

    /**
     * Sets the scale factor for the map text sizes.
     */
    public void setMapTextScale(float scale) {
        // Updates the cache and the preferences together, so getMapTextScale need not read the
        // preferences again.
        this.mapTextScale = scale;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putFloat(SETTINGS_MAP_SCALE, scale);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Returns the scale factor for the map text sizes.
     */
    public float getMapTextScale() {
        if (mapTextScale == 0) {
            SharedPreferences settings = getSettings();
            // When nothing is stored, the default is derived from screen density.
            mapTextScale = settings.getFloat(SETTINGS_MAP_SCALE, getDefaultMapScale());
        }

        return mapTextScale;
    }

    private float getDefaultMapScale() {
        DisplayMetrics metrics = getResources()
                .getDisplayMetrics();

        // Example: density 2.0 gives ceil(2.5) = 3, and density 1.0 or 1.5 gives 2; the result is
        // then snapped to a configured scale value.
        float scale = (float) Math.ceil(metrics.density + 0.5f);
        return getClosestScale(scale);

    }

    public String[] getAvailableMapScaleFactors() {
        return getResources().getStringArray(R.array.map_font_scale_values);
    }

    public int getIndexInMapScaleFactors() {
        String[] scales = getResources().getStringArray(
                R.array.map_font_scale_values);
        for (int i = 0; i < scales.length; i++) {
            float currentScale = Float.valueOf(scales[i]);
            // The check uses strict < 0.5, unlike the <= 0.5 in getClosestScale, and the first
            // close entry wins; index 0 is returned when none is close.
            if (Math.abs(currentScale - getMapTextScale()) < 0.5) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first available scale value within 0.5 of the expected
     * scale, or the last available value if none is that close.
     */
    private float getClosestScale(float expectedScale) {
        String[] scales = getResources().getStringArray(
                R.array.map_font_scale_values);

        for (String currentScaleStr : scales) {
            float currentScale = Float.valueOf(currentScaleStr);

            // Entries are tried in array order, so the first one within 0.5 is returned, not
            // necessarily the nearest.
            if (Math.abs(currentScale - expectedScale) <= 0.5) {
                return currentScale;
            }
        }

        // When nothing is close, the last array entry is used; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        String maxValue = scales[scales.length - 1];
        return Float.valueOf(maxValue);
    }

    public abstract int getLauncherIconResId();

    public abstract int getSplashResourceId();

    public abstract int getAdditionalCitiesNameArrayResId();

    public abstract int getAdditionalCitiesPackageNameArrayResId();
}
