/*
 * Each test first picks a stop and a service row whose next bus suits the case, then long-presses
 * that row's plate to open BusAlertDialog. It sets an alert for a spinner choice and polls with
 * TestHost.waitForServices, which hands the app's intents to BusArrivalAlertService, until the
 * expected notification or panel appears. findService fills board, serviceNumber and minutes,
 * which the later helpers read, so it must run first. tearDown cancels any monitors left running.
 */
package com.lorvavex.mybuskaki.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalListDisplayInfo;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalTimingsFragment;
import com.lorvavex.mybuskaki.ui.dialogs.BusAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.IntPredicate;

/**
 * Bus arrival alerts: BusAlertDialog from a long-pressed plate on a stop's arrival board, the alert service
 * fed with the intents the app starts, and its notifications. The stand-in server puts each bus a whole number of
 * minutes (plus 30 s) away, so the test looks for a service whose next bus suits the case, over stops that between
 * them always have one.
 */
@RunWith(RobolectricTestRunner.class)
public class BusArrivalAlertTest
{
    /** The dialog's spinner choices, in order. */
    private static final int[] CHOICES = {1, 2, 3, 5, 10};
    /**
     * findService tries these stops in this order and fails only when none of the four boards has
     * a fitting row.
     */
    private static final String[] STOPS = {"12019", "04129", "12011", "04119"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager lists the posted notifications that the assertions read.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private BusArrivalTimingsFragment board;
    private String serviceNumber;
    private int minutes;

    @Before
    public void setUp()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // stops open on their own arrival board, where the plates are
        Preferences.setShowArrivalInSeparateView(app, true);
        controller = TestHost.startMainActivity();
    }

    @After
    public void tearDown()
    {
        // Finds only a service started for this test's application, so it never cancels an earlier
        // test's monitors.
        if (TestHost.service(BusArrivalAlertService.class) != null)
        {
            TestHost.service(BusArrivalAlertService.class).cancelAllMonitors();
        }
    }

    @Test
    public void alertForBusWithinChosenMinutesEndsInArrivalNotification()
    {
        // The alert takes the next bus when it is at least the chosen minutes and 30 s away by the reply's Date,
        // which can run a second ahead of the stand-in's times: then it waits for the bus after it, and its third
        // poll, 20 s on, finds the next bus inside the minutes and fires all the same, if it is still this minute.
        int position = findService(k -> indexOf(k) >= 0, 30);
        BusAlertDialog dialog = openDialog(position);
        // indexOf turns the minutes into a spinner position; for example, 5 minutes selects
        // position 3.
        setAlert(dialog, indexOf(minutes));

        String title = app.getString(R.string.msg_bus_b_arr, serviceNumber);
        // Three waits in a row give up to thirty seconds, room for the later polls described
        // above.
        assertTrue(TestHost.waitForServices(() -> hasNotification(title)) || TestHost.waitForServices(() -> hasNotification(title))
                || TestHost.waitForServices(() -> hasNotification(title)));
        // the last alert ended: the service leaves the foreground and stops
        assertTrue(shadowOf(TestHost.service(BusArrivalAlertService.class)).isStoppedBySelf());
        // No notification with id 101 remains once the service has stopped.
        assertNull(shadowOf(nm).getNotification(101));
    }

