/*
 * Checks the audio player's time labels and its seek bar conversions, which count whole seconds
 * only.
 */
package com.zalvaren.cityguide.ui.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The audio player's time labels and its seek bar's percentages.
 */
public class AudioHelperTest {

    @Test
    public void timesReadAsMinutesAndSecondsWithHoursInFront() {
        assertEquals("0:00", AudioHelper.milliSecondsToTimer(0));
        // 65,999 ms is 65 whole seconds, shown as 1:05.
        assertEquals("1:05", AudioHelper.milliSecondsToTimer(65999));
        assertEquals("12:30", AudioHelper.milliSecondsToTimer(750000));
        assertEquals("1:02:03", AudioHelper.milliSecondsToTimer(3723000));
    }

    @Test
    public void progressAndTimeConvertInWholeSeconds() {
        assertEquals(25, AudioHelper.getProgressPercentage(30000, 120000));
        // 32,999 ms of 65,000 ms is 32 s of 65 s, or 49.2 %, which gives 49.
        assertEquals(49, AudioHelper.getProgressPercentage(32999, 65000));
        assertEquals(32000, AudioHelper.progressToTimer(50, 65000));
        // 65,999 ms counts as 65 s, so 100 % is 65,000 ms.
        assertEquals(65000, AudioHelper.progressToTimer(100, 65999));
    }
}
