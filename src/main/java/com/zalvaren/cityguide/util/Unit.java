/*
 * Maps a stored integer to a unit: 1 gives Miles, any other value Kilometers.
 */
package com.zalvaren.cityguide.util;

public enum Unit {
    Kilometers, Miles;

    public static Unit fromInt(int unit) {
        switch (unit) {
            case 1:
                return Miles;
            default:
                return Kilometers;
        }
    }
}