    @Test
    public void alertShownWhenDialogReopensAndCancelledFromIt()
    {
        // with a next bus at least 3 minutes away, a 1 minute alert keeps waiting
        int position = findService(k -> k >= 3 || k == 0, 60);
        BusAlertDialog dialog = openDialog(position);
        // Position 0 is CHOICES[0], the 1-minute option.
        setAlert(dialog, 0);
        String alertTitle = app.getString(R.string.msg_alert_for_bus_b, serviceNumber);
        assertTrue(TestHost.waitForServices(() -> hasNotification(alertTitle)));
        assertNotNull(shadowOf(TestHost.service(BusArrivalAlertService.class)).getLastForegroundNotification());
        // Closing the dialog leaves the alert running, and the reopened dialog has to show it
        // again from the service's state.
        dialog.getView().findViewById(R.id.close_button).performClick();
        TestHost.idle();

        dialog = openDialog(position);
        View view = dialog.getView();
        assertTrue(TestHost.waitForServices(() -> view.findViewById(R.id.alarm_cancel_schedule_panel).getVisibility() == View.VISIBLE));
        // label_n_min with 1 confirms that the alert shown is the 1-minute choice set before.
        assertEquals(app.getString(R.string.label_n_min, 1), ((TextView) view.findViewById(R.id.scheduled)).getText().toString());

        // Cancelling from the dialog removes the only alert, so the service is expected to clear
        // its notifications and stop itself.
        view.findViewById(R.id.cancel_button).performClick();
        assertTrue(TestHost.waitForServices(() -> view.findViewById(R.id.alarm_schedule_panel).getVisibility() == View.VISIBLE));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(shadowOf(TestHost.service(BusArrivalAlertService.class)).isStoppedBySelf());
    }

    @Test
    public void alertCancelledFromItsNotification() throws Exception
    {
        int position = findService(k -> k >= 3 || k == 0, 60);
        setAlert(openDialog(position), 0);
        String alertTitle = app.getString(R.string.msg_alert_for_bus_b, serviceNumber);
        assertTrue(TestHost.waitForServices(() -> hasNotification(alertTitle)));

        Notification alert = null;
        for (Notification n : shadowOf(nm).getAllNotifications())
        {
            // The wait above guarantees a match, so alert is set before its first action is sent.
            // If several notifications match, the last one is kept.
            if (alertTitle.equals(n.extras.getString(Notification.EXTRA_TITLE))) { alert = n; }
        }
        // Sends the notification's first action as a tap on it would, which this test expects to
        // cancel the alert.
        alert.actions[0].actionIntent.send();
        assertTrue(TestHost.waitForServices(() -> shadowOf(nm).getAllNotifications().isEmpty()));
        assertTrue(shadowOf(TestHost.service(BusArrivalAlertService.class)).isStoppedBySelf());
    }

    @Test
    public void failedArrivalFetchSetsNoAlert()
    {
        // Any service with a next bus fits here, because the alert is expected to fail before its
        // timing matters.
        int position = findService(k -> true, 60);
        BusAlertDialog dialog = openDialog(position);
        // the app retries a fast failure once
        TestHost.server().failArrivalRequests(2);
        setAlert(dialog, 0);
        View view = dialog.getView();
        // The fetch failure is expected to leave the set button disabled while it still shows the
        // action_set_alert label.
        assertTrue(TestHost.waitForServices(() -> !view.findViewById(R.id.set_button).isEnabled()
                && app.getString(R.string.action_set_alert).equals(((TextView) view.findViewById(R.id.set_button)).getText().toString())));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(shadowOf(TestHost.service(BusArrivalAlertService.class)).getLastForegroundNotification());
    }

    // ---- helpers

    /**
     * Opens the stops' boards in turn until one lists a service whose next bus is k minutes away with k accepted;
     * returns its row. A board is read no later than the given second of a minute, waiting for the next minute.
     */
    private int findService(IntPredicate accept, int latestSecond)
    {
        // For each stop, if the clock is past latestSecond the test sleeps into the next minute.
        // For example, at second 45 with latestSecond 30 it sleeps (61 - 45) * 1000 = 16000 ms and
        // reads the board at second 1.
        for (String stopId : STOPS)
        {
            long second = (System.currentTimeMillis() / 1000) % 60;
            if (second > latestSecond)
            {
                sleep((61 - second) * 1000);
            }
            // newIntent hands the stop id to the running activity, and the wait below expects that
            // stop's board to appear.
            controller.newIntent(new Intent(app, MainActivity.class).putExtra("busStopId", stopId));
            // Assigns board as a side effect and waits until the board exists and lists at least
            // one usable row, so timing(accept) below reads a loaded list.
            assertTrue(TestHost.waitForServices(() -> (board = findBoard(controller.get().getSupportFragmentManager(), stopId)) != null
                    && timing(k -> true) >= 0));
            int i = timing(accept);
            if (i >= 0)
            {
                BusArrivalListDisplayInfo item = (BusArrivalListDisplayInfo) list().getAdapter().getItem(i);
                serviceNumber = item.getBusArrivalInfo().getBusService().getServiceNumber();
                // Keeps the minutes as read now, which
                // alertForBusWithinChosenMinutesEndsInArrivalNotification turns into a spinner
                // position.
                minutes = item.getBusArrivalInfo().getNextBus().getArrivalTimeInMinutes();
                return i;
            }
        }
        // Reached only when none of the four boards had a row that accept took.
        throw new AssertionError("no service fits at " + String.join(",", STOPS));
    }

