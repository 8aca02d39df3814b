/*
 * Robolectric tests of the arrival tab, driven through MainActivity and its views. ArrivalFragment
 * holds a ViewPager2 whose pages are child fragments tagged "f0" to "f3": the nearby map, the stop
 * list, the chosen stop and the stop across the road. Each stop page nests a timings fragment with
 * the arrival list. Helpers turn these tags into the lists the tests read and tap, and the tests
 * poll with TestHost.waitFor because timings come from a local arrival server after the calls
 * return. setUp resets two preferences that some tests change, since they persist for the whole
 * class.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.StandInMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The arrival tab's stop board: opening a stop, the minutes to the next three
 * buses from the stand-in server, the board's menu, the service dialog and the nearby map.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalBoardTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // the tests of a class share the app's cached preference database
        Preferences.setShowArrivalInSeparateView(app, false);
        // Tests that set no home screen start on the nearby stops list.
        Preferences.setHomeScreen(app, "nearby_stops");
    }

    @Test
    public void rowTapOpensBoardAndOppositeLinkItsPair()
    {
        // With arrivals in their own view a row tap opens stop page 2; without it the timings
        // expand inline under the row, as the inline test shows.
        Preferences.setShowArrivalInSeparateView(app, true);
        MainActivity activity = TestHost.startMainActivity(new Intent()).get();
        ArrivalFragment arrival = arrival(activity);
        ListView stops = search(arrival, "Seroja Lake");
        // The search can return several stops, so the row is picked by its id, 27038.
        item(stops, v -> "27038".equals(TestHost.text(v, R.id.bus_stop_id))).findViewById(R.id.row).performClick();
        assertTrue(TestHost.waitFor(() -> answered(board(arrival, 2))));
        assertEquals(2, page(arrival));
        assertEquals("27038", stopId(arrival, 2));
        // service 10 starts here: the next three buses, in minutes ("Arr" under one)
        View row = item(board(arrival, 2), v -> "10".equals(TestHost.text(v, R.id.simple_service_plate)));
        int next = minutes(row, R.id.timing1);
        int second = minutes(row, R.id.timing2);
        // Timings must rise strictly; minutes maps "Arr" to 0, so "Arr" can only stand in the
        // first slot.
        assertTrue(next < second && second < minutes(row, R.id.timing3));

        // Seroja Lake ends both its services, so the server lists none there: they show as not in operation
        View link = arrival.getChildFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.right_action);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        TestHost.idle();
        assertEquals(3, page(arrival));
        assertTrue(TestHost.waitFor(() -> answered(board(arrival, 3))));
        // Row 0 of this board is the summary row holding the not-in-operation link.
        View summary = board(arrival, 3).getAdapter().getView(0, null, board(arrival, 3));
        assertEquals(activity.getString(R.string.msg_all_services_not_in_operation_or_no_est),
                TestHost.text(summary, R.id.non_operating_services_link));
        // plates also collects services listed inside the summary, so both appear though neither
        // has timings.
        assertEquals(List.of("10", "88"), plates(board(arrival, 3)));
    }

    @Test
    public void nearestStopOpensAtStartAndMapButtonsWork()
    {
        // the nearest stop opens at start only with arrivals in their own view
        Preferences.setShowArrivalInSeparateView(app, true);
        // Nearest-stop home screen with GPS on and permission granted: the start asks for one fix.
        Preferences.setHomeScreen(app, "nearest_stop");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ArrivalFragment arrival = arrival(TestHost.startMainActivity(new Intent()).get());
        // a fix beside Blk 210 answers the start's one-time location request
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.32035);
        location.setLongitude(103.82290);
        // The fix is sent after the activity has started and registered its request.
        shadowOf(locationManager).simulateLocation(location);
        // The nearest stop opens on page 2 and the stop across the road on page 3.
        assertTrue(TestHost.waitFor(() -> "04121".equals(stopId(arrival, 2)) && answered(board(arrival, 2))));
        assertEquals("04129", stopId(arrival, 3));

        // the map page: its locate and refresh buttons work
        arrival.getChildFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.left_action).performClick();
        TestHost.idle();
        assertEquals(0, page(arrival));
        Fragment map = arrival.getChildFragmentManager().findFragmentByTag("f0");
        map.getView().findViewById(R.id.locate_button).performClick();
        map.getView().findViewById(R.id.refresh_button).performClick();
        // Done once the map page's child manager holds a SupportMapFragment under R.id.map.
        assertTrue(TestHost.waitFor(() -> map.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment));
    }

    @Test
    public void nearbyMapMarksStopsInRangeAndUserAndMarkerTapShowsStopTimings()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ArrivalFragment arrival = arrival(TestHost.startMainActivity(new Intent()).get());
        // This test keeps inline arrivals and the nearby-stops home screen, then goes to the map
        // page.
        arrival.getChildFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.left_action).performClick();
        // a fix beside Blk 210
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.32035);
        location.setLongitude(103.82290);
        shadowOf(locationManager).simulateLocation(location);
        Fragment map = arrival.getChildFragmentManager().findFragmentByTag("f0");
        // The user's marker is the one tagged with the you-are-here label.
        assertTrue(TestHost.waitFor(() -> StandInMap.markers(map).keySet().stream()
                .anyMatch(marker -> app.getString(R.string.label_you_are_here).equals(marker.getTag()))));
        // Stop markers carry their BusStop as the tag and are keyed by stop id.
        Map<String, Marker> stops = new HashMap<>();
        StandInMap.markers(map).keySet().stream().filter(marker -> marker.getTag() instanceof BusStop)
                .forEach(marker -> stops.put(((BusStop) marker.getTag()).getBusStopId(), marker));
        // Set equality demands exactly these six stops: none missing and none extra.
        assertEquals(Set.of("04121", "04129", "04111", "04119", "12011", "12019"), stops.keySet());

        // Tapping the marker of 04111 shows its timings on the map page, page 0.
        StandInMap.tapMarker(map, stops.get("04111"));
        assertTrue(TestHost.waitFor(() -> "04111".equals(stopId(arrival, 0)) && answered(board(arrival, 0))));
    }

    @Test
    public void inlineTimingsExpandUnderTheStopAndRefreshOnTimer()
    {
        MainActivity activity = TestHost.startMainActivity(new Intent()).get();
        ArrivalFragment arrival = arrival(activity);
        // one result: the list opens its timings below it
        ListView stops = search(arrival, "04111");
        // One result gives two rows: the stop at 0 and its expanded timings at 1, which inline
        // reads.
        assertTrue(TestHost.waitFor(() -> stops.getAdapter().getCount() == 2 && answered(inline(stops))));
        assertEquals(List.of("10", "225"), plates(inline(stops)));

        // the next tick of the refresh timer meets a failed request
        TestHost.server().failArrivalRequests(2);
        // Advancing the main looper 31 seconds lets the refresh timer's next tick run into the
        // failing requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestHost.waitFor(() -> activity.getString(R.string.msg_est_unavailable_due_to_error)
                .equals(TestHost.text(inline(stops).getAdapter().getView(0, null, inline(stops)), R.id.non_operating_services_link))));
    }

    @Test
    public void boardShowsFailureAndOfflineBannerThenRecovers()
    {
        // A launch intent with busStopId opens that stop on page 2 and the stop across the road on
        // page 3.
        MainActivity activity = TestHost.startMainActivity(new Intent().putExtra("busStopId", "04111")).get();
        ArrivalFragment arrival = arrival(activity);
        // both 04111 and the stop across the road have had their first answer
        assertTrue(TestHost.waitFor(() -> answered(board(arrival, 2)) && answered(board(arrival, 3))));

        TestHost.server().failArrivalRequests(2);
        // The refresh button sends a request at once, which the server now fails.
        arrival.getChildFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.refresh_button).performClick();
        assertTrue(TestHost.waitFor(() -> ((BusArrivalBaseAdapter) board(arrival, 2).getAdapter()).hasError()));
        assertEquals(activity.getString(R.string.msg_est_unavailable_due_to_error),
                TestHost.text(board(arrival, 2).getAdapter().getView(0, null, board(arrival, 2)), R.id.non_operating_services_link));
        // the refresh timer's next tick brings the timings back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestHost.waitFor(() -> !((BusArrivalBaseAdapter) board(arrival, 2).getAdapter()).hasError()));
        // Once timings return, the board has two rows again.
        assertEquals(2, board(arrival, 2).getAdapter().getCount());

        // losing the network shows the offline banner
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first callback the app registered is called directly by the test.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // Reporting the network available first sets the banner hidden, a known baseline before
        // the loss.
        callback.onAvailable(null);
        TestHost.idle();
        View banner = timings(arrival, 2).getView().findViewById(R.id.network_not_available);
        assertEquals(View.GONE, banner.getVisibility());
        // The active network is cleared before onLost, so a connectivity check inside the callback
        // also sees no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        callback.onLost(null);
        TestHost.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void boardMenuSwitchesViewAndOpensRoadIndexLegendAndMaps()
    {
        MainActivity activity = TestHost.startMainActivity(new Intent().putExtra("busStopId", "04111")).get();
        ArrivalFragment arrival = arrival(activity);
        assertTrue(TestHost.waitFor(() -> answered(board(arrival, 2))));
        Fragment timings = timings(arrival, 2);

        menu(timings, activity.getString(R.string.menu_switch_to_queue_view));
        assertTrue(board(arrival, 2).getAdapter() instanceof BusArrivalQueueAdapter);
        // Switching views is kept as the last view selection, "queue".
        assertEquals("queue", Preferences.getLastViewSelection(app));

        menu(timings, activity.getString(R.string.menu_road_index));
        // The road index dialog must list at least one region.
        ListView regions = dialog(timings, "roadIndexDialog").getView().findViewById(R.id.regions);
        assertTrue(regions.getAdapter().getCount() > 0);
        menu(timings, activity.getString(R.string.menu_legend));
        assertNotNull(dialog(timings, "legendDialog"));

        menu(timings, activity.getString(R.string.menu_street_view));
        // getNextStartedActivity hands back started intents in order; the street view link carries
        // 04111's position with six decimals.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("viewpoint=1.320300,103.819000"));
        menu(timings, activity.getString(R.string.menu_direction_to_bus_stop));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("destination=1.320300,103.819000"));
    }

    @Test
    public void filterKeepsChosenServicesForItsStopOnly()
    {
        Preferences.setShowArrivalInSeparateView(app, true);
        MainActivity activity = TestHost.startMainActivity(new Intent().putExtra("busStopId", "12021")).get();
        ArrivalFragment arrival = arrival(activity);
        assertTrue(TestHost.waitFor(() -> answered(board(arrival, 2))));
        Fragment timings = timings(arrival, 2);
        // a launch with the stop's id links the stop across the road too
        assertEquals(View.VISIBLE, arrival.getChildFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.right_action).getVisibility());

        menu(timings, activity.getString(R.string.menu_select_bus_services_to_display));
        View dialog = dialog(timings, "selectBusServicesDialog").getView();
        AdapterView<?> choices = dialog.findViewById(R.id.bus_service_selection);
        // The service is chosen by clicking its service_number view in the 88 row, then applied.
        item(choices, v -> "88".equals(TestHost.text(v, R.id.simple_service_plate))).findViewById(R.id.service_number).performClick();
        dialog.findViewById(R.id.apply_button).performClick();
        assertTrue(TestHost.waitFor(() -> plates(board(arrival, 2)).equals(List.of("88"))));
        // The filter button shows the drawable resolved from the theme attribute icon_filter_on.
        assertEquals(ThemeManager.resolveResourceId(activity, R.attr.icon_filter_on),
                shadowOf(((ImageView) timings.getView().findViewById(R.id.filter_button)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, timings.getView().findViewById(R.id.note).getVisibility());

        // the filter stays with 12021: the stop across the road shows both services, 12021 its one again
        item(search(arrival, "12029"), v -> true).findViewById(R.id.row).performClick();
        // 12029 is unfiltered, so both its services show.
        assertTrue(TestHost.waitFor(() -> "12029".equals(stopId(arrival, 2)) && plates(board(arrival, 2)).size() == 2));
        item(search(arrival, "12021"), v -> true).findViewById(R.id.row).performClick();
        assertTrue(TestHost.waitFor(() -> "12021".equals(stopId(arrival, 2)) && plates(board(arrival, 2)).equals(List.of("88"))));
        // a stop with a filter opens in the queue view ("auto" view selection)
        assertTrue(board(arrival, 2).getAdapter() instanceof BusArrivalQueueAdapter);
    }

    @Test
    public void busPlateOpensArrivalScheduleAndRoutePages()
    {
        MainActivity activity = TestHost.startMainActivity(new Intent().putExtra("busStopId", "04111")).get();
        ArrivalFragment arrival = arrival(activity);
        assertTrue(TestHost.waitFor(() -> answered(board(arrival, 2))));
        Set<String> sent = sentPositions("04111", "10");
        item(board(arrival, 2), v -> "10".equals(TestHost.text(v, R.id.simple_service_plate))).findViewById(R.id.bus_plate).performClick();
        assertTrue(TestHost.waitFor(() -> timings(arrival, 2).getChildFragmentManager().findFragmentByTag("busArrivalDialog") != null));
        View dialog = dialog(timings(arrival, 2), "busArrivalDialog").getView();
        assertEquals("10", TestHost.text(dialog, R.id.simple_service_plate));
        // The second argument is empty, so only the title's prefix up to the direction name is
        // compared.
        assertTrue(TestHost.text(dialog, R.id.title).startsWith(String.format(activity.getString(R.string.msg_at_n_towards_m), "Cempaka Stn", "")));
        // a bus on its way (mode 31): arrival, schedule and route pages, with the alert button
        ViewPager pager = dialog.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) { titles.add(String.valueOf(pager.getAdapter().getPageTitle(i))); }
        assertEquals(List.of(activity.getString(R.string.title_arrival), activity.getString(R.string.title_schedule),
                activity.getString(R.string.title_route)), titles);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alert_button).getVisibility());
        // the arrival page's map marks the next buses where the arrival service placed them (before or after the tap)
        Fragment location = dialog(timings(arrival, 2), "busArrivalDialog").getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BusArrivalLocationFragment).findFirst().orElseThrow();
        assertTrue(TestHost.waitFor(() -> markedAt(location).containsAll(sent) || markedAt(location).containsAll(sentPositions("04111", "10"))));
    }

    // ---- helpers

    private static ArrivalFragment arrival(MainActivity activity)
    {
        // Throws NoSuchElementException if the activity holds no ArrivalFragment.
        return (ArrivalFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ArrivalFragment).findFirst().orElseThrow();
    }

    /** Types the keywords into the stop list's search panel and returns the list of stops found. */
    private static ListView search(ArrivalFragment arrival, String keywords)
    {
        // The search panel is opened on every call; setting the text filters the list, and idle
        // lets the filtering finish.
        View list = arrival.getChildFragmentManager().findFragmentByTag("f1").getView();
        list.findViewById(R.id.search_button).performClick();
        ((TextView) list.findViewById(R.id.search_keywords)).setText(keywords);
        TestHost.idle();
        return list.findViewById(R.id.bus_stop_list);
    }

    /** The arrival list of the stop list's first row, expanded below it. */
    private static ListView inline(ListView stops)
    {
        // Position 1 is the expanded row below the first stop.
        return stops.getAdapter().getView(1, null, stops).findViewById(R.id.arrival_list);
    }

    private static int page(ArrivalFragment arrival)
    {
        return ((ViewPager2) arrival.getView().findViewById(R.id.pager)).getCurrentItem();
    }

    /** The timings of the stop page at this position (2 the stop, 3 the opposite stop), or null before it is made. */
    private static Fragment timings(ArrivalFragment arrival, int page)
    {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which is the position
        // here.
        Fragment stop = arrival.getChildFragmentManager().findFragmentByTag("f" + page);
        return stop == null ? null : stop.getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
    }

    private static ListView board(ArrivalFragment arrival, int page)
    {
        Fragment timings = timings(arrival, page);
        // Null until both the timings fragment and its view exist, so waitFor conditions can poll
        // it safely.
        return timings == null || timings.getView() == null ? null : timings.getView().findViewById(R.id.arrival_list);
    }

    private static String stopId(ArrivalFragment arrival, int page)
    {
        Fragment timings = timings(arrival, page);
        return timings == null ? null : TestHost.text(timings.getView(), R.id.bus_stop_id);
    }

    /** True once the board holds an answer of the server. */
    private static boolean answered(ListView board)
    {
        // Null-tolerant for the same reason: a missing board simply counts as not answered.
        return board != null && ((BusArrivalBaseAdapter) board.getAdapter()).hasTimings();
    }

    /** Taps the item of the board's more-button menu that has this label. */
    private static void menu(Fragment timings, String label)
    {
        timings.getView().findViewById(R.id.more_button).performClick();
        // Robolectric keeps the last shown ListPopupWindow, which is the menu the more button just
        // opened.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        item(popup.getListView(), v -> label.equals(TestHost.text(v, R.id.text))).performClick();
        TestHost.idle();
    }

    private static Fragment dialog(Fragment host, String tag)
    {
        Fragment dialog = host.getChildFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, naming the dialog that was not found.
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** The first item view of the list that matches. */
    private static View item(AdapterView<?> list, Predicate<View> match)
    {
        // A null list is treated as empty, so it ends in the "no such item" error instead of a
        // NullPointerException.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
        {
            View view = list.getAdapter().getView(i, null, list);
            if (match.test(view)) { return view; }
        }
        throw new AssertionError("no such item");
    }

    /** The services whose plates a list shows, timed rows first, then those not in operation. */
    private static List<String> plates(AdapterView<?> list)
    {
        // LinkedHashSet keeps first-seen order and drops repeats, so a plate shown in several rows
        // is listed once, at its first place.
        Set<String> plates = new LinkedHashSet<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) { collectPlates(list.getAdapter().getView(i, null, list), plates); }
        return new ArrayList<>(plates);
    }

    private static void collectPlates(View view, Set<String> plates)
    {
        if (view.getId() == R.id.simple_service_plate) { plates.add(((TextView) view).getText().toString()); }
        else if (view instanceof AdapterView) { plates.addAll(plates((AdapterView<?>) view)); }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { collectPlates(((ViewGroup) view).getChildAt(i), plates); }
        }
    }

    /** "latitude,longitude" of the next buses of the service that the stand-in arrival service places now. */
    private static Set<String> sentPositions(String stop, String service)
    {
        try
        {
            // Asks the arrival server directly with the same request shape the app uses, an
            // AccountKey header included.
            URLConnection request = new URL("http://127.0.0.1:8765/ltaodataservice/v3/BusArrival?BusStopCode=" + stop).openConnection();
            request.setRequestProperty("AccountKey", "test");
            JSONArray services = new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Services");
            Set<String> positions = new HashSet<>();
            for (int i = 0; i < services.length(); i++)
            {
                for (String slot : new String[]{"NextBus", "NextBus2", "NextBus3"})
                {
                    JSONObject bus = services.getJSONObject(i).getJSONObject(slot);
                    // Empty slots with no position, read as latitude 0, are skipped; coordinates
                    // are kept as the server's text, so they equal markedAt's six-decimal form
                    // only when the server also writes six decimals.
                    if (service.equals(services.getJSONObject(i).getString("ServiceNo")) && bus.optDouble("Latitude", 0) != 0)
                        positions.add(bus.getString("Latitude") + "," + bus.getString("Longitude"));
                }
            }
            return positions;
        }
        catch (IOException | JSONException e)
        {
            // Checked errors are rethrown unchecked so the helper can be called inside a waitFor
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    /** "latitude,longitude" of the markers of the map in the fragment. */
    private static Set<String> markedAt(Fragment host)
    {
        Set<String> positions = new HashSet<>();
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale is, so the text
        // compares with the server's.
        StandInMap.markers(host).values().forEach(p -> positions.add(String.format(Locale.ROOT, "%.6f,%.6f", p.latitude, p.longitude)));
        return positions;
    }

    /** Minutes a timing shows: a number, or "Arr" under a minute. */
    private static int minutes(View row, int id)
    {
        // Any other text that is not a number throws NumberFormatException and fails the test.
        return "Arr".equals(TestHost.text(row, id)) ? 0 : Integer.parseInt(TestHost.text(row, id));
    }
}
