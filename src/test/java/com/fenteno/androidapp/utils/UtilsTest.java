/*
 * Pins the output of Utils.getStringFormatValue and the two date helpers for fixed inputs, setting
 * the default time zone for the date test and restoring it afterwards.
 */
package com.fenteno.androidapp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The display rules of utils.Utils that screens rely on: short counters and dates. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void countersAreShortenedWithoutRoundingUp() {
        assertEquals("999", Utils.getStringFormatValue(999));
        assertEquals("1K", Utils.getStringFormatValue(1000));
        // 1999 gives 1.9K, not 2.0K, so the decimal is cut off, not rounded.
        assertEquals("1.9K", Utils.getStringFormatValue(1999));
        // 15400 gives 15K with no decimal; in these cases a decimal appears only below 10 of the
        // unit, as in 1.9K and 3.4M.
        assertEquals("15K", Utils.getStringFormatValue(15400));
        assertEquals("999K", Utils.getStringFormatValue(999999));
        assertEquals("3.4M", Utils.getStringFormatValue(3450000));
    }

    @Test
    public void datesAreInTheDeviceZoneWithTheDayBeforeTheFirstSpace() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            long millis = 1700000000L * 1000; // 2023-11-14 22:13:20 UTC
            String text = Utils.millisToString(millis);
            // New York is at UTC-5 in November, so 22:13 UTC becomes 17:13 on the same day.
            assertEquals("14/11/2023 17:13", text);
            // screens show text.substring(0, text.indexOf(" ")) as the day
            assertEquals(Utils.millisToStringDate(millis), text.substring(0, text.indexOf(" ")));
            // Five hours after the epoch is midnight on 1 January 1970 in New York, the first
            // instant of that day there.
            assertEquals("01/01/1970", Utils.millisToStringDate(5 * 3600 * 1000L));
        } finally {
            // Restores the default zone so other tests in the same JVM are not affected.
            TimeZone.setDefault(saved);
        }
    }
}
