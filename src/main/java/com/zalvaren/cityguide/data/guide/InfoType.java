/*
 * Lists the kinds of info entry and ties each one to the string resource used as its displayed
 * title, which getTitle returns. Several kinds share one resource: bicycle_rental and car_repair
 * both use R.string.shop, so a title cannot be mapped back to a single kind.
 */
package com.zalvaren.cityguide.data.guide;

import com.zalvaren.cityguide.R;

public enum InfoType
{
    operator(R.string.operator),
    public_transport(R.string.public_transport),
    bicycle_rental(R.string.shop),
    car_repair(R.string.shop),
    address(R.string.address),
    web(R.string.web),
    mobility_station_id(R.string.station_id),
    atm(R.string.atm),
    email(R.string.empty),
    wheelchair(R.string.wheelchair),
    cuisine_pizza(R.string.pizzeria),
    cuisine_burger(R.string.burger),
    cuisine_seafood(R.string.sea_food),
    cuisine_steak(R.string.steak),
    cuisine(R.string.empty),
    denomination(R.string.denomination),
    religion_bahai(R.string.bahai),
    religion_buddhist(R.string.buddhist),
    religion_christian(R.string.christian),
    religion_hindu(R.string.hindu),
    religion_islam(R.string.islam),
    religion_jain(R.string.jain),
    religion_jewish(R.string.jewish),
    religion_shinto(R.string.shinto),
    religion_sikh(R.string.sikh),
    religion_taoist(R.string.taoist),
    religion(R.string.empty),
    phone(R.string.phone_number);

    /**
     * String resource id passed in by each constant; it is fixed for the enum's lifetime.
     */
    private final int mTitle;

    InfoType(int title)
    {
        mTitle = title;
    }

    public int getTitle()
    {
        return mTitle;
    }
}
