/*
 * Checks LocalTimeDateUtil's day labels, day bounds, month names and days-left count, all measured
 * from the current time. setUp pins the locale to US so labels come out in English, and takes
 * today's midnight as the base for every range.
 */
package com.syteza.gallery.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalTimeDateUtilTest {
    private static final long DAY = LocalTimeDateUtil.DAY_DATETAKEN_STEP;
    private LocalTimeDateUtil util;
    private long midnight;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        util = LocalTimeDateUtil.getInstance(RuntimeEnvironment.getApplication());
        util.initIfNeed();
        midnight = LocalTimeDateUtil.getStartTimeOfDay(System.currentTimeMillis());
    }

    private static String label(long start, long end) {
        // The entry starts with the name 2026/, which getLocalTimeName either replaces in timeName
        // or keeps.
        LocalTimeDateUtil.TimeEntry entry = new LocalTimeDateUtil.TimeEntry(start, end, "2026/", 0);
        LocalTimeDateUtil.getLocalTimeName(entry);
        return entry.timeName;
    }

    @Test
    public void daysAreLabelledTodayYesterdayOrByWeekday() {
        assertEquals("Today", label(midnight + 1000, midnight + 2000));
        // A range from yesterday's midnight to one millisecond before today's is labelled
        // Yesterday.
        assertEquals("Yesterday", label(midnight - DAY, midnight - 1));
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.setTimeInMillis(midnight - 3 * DAY + 1000);
        String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // Three days back is named by its weekday, read from a Calendar at a moment inside that
        // day.
        assertEquals(names[threeDaysAgo.get(Calendar.DAY_OF_WEEK) - 1],
                label(midnight - 3 * DAY, midnight - 2 * DAY - 1));
        // A range over two days, or older than a week, keeps its own name.
        assertEquals("2026/", label(midnight - DAY, midnight + 1000));
        assertEquals("2026/", label(midnight - 30 * DAY, midnight - 30 * DAY + 1000));
    }

    @Test
    public void dayBoundsRunFromMidnightToTheLastMillisecond() {
        long noon = midnight + DAY / 2;
        // Noon lies in today, whose bounds are midnight and one millisecond before the next
        // midnight.
        assertArrayEquals(new long[] {midnight, midnight + DAY - 1},
                LocalTimeDateUtil.getTimeStartAndEndOfDay(noon));
    }

    @Test
    public void englishMonthNamesComeFromTheMonthNumber() {
        assertEquals("March", LocalTimeDateUtil.getMonthEn("3/"));
        // A month number past 12 wraps round, so 13/ gives January; text that is not a number, or
        // lacks the slash, comes back unchanged.
        assertEquals("January", LocalTimeDateUtil.getMonthEn("13/"));
        assertEquals("x/", LocalTimeDateUtil.getMonthEn("x/"));
        assertEquals("3", LocalTimeDateUtil.getMonthEn("3"));
    }

    @Test
    public void leftDaysCountFromNowInEpochSeconds() {
        // No end time gives 30 days.
        assertEquals(30, util.getLeftDay(null));
        long in36Hours = System.currentTimeMillis() / 1000 + 36 * 3600;
        // The value is trimmed and read as epoch seconds; 36 hours ahead counts as 2 days, so 1.5
        // days gives 2.
        assertEquals(2, util.getLeftDay(" " + in36Hours + " "));
    }
}
