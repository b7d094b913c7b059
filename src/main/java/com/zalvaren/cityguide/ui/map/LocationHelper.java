package com.zalvaren.cityguide.ui.map;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the one held so far.
 */
public abstract class LocationHelper {

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * A fix more than two minutes newer always wins and one more than two minutes older never
     * does; otherwise a more accurate fix wins, a newer one of equal accuracy wins, and a newer,
     * somewhat less accurate one (by at most 200 m) wins only from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // In milliseconds; positive when the new fix is newer.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        // Positive when the new fix is less accurate. The cast drops fractions, so being 0.7 m
        // worse counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Two null providers count as the same provider.
        boolean isSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (accuracyDelta < 0) {
            // A more accurate fix wins even when it is older, as long as it is within the two
            // minutes.
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        } else if (isNewer && accuracyDelta <= 200 && isSameProvider) {
            return true;
        }
        return false;
    }
}
