/*
 * Exercises the guide tab of MainActivity under Robolectric: the service list with its region,
 * road, terminal and search modes, and a service's guide with its direction pages. Each test
 * launches the activity, switches to the guide tab with guideTab(), then finds fragments by type
 * through a depth-first walk of every fragment manager. Rows are read by asking a list's adapter
 * to bind a fresh view at each position, so the helpers work whether or not the list is laid out.
 * pageFragment() narrows the walk to the direction page whose "direction" argument matches, which
 * is how pages of the first and second direction are told apart.
 */
package com.lorvavex.mybuskaki.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.StandInMap;
import com.google.android.material.tabs.TabLayout;
import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.ui.arrival.busstoplist.BusStopListFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceDirectionFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceMapFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceOverviewFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceRouteFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceScheduleFragment;
import com.lorvavex.mybuskaki.ui.guide.busservicelist.BusServiceListFragment;
import com.lorvavex.mybuskaki.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The guide tab on the small bus data: browsing and searching services, and a service's guide
 * with its overview, schedule, route and map pages for each direction.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest
{
    /**
     * The application context is shared by the whole class and used for strings, intents and time
     * calibration.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void allServicesListOpensTheTappedServicesGuide()
    {
        // guideTab selects the guide tab and idles, so the service list fragment has its view
        // before it is looked up.
        MainActivity activity = guideTab(TestHost.startMainActivity().get());
        View list = fragment(activity, BusServiceListFragment.class).requireView();
        ListView services = list.findViewById(R.id.bus_service_list);
        // Each route is read as "source > destination" from the service rows, in the list's own
        // order.
        assertEquals(List.of("Cempaka Int > Seroja Lake", "Cempaka Int > Kenanga Gdns", "Permai Mkt > Seroja Lake",
                "Cempaka Int > Permai Mkt"), routes(services));

        // Row 2 is the Permai Mkt > Seroja Lake service; clicking it moves the guide pager to page
        // 1 and shows that service's guide.
        TestHost.click(row(services, 2).findViewById(R.id.row));
        ViewPager2 pager = fragment(activity, GuideFragment.class).requireView().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View guide = fragment(activity, BusServiceFragment.class).requireView();
        assertEquals("Permai Mkt", TestHost.text(guide, R.id.source));
        assertEquals("Seroja Lake", TestHost.text(guide, R.id.destination));
        // The list's right_action now points back to the service just opened.
        assertEquals("Bus service 88 >", TestHost.text(list, R.id.right_action));
    }

    @Test
    public void browseByRegionAndRoadAndByTerminal()
    {
        MainActivity activity = guideTab(TestHost.startMainActivity().get());
        View list = fragment(activity, BusServiceListFragment.class).requireView();
        ListView rows = list.findViewById(R.id.bus_service_list);
        // The regions mode lists only region titles until one is opened.
        TestHost.click(list.findViewById(R.id.regions_link));
        assertEquals(List.of("Bandar Cempaka", "Lembah Permai", "Taman Seroja"), titles(rows));

        // Opening the region at position 1 inserts its roads right under it.
        TestHost.click(row(rows, 1).findViewById(R.id.row));
        assertEquals(List.of("Bandar Cempaka", "Lembah Permai", "Jln Kenanga", "Permai Rd", "Taman Seroja"), titles(rows));
        // The road at position 2, Jln Kenanga, opens to its one service, which routes() reads
        // while titles() skips.
        TestHost.click(row(rows, 2).findViewById(R.id.row));
        assertEquals(List.of("Cempaka Int > Kenanga Gdns"), routes(rows));
        // collapsing the region also removes the services of its open road
        TestHost.click(row(rows, 1).findViewById(R.id.row));
        assertEquals(List.of("Bandar Cempaka", "Lembah Permai", "Taman Seroja"), titles(rows));

        // The terminals mode lists terminals, and opening one lists the services that start there.
        TestHost.click(list.findViewById(R.id.terminals_link));
        assertEquals(List.of("Cempaka Int"), titles(rows));
        TestHost.click(row(rows, 0).findViewById(R.id.row));
        assertEquals(List.of("Cempaka Int > Seroja Lake", "Cempaka Int > Kenanga Gdns", "Cempaka Int > Permai Mkt"),
                routes(rows));
        // Position 3 is the third service under the terminal row at position 0, and its guide ends
        // at Permai Mkt.
        TestHost.click(row(rows, 3).findViewById(R.id.row));
        assertEquals("Permai Mkt", TestHost.text(fragment(activity, BusServiceFragment.class).requireView(), R.id.destination));
    }

    @Test
    public void searchByNumberAndNoMatch()
    {
        MainActivity activity = guideTab(TestHost.startMainActivity().get());
        View list = fragment(activity, BusServiceListFragment.class).requireView();
        ListView rows = list.findViewById(R.id.bus_service_list);
        // The search starts with an empty list rather than every service.
        TestHost.click(list.findViewById(R.id.search_button));
        assertEquals(0, rows.getAdapter().getCount());
        EditText keywords = list.findViewById(R.id.search_keywords);
        // The keywords 22 match one service number, so one route is listed and the no-result view
        // stays hidden.
        keywords.setText("22");
        assertEquals(List.of("Cempaka Int > Permai Mkt"), routes(rows));
        assertEquals(View.GONE, list.findViewById(R.id.no_result).getVisibility());
        keywords.setText("99");
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void serviceGuideShowsOverviewScheduleRouteAndMapForEachDirection()
    {
        MainActivity activity = guideTab(TestHost.startMainActivity().get());
        View list = fragment(activity, BusServiceListFragment.class).requireView();
        // Calibration is turned off and the reference time fixed on a Sunday morning, so the
        // schedule marks the Sunday line; calibration comes back on once the schedule checks end.
        TimeHelper.calibrateTime(app, false);
        TimeHelper.setReferenceTime(new GregorianCalendar(2026, Calendar.MAY, 3, 10, 0).getTime()); // a Sunday
        TestHost.click(row(list.findViewById(R.id.bus_service_list), 0).findViewById(R.id.row));
        View guide = fragment(activity, BusServiceFragment.class).requireView();
        // A service with two directions shows direction tabs, each titled with that direction's
        // end terminal.
        TabLayout directions = guide.findViewById(R.id.direction_tabs);
        assertEquals(View.VISIBLE, directions.getVisibility());
        assertEquals("To Seroja Lake", String.valueOf(directions.getTabAt(0).getText()));
        assertEquals("To Cempaka Int", String.valueOf(directions.getTabAt(1).getText()));

        // overview: terminals around the route summary, then the operator and its web page
        ListView overview = page(activity, BusServiceOverviewFragment.class, "1").findViewById(R.id.overview);
        // The last row is the operator and the one before it the end terminal, so those positions
        // are counted back from the count.
        int count = overview.getAdapter().getCount();
        assertEquals("Cempaka Interchange", TestHost.text(row(overview, 0), R.id.terminal));
        assertEquals("Mon to Sat: first bus 5:30am, last bus 11:30pm\nSunday and PH: first bus 6am, last bus 11:30pm",
                TestHost.text(row(overview, 0), R.id.schedule));
        // The start terminal row carries the timetable text and the route distance.
        assertEquals("6.3 km", TestHost.text(row(overview, 0), R.id.distance));
        assertEquals("Seroja Lake", TestHost.text(row(overview, count - 2), R.id.terminal));
        // scrolled, the end terminal takes the start terminal's view: without its timetable and distance
        View end = overview.getAdapter().getView(count - 2, row(overview, 0), overview);
        // Binding the end terminal into the start row's view shows the adapter clears the schedule
        // and distance it would otherwise keep.
        assertEquals("", TestHost.text(end, R.id.schedule) + TestHost.text(end, R.id.distance));
        // The operator row's name is a link: a click starts an ACTION_VIEW intent whose data is
        // the link_sbs_transit string.
        View operator = row(overview, count - 1).findViewById(R.id.bus_operator);
        assertEquals("SBS Transit", ((TextView) operator).getText().toString());
        TestHost.click(operator);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(app.getString(R.string.link_sbs_transit), browse.getDataString());
        // The overview of direction 2 starts at the opposite terminal stop.
        assertEquals("Opp Seroja Lake", TestHost.text(row(page(activity, BusServiceOverviewFragment.class, "2")
                .findViewById(R.id.overview), 0), R.id.terminal));

        // schedule: weekdays and Saturday share first and last buses, Sunday and holidays differ
        View schedule = page(activity, BusServiceScheduleFragment.class, "1");
        // Label and value are joined with a space so that each line is compared as one string.
        assertEquals("Mon to Sat: 5:30am - 11:30pm", TestHost.text(schedule, R.id.operating_hours_label1) + " "
                + TestHost.text(schedule, R.id.operating_hours_value1));
        assertEquals("Sunday & PH: 6am - 11:30pm", TestHost.text(schedule, R.id.operating_hours_label2) + " "
                + TestHost.text(schedule, R.id.operating_hours_value2));
        // Two lines cover all days, so row 3 is hidden; label2 is bold because the fixed time
        // falls on a Sunday.
        assertEquals(View.GONE, schedule.findViewById(R.id.operating_hours_row3).getVisibility());
        assertEquals(Typeface.BOLD, ((TextView) schedule.findViewById(R.id.operating_hours_label2)).getTypeface().getStyle());
        TimeHelper.calibrateTime(app, true);

        // route: stops in order; a stop opens to its schedule and its arrival board
        Fragment routeFragment = pageFragment(activity, BusServiceRouteFragment.class, "1");
        ListView route = routeFragment.requireView().findViewById(R.id.route);
        assertEquals(List.of("04009", "04111", "04121", "12011", "12021", "12031", "12041", "27011", "27021", "27031"),
                stops(route));
        // Clicking the stop at row 1 expands it, inserting an info row at position 2 with the
        // schedule and arrival links.
        TestHost.click(row(route, 1).findViewById(R.id.row));
        View info = row(route, 2);
        TestHost.click(info.findViewById(R.id.view_schedule_link));
        assertNotNull(routeFragment.getChildFragmentManager().findFragmentByTag("busArrivalDialog"));
        TestHost.click(info.findViewById(R.id.view_arrival_link));
        // The arrival link switches the activity to its first tab.
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());

        // the map page: a marker for each stop of the direction; a tap on a stop's info window opens its board
        guideTab(activity);
        // Back on the guide tab, the direction page's own tab 3 is the map page.
        View direction = pageFragment(activity, BusServiceDirectionFragment.class, null).requireView();
        ((TabLayout) direction.findViewById(R.id.tabs)).getTabAt(3).select();
        TestHost.idle();
        Fragment map = pageFragment(activity, BusServiceMapFragment.class, "1");
        // Marker stop ids are compared with the route's stop ids in marker order, and waitFor
        // gives the map time to add them all.
        assertTrue(TestHost.waitFor(() -> stops(route).equals(StandInMap.markers(map).keySet().stream()
                .map(marker -> ((BusStop) marker.getTag()).getBusStopId()).collect(Collectors.toList()))));
        // Marker 3 is stop 12011; a tap on its info window switches to the arrival list with that
        // stop id in the search keywords.
        StandInMap.tapInfoWindow(map, new ArrayList<>(StandInMap.markers(map).keySet()).get(3));
        TestHost.idle();
        assertEquals("12011", TestHost.text(fragment(activity, BusStopListFragment.class).requireView(), R.id.search_keywords));
    }

    @Test
    public void serviceNumberExtraOpensALoopServiceWithOneDirection()
    {
        // The serviceNumber extra is passed through newIntent to the activity that is already
        // running, which then opens that service's guide.
        ActivityController<MainActivity> controller = TestHost.startMainActivity();
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("serviceNumber", "225"));
        TestHost.idle();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.title_guide), String.valueOf(((TabLayout) activity.findViewById(R.id.tabs))
                .getTabAt(((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition()).getText()));
        View guide = fragment(activity, BusServiceFragment.class).requireView();
        assertEquals("Cempaka Int", TestHost.text(guide, R.id.source));
        assertEquals("Permai Mkt", TestHost.text(guide, R.id.destination));
        // A loop service with one direction hides the direction tabs and stays on the first
        // direction page.
        assertEquals(View.GONE, guide.findViewById(R.id.direction_tabs).getVisibility());
        assertEquals(0, ((ViewPager) guide.findViewById(R.id.direction_view_pager)).getCurrentItem());
        // The route starts and ends at the same stop, 04009, which appears twice.
        assertEquals(List.of("04009", "04111", "04121", "12011", "12019", "04129", "04119", "04009"),
                stops(page(activity, BusServiceRouteFragment.class, "1").findViewById(R.id.route)));
    }

    // ---- helpers

    private static MainActivity guideTab(MainActivity activity)
    {
        // Selects the tab whose text equals the guide title; if none matches, the activity stays
        // on its current tab and is still returned.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            if (activity.getString(R.string.title_guide).equals(String.valueOf(tabs.getTabAt(i).getText())))
            {
                tabs.getTabAt(i).select();
            }
        }
        TestHost.idle();
        return activity;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type)
    {
        // Collects every fragment of the type that has a view across the whole tree; the assertion
        // names the type when none is found, otherwise the first in depth-first order wins.
        List<T> found = fragments(activity.getSupportFragmentManager().getFragments(), type, new ArrayList<>());
        assertEquals(type.getSimpleName(), false, found.isEmpty());
        return found.get(0);
    }

    /** The page fragment of the type under the direction page of the given direction (null: any). */
    private static <T extends Fragment> T pageFragment(FragmentActivity activity, Class<T> type, String direction)
    {
        // Direction pages are found anywhere in the tree, then filtered by their "direction"
        // argument, with null taking the first page found.
        for (BusServiceDirectionFragment page : fragments(activity.getSupportFragmentManager().getFragments(),
                BusServiceDirectionFragment.class, new ArrayList<>()))
        {
            if (direction == null || direction.equals(page.requireArguments().getString("direction")))
            {
                // The direction page may itself be the type asked for, so it is checked before its
                // child fragments.
                if (type.isInstance(page)) { return type.cast(page); }
                List<T> found = fragments(page.getChildFragmentManager().getFragments(), type, new ArrayList<>());
                if (!found.isEmpty()) { return found.get(0); }
            }
        }
        // Running out of pages fails the test with the type and direction in the message.
        throw new AssertionError("no " + type.getSimpleName() + " for direction " + direction);
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type, String direction)
    {
        return pageFragment(activity, type, direction).requireView();
    }

    private static <T extends Fragment> List<T> fragments(List<Fragment> fragments, Class<T> type, List<T> found)
    {
        for (Fragment fragment : fragments)
        {
            // Fragments whose view is not created are skipped, but the walk still descends into
            // every child manager.
            if (type.isInstance(fragment) && fragment.getView() != null) { found.add(type.cast(fragment)); }
            fragments(fragment.getChildFragmentManager().getFragments(), type, found);
        }
        return found;
    }

    private static View row(ListView list, int position)
    {
        // No view to reuse is passed, so each call binds a new row and clicks go to that row's
        // listeners.
        return list.getAdapter().getView(position, null, list);
    }

    /** "source > destination" of each service row. */
    private static List<String> routes(ListView list)
    {
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = row(list, i);
            // Only service rows have a source field; region, road and terminal rows are left to
            // titles().
            if (row.findViewById(R.id.source) != null)
            {
                routes.add(TestHost.text(row, R.id.source) + " > " + TestHost.text(row, R.id.destination));
            }
        }
        return routes;
    }

    /** The titles of region, road and bus stop rows. */
    private static List<String> titles(ListView list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = row(list, i);
            // The negation of the routes() test keeps the two helpers disjoint: a row is a title
            // or a route, never both.
            if (row.findViewById(R.id.source) == null) { titles.add(TestHost.text(row, R.id.title)); }
        }
        return titles;
    }

    /** The bus stop ids of the route rows. */
    private static List<String> stops(ListView route)
    {
        List<String> stops = new ArrayList<>();
        for (int i = 0; i < route.getAdapter().getCount(); i++)
        {
            // Rows without a bus_stop_id view, such as the info row of an expanded stop, are
            // skipped.
            View id = row(route, i).findViewById(R.id.bus_stop_id);
            if (id != null) { stops.add(((TextView) id).getText().toString()); }
        }
        return stops;
    }
}
