/*
 * Base adapter for this package that hands subclasses the DataManager held by the application
 * singleton.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.widget.BaseAdapter;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.data.DataManager;

abstract class CGBaseAdapter extends BaseAdapter {

    DataManager getDataManager() {
        return CityGuideApplication.getInstance().getDataManager();
    }
}
