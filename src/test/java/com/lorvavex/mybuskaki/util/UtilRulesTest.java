/*
 * Runs the util classes' rules under Robolectric, so RefreshTimer's callbacks run on a main looper
 * whose clock only advance moves. Each test builds its own input and checks either the static
 * helpers' results or the timer's refresh count, so no test depends on another.
 */
package com.lorvavex.mybuskaki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * The rules of the util classes that the screens rest on: when arrival timings refresh, which
 * app version is newer, how journey schedule times compare, and the order sorted lists keep.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest
{
    @Test
    public void refreshTimerFiresOnResetAndKeepsItsCountdownWhilePaused()
    {
        // An interval of 10000 ms, as the advances below show; refreshes is a one-slot array so
        // the lambda can change a count it captures.
        RefreshTimer timer = new RefreshTimer(10000);
        int[] refreshes = {0};
        timer.onTrigger(() -> refreshes[0]++);

        // right after a refresh: the next one comes a full interval later
        timer.resume(true);
        // 9999 ms leaves the timer 1 ms short, so nothing fires until the next advance(1) reaches
        // 10000.
        advance(9999);
        assertEquals(0, refreshes[0]);
        advance(1);
        assertEquals(1, refreshes[0]);

        // a reset refreshes at once and starts a new interval
        timer.reset();
        assertEquals(2, refreshes[0]);
        advance(6000);
        timer.pause();
        // The 3000 ms spent paused still count: 6000 + 3000 = 9000 of 10000 ms, so after resume
        // only 1000 ms are left.
        advance(3000);
        assertEquals(2, refreshes[0]);

        // resumed, it waits only the second left of the interval
        timer.resume();
        assertEquals(2, refreshes[0]);
        advance(1000);
        assertEquals(3, refreshes[0]);

        // paused past the next refresh, it refreshes as soon as it is resumed
        timer.pause();
        // 20000 ms paused runs well past the due time without a refresh; resume then fires at
        // once, before any advance.
        advance(20000);
        assertEquals(3, refreshes[0]);
        timer.resume();
        assertEquals(4, refreshes[0]);
    }

    @Test
    public void versionsCompareNumericallyPartByPart()
    {
        // this app is 1.3.0
        assertTrue(VersionHelper.isNewerVersion("1.3.1"));
        // Parts compare as numbers, so 10 > 3 makes 1.10 newer than 1.3, although the text "10"
        // sorts before "3".
        assertTrue(VersionHelper.isNewerVersion("1.10"));
        // 1.3 matches 1.3.0, so a missing part counts as 0, and an equal version is not newer.
        assertFalse(VersionHelper.isNewerVersion("1.3"));
        assertFalse(VersionHelper.isNewerVersion("1.2.9"));
        assertTrue(VersionHelper.isMatchVersion("1.3"));
        assertFalse(VersionHelper.isMatchVersion("1.3.0.1"));
        // an empty or broken remote value is never newer nor a match
        assertFalse(VersionHelper.isNewerVersion(""));
        assertFalse(VersionHelper.isNewerVersion("2.x"));
        assertFalse(VersionHelper.isMatchVersion(null));
    }

    @Test
    public void scheduleTimesAreMinutesOfTheDay() throws Exception
    {
        // 7 * 60 + 30 = 450 minutes after midnight.
        assertEquals(450, TimeHelper.parseTimeAsInteger("07:30AM"));
        // 12 AM is hour 0, so midnight maps to 0.
        assertEquals(0, TimeHelper.parseTimeAsInteger("12:00AM"));
        // 12 PM stays hour 12: 12 * 60 + 30 = 750.
        assertEquals(750, TimeHelper.parseTimeAsInteger("12:30PM"));
        // The last minute of the day: 23 * 60 + 59.
        assertEquals(1439, TimeHelper.parseTimeAsInteger("11:59PM"));
        try
        {
            TimeHelper.parseTimeAsInteger("7.30");
            fail();
        }
        catch (ParseException e)
        {
            // a schedule time that cannot be read
        }

        // the clock time of a date, on the same scale, seconds left out
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, Calendar.JUNE, 12, 19, 5, 59);
        // 19 * 60 + 5 = 1145; the 59 seconds do not round it up to 1146.
        assertEquals(1145, TimeHelper.getTimeAsInteger(calendar.getTime()));
    }

    @Test
    public void sortIsInPlaceAndKeepsTheOrderOfEquals()
    {
        List<String> list = new LinkedList<>(Arrays.asList("bb", "c", "aa", "a", "cc"));
        ListHelper.sort(list, (o1, o2) -> Integer.compare(o1.length(), o2.length()));
        // The same list object is read back, so the sort must reorder it in place; equal lengths
        // keep their input order: c before a, and bb, aa, cc as given.
        assertEquals(Arrays.asList("c", "a", "bb", "aa", "cc"), list);
    }

    private static void advance(long millis)
    {
        // idleFor moves the main looper's clock forward and runs every task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
