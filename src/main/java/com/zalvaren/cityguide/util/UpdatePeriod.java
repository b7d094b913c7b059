package com.zalvaren.cityguide.util;

/**
 * some GUI reference for period updates, 0=Always(default), 1=daily, 2=weekly
 */
public enum UpdatePeriod {
    Always, Daily, Weekly;

    /**
     * Unknown values fall back to Always, the default.
     */
    public static UpdatePeriod fromInt(int period) {
        switch (period) {
            case 1:
                return Daily;
            case 2:
                return Weekly;
            default:
                return Always;
        }
    }

}