    /** The first row of a bus whose next bus is k minutes away with k accepted, or -1. */
    private int timing(IntPredicate accept)
    {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            BusArrivalListDisplayInfo item = (BusArrivalListDisplayInfo) list.getAdapter().getItem(i);
            // Skips non-arrival rows, departures and buses without an arrival time, so
            // getArrivalTimeInMinutes is read only where a time exists.
            if (item.getType() == BusArrivalListDisplayInfo.BUS_ARRIVAL_INFO && !item.getBusArrivalInfo().isDeparture()
                    && item.getBusArrivalInfo().getNextBus().getArrivalTime() != null
                    && accept.test(item.getBusArrivalInfo().getNextBus().getArrivalTimeInMinutes()))
            {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the plate of the board's row, as a rider does. */
    private BusAlertDialog openDialog(int position)
    {
        ListView list = list();
        // getChildAt counts only the rows now on screen, so the list position is shifted by the
        // first visible one. For example, position 7 with first visible 4 is child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null)
        {
            // A row that is off the screen has no child view, so one is built from the adapter and
            // its plate can still be long-pressed.
            row = list.getAdapter().getView(position, null, list);
        }
        assertTrue(row.findViewById(R.id.bus_plate).performLongClick());
        TestHost.idle();
        // The dialog is looked up in the board's child fragment manager under this tag.
        BusAlertDialog dialog = (BusAlertDialog) board.getChildFragmentManager().findFragmentByTag("busAlertDialog");
        assertNotNull(dialog);
        return dialog;
    }

    /** Waits for the dialog to learn that no alert is set, picks the spinner choice and taps set. */
    private void setAlert(BusAlertDialog dialog, int choice)
    {
        View view = dialog.getView();
        assertTrue(TestHost.waitForServices(() -> view.findViewById(R.id.alarm_schedule_panel).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.set_button).isEnabled()));
        ((Spinner) view.findViewById(R.id.schedule)).setSelection(choice);
        view.findViewById(R.id.set_button).performClick();
    }

    private ListView list()
    {
        return board.getView().findViewById(R.id.arrival_list);
    }

    private static BusArrivalTimingsFragment findBoard(FragmentManager fm, String stopId)
    {
        for (Fragment f : fm.getFragments())
        {
            // Matches a board by the stop id shown in its view, so a board needs a view to be
            // found.
            if (f instanceof BusArrivalTimingsFragment && f.getView() != null
                    && stopId.equals(((TextView) f.getView().findViewById(R.id.bus_stop_id)).getText().toString()))
            {
                return (BusArrivalTimingsFragment) f;
            }
            // Searches depth first and descends only into added fragments, returning the first
            // match.
            BusArrivalTimingsFragment found = f.isAdded() ? findBoard(f.getChildFragmentManager(), stopId) : null;
            if (found != null) { return found; }
        }
        return null;
    }

    /**
     * Returns the spinner position for k minutes, or -1 when k is not a choice; for example, 10
     * gives 4 and 4 gives -1.
     */
    private static int indexOf(int k)
    {
        for (int i = 0; i < CHOICES.length; i++)
        {
            if (CHOICES[i] == k) { return i; }
        }
        return -1;
    }

    private boolean hasNotification(String title)
    {
        for (Notification n : shadowOf(nm).getAllNotifications())
        {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) { return true; }
        }
        return false;
    }

    private static void sleep(long millis)
    {
        // Restores the interrupt flag rather than dropping it, so the next sleep inside
        // TestHost.waitFor throws at once and that wait returns false.
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
