/*
 * Answers each per-city resource query of CityGuideApplication with one of this app's own
 * resources: drawables for the about image, launcher icon and splash, a string for the credits,
 * and two arrays for the additional cities' names and packages.
 */
package com.zalvaren.cityguide;

/**
 * The guide of the city of Lakeview: the resources that differ per city.
 */
public class LakeviewApplication extends CityGuideApplication {

    @Override
    public int getAboutImageResourceId() {
        return R.drawable.about_image;
    }

    @Override
    public int getCitySpecificCreditTextResId() {
        return R.string.city_credits_text;
    }

    @Override
    public int getLauncherIconResId() {
        return R.drawable.ic_launcher;
    }

    @Override
    public int getSplashResourceId() {
        return R.drawable.splash;
    }

    @Override
    public int getAdditionalCitiesNameArrayResId() {
        return R.array.additional_cities_names;
    }

    @Override
    public int getAdditionalCitiesPackageNameArrayResId() {
        return R.array.additional_cities_packages;
    }
}
