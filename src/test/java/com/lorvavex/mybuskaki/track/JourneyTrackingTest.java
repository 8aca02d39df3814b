/*
 * Robolectric tests of ride tracking, end to end: picking a service on the track tab, following
 * GPS fixes along the route, choosing a destination by long-press, the wake-up alert that
 * JourneyTrackerService posts, and pinning and clearing the ride history. Each test moves the
 * position with move, which also advances the main looper a minute so the location request's
 * interval has passed, then reads the route list's current row or the notifications. find walks
 * nested fragment managers to reach fragments held inside tabs and pagers. setUp grants
 * permissions and leaves only GPS enabled; tearDown cancels any monitor so a running service does
 * not carry into the next test.
 */
package com.lorvavex.mybuskaki.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.StandInMap;
import com.google.android.material.tabs.TabLayout;
import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.ui.track.trackdetails.TrackDetailsFragment;
import com.lorvavex.mybuskaki.ui.track.trackdetails.TrackMapFragment;
import com.lorvavex.mybuskaki.ui.track.trackdetails.TrackRouteDisplayInfo;
import com.lorvavex.mybuskaki.ui.track.trackdetails.TrackRouteFragment;
import com.lorvavex.mybuskaki.ui.track.tracklist.TrackListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * Ride tracking on service 21 towards Kenanga Gdns: 04009, 04121, 12011, 12031, 12041, 12111 along
 * lat 1.3203, the last one north. Locations come from the platform GPS provider; the tracker service gets the
 * intents the app starts, as Android would hand them over.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTrackingTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private MainActivity activity;
    /**
     * Starts at wall-clock time and grows a minute with every move, so each fix is newer than the
     * one before.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp()
    {
        // Location and notification permissions are granted so neither the activity nor the
        // service stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Only GPS is enabled, so every fix the app sees comes from the provider that move feeds.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown()
    {
        // The service may never have started, as in the history test, so a monitor is only
        // cancelled when one exists.
        if (TestHost.service(JourneyTrackerService.class) != null)
        {
            TestHost.service(JourneyTrackerService.class).cancelMonitor();
        }
    }

    @Test
    public void rideFollowsLocationAndAlertsNearDestination() throws Exception
    {
        startActivityOnTrackTab();
        TrackListFragment list = find(TrackListFragment.class);
        // A first fix is given before the service is picked and tracking begins.
        move(1.3205, 103.815);
        pickService21(list);
        list.getView().findViewById(R.id.track_button).performClick();
        TrackRouteFragment route = waitForRoute();
        // Rows follow the route order 04009, 04121, 12011, 12031, 12041, 12111, so row 0 is 04009.
        assertEquals(0, currentStop(route));

        move(1.3203, 103.823);
        // the map page's camera follows the ride
        assertEquals(103.823, StandInMap.of(find(TrackMapFragment.class)).getCameraPosition().target.longitude, 1e-9);
        move(1.3203, 103.8275);
        // Moving east along lat 1.3203 makes row 2, 12011, current.
        assertEquals(2, currentStop(route));

        // long-press 12041 to make it the destination: the ride goes to history and the alert checks itself
        longPressStop(route, 4);
        List<JourneyTrackerHistory> histories = JourneyTrackerHistory.getAll(app);
        assertEquals(1, histories.size());
        assertEquals("12041", histories.get(0).getJourneyTrackerInfo().getDestinationBusStopId());
        // Runs the main looper 600 ms ahead so the posted work that checks alert_me has run before
        // the box is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        CheckBox alertMe = find(TrackDetailsFragment.class).getView().findViewById(R.id.alert_me);
        assertTrue(alertMe.isChecked());
        // Id 201 is the foreground notification that the dismiss action later removes.
        assertTrue(TestHost.waitForServices(() -> TestHost.service(JourneyTrackerService.class) != null && shadowOf(TestHost.service(JourneyTrackerService.class)).getLastForegroundNotificationId() == 201));

        // No wake-up alert while the ride is still short of the destination.
        assertFalse(hasNotification(app.getString(R.string.msg_wake_up)));
        move(1.3203, 103.8365);
        // Row 3 is 12031; the next fix lies beyond it, towards 12041.
        assertEquals(3, currentStop(route));
        move(1.3203, 103.8408);
        assertTrue(TestHost.waitForServices(() -> hasNotification(app.getString(R.string.msg_wake_up))));

        // dismissing the alert stops the service
        Notification alert = shadowOf(nm).getNotification(201);
        // Sends the alert's first action as a tap on it would, delivering its pending intent.
        alert.actions[0].actionIntent.send();
        assertTrue(TestHost.waitForServices(() -> shadowOf(nm).getNotification(201) == null));
        assertTrue(shadowOf(TestHost.service(JourneyTrackerService.class)).isStoppedBySelf());
        // Stopping the service keeps the ride in history: still exactly one entry.
        assertEquals(1, JourneyTrackerHistory.getAll(app).size());
    }

    @Test
    public void locationFarFromRouteShowsOutOfRange()
    {
        startActivityOnTrackTab();
        TrackListFragment list = find(TrackListFragment.class);
        move(1.3205, 103.815);
        pickService21(list);
        list.getView().findViewById(R.id.track_button).performClick();
        TrackRouteFragment route = waitForRoute();
        longPressStop(route, 4);

        // some 5 km south-west, nearest to the first stop
        move(1.2900, 103.7800);
        TextView message = find(TrackDetailsFragment.class).getView().findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message view must be visible and show the out-of-range text.
        assertEquals(app.getString(R.string.msg_out_of_range), message.getText().toString());
    }

    @Test
    public void historyPinnedSurvivesClearAndStartsRide()
    {
        // two finished rides, saved as the route view saves them
        JourneyTrackerInfo ride21 = JourneyTrackerInfo.betweenFromAndToBusStops("21", "1", "04009", 1, "12111", 1);
        ride21.setDestinationBusStopId("12041");
        JourneyTrackerInfo ride10 = JourneyTrackerInfo.betweenFromAndToBusStops("10", "1", "04009", 1, "27031", 1);
        ride10.setDestinationBusStopId("27021");
        // The times 1000 and 2000 give the two rides different ages; the test later reads the
        // surviving ride's destination instead of assuming which row holds which.
        JourneyTrackerHistory.add(app, ride10, false, 1000);
        JourneyTrackerHistory.add(app, ride21, false, 2000);

        startActivityOnTrackTab();
        View listView = find(TrackListFragment.class).getView();
        ListView histories = listView.findViewById(R.id.histories);
        assertEquals(2, histories.getAdapter().getCount());
        // getView with a null convertView builds a fresh row from the adapter, whose pin control
        // acts on that row's ride.
        histories.getAdapter().getView(0, null, histories).findViewById(R.id.pin).performClick();
        TestHost.idle();

        listView.findViewById(R.id.clear_history_link).performClick();
        TestHost.idle();
        // The confirmation dialog lives in the list fragment's child fragment manager.
        DialogFragment confirm = (DialogFragment) find(TrackListFragment.class).getChildFragmentManager()
                .findFragmentByTag("confirmationDialog");
        confirm.getView().findViewById(R.id.confirm_button).performClick();
        TestHost.idle();
        List<JourneyTrackerHistory> left = JourneyTrackerHistory.getAll(app);
        // Clearing removes only unpinned rides, so the pinned one survives.
        assertEquals(1, left.size());
        assertTrue(left.get(0).isPinned());
        String destination = left.get(0).getJourneyTrackerInfo().getDestinationBusStopId();
        // nothing unpinned is left to clear
        assertEquals(View.GONE, listView.findViewById(R.id.clear_history_link).getVisibility());

        // a history row starts its ride again
        histories.getAdapter().getView(0, null, histories).findViewById(R.id.row).performClick();
        TrackRouteFragment route = waitForRoute();
        ListView rows = route.getView().findViewById(R.id.route);
        boolean marked = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            TrackRouteDisplayInfo row = (TrackRouteDisplayInfo) rows.getAdapter().getItem(i);
            // Accumulates over all rows, so one row flagged as destination with the matching stop
            // id is enough.
            marked |= row.isDestination() && row.getBusStop().getBusStopId().equals(destination);
        }
        assertTrue(marked);
    }

    // ---- helpers

    private void startActivityOnTrackTab()
    {
        activity = TestHost.startMainActivity().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 2 is the track tab; the wait returns once find sees the list fragment with its view
        // created, and its result is not checked.
        tabs.getTabAt(2).select();
        TestHost.waitForServices(() -> find(TrackListFragment.class) != null);
    }

    /** Picks service 21 by searching it in the service dialog, then its direction towards Kenanga Gdns. */
    private void pickService21(TrackListFragment list)
    {
        list.getView().findViewById(R.id.select_service_button).performClick();
        TestHost.idle();
        DialogFragment dialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("selectServiceDialog");
        ((EditText) dialog.getView().findViewById(R.id.search_keywords)).setText("21");
        TestHost.idle();
        ListView services = dialog.getView().findViewById(R.id.bus_service_list);
        assertEquals(1, services.getAdapter().getCount());
        services.getAdapter().getView(0, null, services).findViewById(R.id.row).performClick();
        TestHost.idle();
        ((RadioGroup) list.getView().findViewById(R.id.direction_group)).check(0);
        // The track button must be enabled once both service and direction are chosen.
        assertTrue(list.getView().findViewById(R.id.track_button).isEnabled());
    }

    private TrackRouteFragment waitForRoute()
    {
        // The route loads after the click, so the wait lasts until the route list has at least one
        // row.
        assertTrue(TestHost.waitForServices(() ->
        {
            TrackRouteFragment route = find(TrackRouteFragment.class);
            return route != null && route.getView() != null
                    && ((ListView) route.getView().findViewById(R.id.route)).getAdapter().getCount() > 0;
        }));
        return find(TrackRouteFragment.class);
    }

    /** The route row shown as the current stop, or -1. */
    private static int currentStop(TrackRouteFragment route)
    {
        ListView rows = route.getView().findViewById(R.id.route);
        // Returns the first row flagged current, or -1 if none is.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            if (((TrackRouteDisplayInfo) rows.getAdapter().getItem(i)).isCurrent()) { return i; }
        }
        return -1;
    }

    private static void longPressStop(TrackRouteFragment route, int position)
    {
        ListView rows = route.getView().findViewById(R.id.route);
        // A fresh row view from the adapter; performLongClick returns true only if a long-click
        // listener handled it, which the assertion requires.
        View row = rows.getAdapter().getView(position, null, rows);
        assertTrue(row.findViewById(R.id.bus_stop_clickable).performLongClick());
        TestHost.idle();
    }

    /** A new GPS fix a minute after the last one, the requests' shortest interval. */
    private void move(double latitude, double longitude)
    {
        fixTime += 60_000;
        // The looper advances before the fix is made, so the minute-long minimum interval of the
        // location request has passed and SystemClock reflects the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy is given in metres.
        location.setAccuracy(5);
        location.setTime(fixTime);
        // Elapsed time taken from the advanced SystemClock keeps the fix's age consistent with the
        // looper.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // An always-true condition only lets pending service and main-thread work run before the
        // test reads state.
        TestHost.waitForServices(() -> true);
    }

    private boolean hasNotification(String title)
    {
        for (Notification n : shadowOf(nm).getAllNotifications())
        {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // never matches.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) { return true; }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T find(Class<T> type)
    {
        // Null before startActivityOnTrackTab has set activity.
        return activity == null ? null : (T) find(activity.getSupportFragmentManager(), type);
    }

    private static Fragment find(FragmentManager fm, Class<?> type)
    {
        for (Fragment f : fm.getFragments())
        {
            // Only fragments whose views exist are returned, so callers can read views straight
            // away.
            if (type.isInstance(f) && f.getView() != null) { return f; }
            // Descends only into added fragments, as getChildFragmentManager needs the fragment
            // attached to its host.
            Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (found != null) { return found; }
        }
        return null;
    }

}
