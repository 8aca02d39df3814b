/*
 * Drives the arrival tab's stop list in MainActivity under Robolectric, one scenario per test.
 * Each test seeds permissions, location providers or preferences, then calls start() to launch the
 * activity and find BusStopListFragment, then clicks its views and reads the adapter back. start()
 * must run before view(), text(), row() or listedIds(), since they all read the page field it
 * sets. A second start() replaces both fields, so later lookups see the new launch. Locations
 * reach the page through the shadow LocationManager, fed with fix() readings.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.RecentBusStop;
import com.lorvavex.mybuskaki.ui.arrival.busstoplist.BusStopDisplayInfo;
import com.lorvavex.mybuskaki.ui.arrival.busstoplist.BusStopListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Finding a bus stop on the arrival tab's list page: nearby, search, bookmarks, recent, scan and the startup screen,
 * reached through the views of BusStopListFragment as MainActivity shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalFindTest
{
    /**
     * Both fields are set by start() and replaced on every call, so the helpers always act on the
     * latest launch.
     */
    private MainActivity activity;
    private BusStopListFragment page;

    @Before
    public void setUp()
    {
        // the tests of a class share the app's cached preference database: start each on the default screen
        Preferences.setHomeScreen(RuntimeEnvironment.getApplication(), "nearby_stops");
    }

    @Test
    public void nearbyWaitsForAFixThenListsStopsInRangeNearestFirst()
    {
        // Permission and GPS must be on before launch, because without them the page shows the
        // no-location panel instead of waiting for a fix.
        allowLocation();
        start();
        // Until a fix arrives the progress dialog stays up and the list holds no stop rows.
        assertNotNull(dialog("progressDialog"));
        assertTrue(listedIds().isEmpty());

        // The simulated fix ends the pending request, and waitFor polls until the dialog has been
        // removed from the activity's manager.
        shadowOf(locationManager()).simulateLocation(fix(1.3215, 103.8388));
        assertTrue(TestHost.waitFor(() -> dialog("progressDialog") == null));
        // six stops lie within the 500 m range; 12021 at 768 m is left out
        assertEquals(List.of("12041", "12031", "12049", "12039", "12119", "12111"), listedIds());
    }

    @Test
    public void withoutAFixTheCheckTimesOutToTheCachedLocationAndTheMinimumCount()
    {
        allowLocation();
        // The cached location is stored before launch so that it is what the page falls back to
        // when no fix arrives.
        Preferences.setLastKnownLocation(RuntimeEnvironment.getApplication(), fix(1.3205, 103.815));
        start();
        // No fix is ever simulated here, so the dialog can only close through the timeout; the
        // second waitFor only runs if the first gives up, which lengthens the time allowed.
        assertNotNull(dialog("progressDialog"));

        // the request times out after 10 s (location_request_timeout), checked each second
        assertTrue(TestHost.waitFor(() -> dialog("progressDialog") == null)
                || TestHost.waitFor(() -> dialog("progressDialog") == null));
        // only three stops lie within range, so the five nearest are listed
        assertEquals(List.of("04009", "04111", "04119", "04121", "04129"), listedIds());
    }

    @Test
    public void withoutLocationNearbyShowsHowToTurnItOn()
    {
        // Nothing is granted, so the page shows its no-location panel with the permission message,
        // and the button leads to the app's details settings.
        start();
        assertEquals(View.VISIBLE, view(R.id.no_location_services).getVisibility());
        assertEquals(View.GONE, view(R.id.bus_stop_list).getVisibility());
        assertEquals(activity.getString(R.string.msg_location_services_required_for_nearby_bus_stops), text(R.id.message));
        assertEquals(activity.getString(R.string.action_grant_permission), text(R.id.action_button));
        // The shadow activity records the started intent, which lets its action be checked without
        // leaving the test.
        view(R.id.action_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // permission given but the providers off: the button opens the location settings
        allowLocation();
        // allowLocation enabled GPS, so both providers are switched off after it, leaving only the
        // permission in place.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The activity is relaunched so the new permission and provider state is read at startup.
        start();
        assertEquals(View.VISIBLE, view(R.id.no_location_services).getVisibility());
        view(R.id.action_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void searchMatchesNameRoadAndNumber()
    {
        start();
        // Search opens from the links area, and each setText changes the keywords, with the list
        // read back straight after.
        view(R.id.search_button).performClick();
        EditText keywords = view(R.id.search_keywords);
        keywords.setText("lake");
        // The order is the page's result order, not id order: 27038 comes before 27031.
        assertEquals(List.of("27038", "27031"), listedIds());
        // every word must match, in the name or the road
        keywords.setText("jln kenanga");
        assertEquals(List.of("12041", "12049", "12111", "12119"), listedIds());
        // Surrounding spaces are dropped, and part of a stop number matches ids: 2702 finds 27029
        // and 27021 but not 27031.
        keywords.setText(" 2702 ");
        assertEquals(List.of("27029", "27021"), listedIds());
    }

    @Test
    public void searchWithoutMatchSaysSoAndBackLeavesIt()
    {
        start();
        view(R.id.search_button).performClick();
        // The no-result view stays hidden while the keywords are still empty.
        assertEquals(View.GONE, view(R.id.no_result).getVisibility());
        EditText keywords = view(R.id.search_keywords);
        keywords.setText("zzz");
        assertTrue(listedIds().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.no_result).getVisibility());
        keywords.setText("lake");
        // Clearing the keywords after a match empties the list again rather than listing every
        // stop.
        keywords.setText("");
        assertTrue(listedIds().isEmpty());

        // Back first closes the search, bringing back the links and clearing the keywords, instead
        // of finishing the activity.
        activity.onBackPressed();
        TestHost.idle();
        assertEquals(View.GONE, view(R.id.search_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.links_container).getVisibility());
        assertEquals("", keywords.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bookmarkIsAddedRenamedAndRemovedThroughItsDialog()
    {
        start();
        view(R.id.search_button).performClick();
        ((EditText) view(R.id.search_keywords)).setText("lake");
        // Row 1 of the "lake" results is 27031, and its bookmark icon opens the bookmark dialog
        // for that stop.
        row(1).findViewById(R.id.bookmark).performClick();
        View bookmark = dialogView();
        // A stop that is not bookmarked yet gets no remove button.
        assertEquals(View.GONE, bookmark.findViewById(R.id.remove_button).getVisibility());
        ((EditText) bookmark.findViewById(R.id.title)).setText(" Home ");
        // The title is saved trimmed, which is why the bookmarks row later reads Home.
        bookmark.findViewById(R.id.update_button).performClick();
        TestHost.idle();

        // Leaving search and opening bookmarks lists only the saved stop, shown under its bookmark
        // title.
        view(R.id.exit_search_button).performClick();
        view(R.id.bookmarks_link).performClick();
        assertEquals(List.of("27031"), listedIds());
        assertEquals("Home", ((TextView) row(0).findViewById(R.id.bus_stop_title)).getText().toString());

        row(0).findViewById(R.id.bookmark).performClick();
        bookmark = dialogView();
        // Reopened with the saved title, update starts disabled, and editing the title is what
        // allows it.
        assertFalse(bookmark.findViewById(R.id.update_button).isEnabled());
        ((EditText) bookmark.findViewById(R.id.title)).setText("Lake home");
        bookmark.findViewById(R.id.update_button).performClick();
        TestHost.idle();
        assertEquals("Lake home", ((TextView) row(0).findViewById(R.id.bus_stop_title)).getText().toString());

        row(0).findViewById(R.id.bookmark).performClick();
        // Removing the only bookmark leaves the list empty and shows the no-bookmark message.
        dialogView().findViewById(R.id.remove_button).performClick();
        TestHost.idle();
        assertTrue(listedIds().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.no_bookmark).getVisibility());
    }

    @Test
    public void recentListsVisitedStopsNewestFirst()
    {
        start();
        // An older visit is recorded directly with timestamp 1000, so a visit made now sorts ahead
        // of it.
        RecentBusStop.setLastVisitedBusStop(activity, "04009", 1000L);
        view(R.id.search_button).performClick();
        ((EditText) view(R.id.search_keywords)).setText("lake");
        // a tap opens the stop's timings in the list, which counts as a visit
        row(1).performClick();
        view(R.id.exit_search_button).performClick();
        // Following terminals_link shows the visited stops here: 27031, tapped just now, comes
        // before 04009 recorded at 1000.
        view(R.id.terminals_link).performClick();
        assertEquals(List.of("27031", "04009"), listedIds().subList(0, 2));
    }

    @Test
    public void scanHidesWithoutTheScannerAndSaysWhyAsStartupScreen()
    {
        start();
        // With no scanner available, the scan button is hidden on the normal list.
        assertEquals(View.GONE, view(R.id.scan_button).getVisibility());

        // With scan as the startup screen, a new launch opens the scan panel with the unavailable
        // message and hides settings_link.
        Preferences.setHomeScreen(activity, "scan");
        start();
        assertEquals(View.VISIBLE, view(R.id.scan_container).getVisibility());
        assertEquals(activity.getString(R.string.msg_ocr_services_unavailable), text(R.id.preview_unavailable_message));
        assertEquals(View.GONE, view(R.id.settings_link).getVisibility());
    }

    @Test
    public void startupScreenSetterStoresTheScreenTheNextStartOpens()
    {
        start();
        // nearby is the startup screen already
        assertEquals(View.GONE, view(R.id.home_screen).getVisibility());
        // Any list other than the current startup screen shows home_screen, which offers to make
        // it the startup screen.
        view(R.id.bookmarks_link).performClick();
        assertEquals(View.VISIBLE, view(R.id.home_screen).getVisibility());
        view(R.id.make_home_screen).performClick();
        assertEquals("bookmarks", Preferences.getHomeScreen(activity));

        // The next launch opens bookmarks, marked by a bold link, and hides the offer again
        // because it is now the startup screen.
        start();
        assertEquals(Typeface.BOLD, ((TextView) view(R.id.bookmarks_link)).getTypeface().getStyle());
        assertEquals(View.GONE, view(R.id.home_screen).getVisibility());
    }

    /**
     * Every view helper depends on the page stored here, and the assertion fails the test at once
     * when no list fragment is found.
     */
    private void start()
    {
        activity = TestHost.startMainActivity().get();
        page = find(activity.getSupportFragmentManager());
        assertNotNull(page);
    }

    /**
     * Searches depth-first through each fragment and its child manager, returning the first
     * BusStopListFragment met, or null when the tree has none.
     */
    private static BusStopListFragment find(FragmentManager manager)
    {
        for (Fragment fragment : manager.getFragments())
        {
            if (fragment instanceof BusStopListFragment) { return (BusStopListFragment) fragment; }
            BusStopListFragment child = find(fragment.getChildFragmentManager());
            if (child != null) { return child; }
        }
        return null;
    }

    /**
     * Reads from the page's view, so it throws if the fragment has no view yet; the generic return
     * lets callers assign without a cast.
     */
    private <T extends View> T view(int id)
    {
        return page.requireView().findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Looks only in the activity's own manager, so null means no fragment with that tag is
     * attached there.
     */
    private Fragment dialog(String tag)
    {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View dialogView()
    {
        // Idles first so the dialog shown by the preceding click is attached, then finds it by tag
        // in the page's child manager.
        TestHost.idle();
        return ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("bookmarkDialog")).requireView();
    }

    /** The stop ids of the list's stop rows, in order. */
    private List<String> listedIds()
    {
        // Reads the adapter's items directly, so rows need not be laid out; item view type 0 marks
        // a stop row.
        ListAdapter adapter = ((ListView) view(R.id.bus_stop_list)).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            BusStopDisplayInfo info = (BusStopDisplayInfo) adapter.getItem(i);
            if (info.getItemViewType() == 0) { ids.add(info.getBusStop().getBusStopId()); }
        }
        return ids;
    }

    /** The row the list shows at the position, bound as the list binds it. */
    private View row(int position)
    {
        ListView list = view(R.id.bus_stop_list);
        // Passing no view to reuse means every call binds a new row, and clicks act on that row's
        // listeners rather than on one drawn on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static LocationManager locationManager()
    {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void allowLocation()
    {
        // Both location permissions are granted and GPS enabled; tests that need providers off
        // switch them after this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(double latitude, double longitude)
    {
        // Each reading is a GPS fix with 10 m accuracy, stamped with the current clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
