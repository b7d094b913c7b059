/*
 * Holds a serializable snapshot of a tour child fragment: its type, tour id and focused tour spot.
 * generateConfig copies these values out of a live fragment. getInstanceFromConfig builds a new
 * fragment of the subclass matching the stored type and copies the three values back in, so
 * together the two methods carry a fragment's state through Serializable storage.
 */
package com.zalvaren.cityguide.ui.helper;

import com.zalvaren.cityguide.ui.TourChildFragment;
import com.zalvaren.cityguide.ui.TourListFragment;
import com.zalvaren.cityguide.ui.TourMapFragment;
import com.zalvaren.cityguide.ui.TourOverviewFragment;

import java.io.Serializable;

public class TourFragmentConfig implements Serializable {
    private static final long serialVersionUID = 1L; //Any arbitrary number, needs to be the same between the process, that serializes and the one that deserializes

    public enum TourFragmentType {
        TourList,
        SingleTourOverview,
        TourOnMap
    }

    private TourFragmentType fragmentType;
    private int tourId;
    private int focussedTourSpot;

    public static TourChildFragment getInstanceFromConfig(TourFragmentConfig cfg) {
        TourChildFragment fragment;

        switch (cfg.fragmentType) {
            case TourList:
                fragment = new TourListFragment();
                break;
            case SingleTourOverview:
                fragment = new TourOverviewFragment();
                break;
            case TourOnMap:
                fragment = new TourMapFragment();
                break;
            // Reached only for a type not listed above; it falls back to the tour list.
            default:
                fragment = new TourListFragment();

        }
        fragment.setFragmentType(cfg.fragmentType);
        fragment.setTourId(cfg.tourId);
        fragment.setFocussedTourSpot(cfg.focussedTourSpot);

        return fragment;
    }

    public static TourFragmentConfig generateConfig(TourChildFragment fragment) {
        TourFragmentConfig cfg = new TourFragmentConfig();
        cfg.fragmentType = fragment.getFragmentType();
        cfg.tourId = fragment.getTourId();
        cfg.focussedTourSpot = fragment.getFocussedTourSpot();

        return cfg;
    }

    public int getFocussedTourSpot() {
        return this.focussedTourSpot;
    }

    public void setFocussedTourSpot(int tourSpot) {
        this.focussedTourSpot = tourSpot;
    }
}
