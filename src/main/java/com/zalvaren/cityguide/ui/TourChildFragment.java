package com.zalvaren.cityguide.ui;

import com.zalvaren.cityguide.ui.helper.TourFragmentConfig;

/**
 * Base of the tour screens: the tour shown and the stop in focus, kept in the parent's stack as a
 * TourFragmentConfig.
 */
public abstract class TourChildFragment extends ChildFragment<TourFragmentConfig.TourFragmentType> {

    private int tourId;
    /**
     * Index into the tour's list of stops. Nothing here checks it against the list's size, so
     * callers must keep it in range.
     */
    private int focussedTourSpot;

    public int getTourId() {
        return tourId;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    /**
     * Index of the stop in the tour's list of stops.
     */
    public int getFocussedTourSpot() {
        return focussedTourSpot;
    }

    public void setFocussedTourSpot(int focussedTourSpot) {
        this.focussedTourSpot = focussedTourSpot;
    }
}
