/*
 * Robolectric tests that drive the journey tab of MainActivity by clicking views and reading
 * adapters, then check both the screen and the Journey store. Before each test every stored
 * journey is deleted and the two fixed-id journeys are recreated. After each test the preferences
 * and clock the tests change are put back. The helpers find fragments depth first through child
 * fragment managers and look up dialogs by tag after letting the looper run. They also tap popup
 * menu items by their label and build list rows through the adapter's getView instead of reading
 * laid-out children. Stop names, service lists and arrival results come from the data and server
 * that TestHost provides.
 */
package com.lorvavex.mybuskaki.ui.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.JourneySummary;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalBaseAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalListDisplayInfo;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalMenuAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalTimingsFragment;
import com.lorvavex.mybuskaki.ui.journey.journeydetails.JourneyDetailsFragment;
import com.lorvavex.mybuskaki.ui.journey.journeylist.JourneyListFragment;
import com.lorvavex.mybuskaki.util.TimeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The journey tab: the journey list, creating a journey, adding a stop from the arrival board,
 * a journey's arrival board with its per-stop tools, managing a journey and the relevant journey at start.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest
{
    /**
     * Fixed ids let tests fetch these journeys with Journey.getJourney; recreateJourney gives them
     * exactly these ids, unlike createJourney, which assigns its own.
     */
    private static final String HOME = "00000000-0000-0000-0000-000000000001";
    private static final String WORK = "00000000-0000-0000-0000-000000000002";

    /**
     * The one application context used for every store and preference call, so the tests see the
     * same data the activities read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The preference database outlives each test's application: every test starts from the two first-run journeys. */
    @Before
    public void firstRunJourneys()
    {
        // Deletes every journey, including extra ones an earlier test created such as Gym, so the
        // count assertions of 1, 2 or 3 journeys hold regardless of test order.
        for (JourneySummary journey : Journey.getJourneys(app))
        {
            Journey.deleteJourney(app, journey.getId());
        }
        // The tests expect Going Home as row 0 and Going to Work as row 1 of the journey list.
        Journey.recreateJourney(app, HOME, "Going Home");
        Journey.recreateJourney(app, WORK, "Going to Work");
    }

    /**
     * Preferences persist across tests, so the home screen and separate arrival view that some
     * tests set are reset here to the values the other tests assume.
     */
    @After
    public void defaultPreferences()
    {
        Preferences.setHomeScreen(app, "nearby_stops");
        Preferences.setShowArrivalInSeparateView(app, false);
        TimeHelper.calibrateTime(app, true);  // back to the time server's time after a set reference time
    }

    @Test
    public void listShowsJourneysWithSchedulesAndOpensOne()
    {
        // Monday to Friday is expected to be shown as "Weekdays", and "07:00AM" is shown
        // lower-cased as "07:00am".
        Journey.getJourney(app, WORK).setSchedule(app,
                "{\"days\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\"],\"startTime\":\"07:00AM\",\"endTime\":\"09:00AM\"}");
        // tab() picks the tab by its title text, so this does not depend on the tab's position.
        MainActivity activity = tab(TestHost.startMainActivity().get(), R.string.title_journey);
        ListView journeys = fragment(activity, JourneyListFragment.class).requireView().findViewById(R.id.journeys);
        assertEquals(2, journeys.getAdapter().getCount());
        // Each row is built anew from the adapter with no convertView, so it reflects the
        // adapter's current data even when nothing has been laid out.
        View home = row(journeys, 0);
        View work = row(journeys, 1);
        assertEquals("Going Home", TestHost.text(home, R.id.title));
        // A journey with no schedule hides its schedule line instead of showing it empty.
        assertEquals(View.GONE, home.findViewById(R.id.schedule).getVisibility());
        assertEquals("Weekdays, 07:00am-09:00am", TestHost.text(work, R.id.schedule));

        // Opening a journey switches the journey tab's pager from the list (page 0) to the details
        // (page 1).
        TestHost.click(work.findViewById(R.id.row));
        View details = fragment(activity, JourneyDetailsFragment.class).requireView();
        assertEquals(1, page(activity));
        assertEquals("Going to Work", TestHost.text(details, R.id.title));
        assertEquals("Weekdays, 07:00am-09:00am", TestHost.text(details, R.id.schedule));
        // With no stops yet, the details page shows the prompt to select a bus stop.
        assertEquals(View.VISIBLE, details.findViewById(R.id.select_bus_stop_message).getVisibility());
        // After a journey is opened, the list page's right action carries that journey's title
        // followed by " >".
        assertEquals("Going to Work >",
                TestHost.text(fragment(activity, JourneyListFragment.class).requireView(), R.id.right_action));
    }

    @Test
    public void createJourneyFromEmptyListNeedsANameAndOpensIt()
    {
        // Both first-run journeys are removed so the list starts in its empty state.
        Journey.deleteJourney(app, HOME);
        Journey.deleteJourney(app, WORK);
        MainActivity activity = tab(TestHost.startMainActivity().get(), R.string.title_journey);
        JourneyListFragment list = fragment(activity, JourneyListFragment.class);
        View view = list.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.no_journey).getVisibility());
        // The add-journey link is hidden while the list is empty; the no_journey view itself opens
        // the create dialog.
        assertEquals(View.GONE, view.findViewById(R.id.add_journey_link).getVisibility());

        TestHost.click(view.findViewById(R.id.no_journey));
        View dialog = dialog(list, "createJourneyDialog");
        View create = dialog.findViewById(R.id.create_button);
        // The create button starts disabled because the title is empty.
        assertFalse(create.isEnabled());
        ((EditText) dialog.findViewById(R.id.title)).setText("   ");
        // A title of only spaces still counts as empty and keeps the button disabled.
        assertFalse(create.isEnabled());
        ((EditText) dialog.findViewById(R.id.title)).setText(" Gym ");
        TestHost.click(create);

        List<JourneySummary> journeys = Journey.getJourneys(app);
        assertEquals(1, journeys.size());
        // Leading and trailing spaces are trimmed from the saved name, so " Gym " is stored as
        // "Gym".
        assertEquals("Gym", journeys.get(0).getName());
        assertEquals("Gym", TestHost.text(fragment(activity, JourneyDetailsFragment.class).requireView(), R.id.title));
        // view was captured while the list was empty; the same fragment view now shows the list
        // and hides the empty-state view.
        assertEquals(View.VISIBLE, view.findViewById(R.id.journeys).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.no_journey).getVisibility());
    }

    @Test
    public void addStopFromArrivalBoardToEachJourneyThenToANewOne()
    {
        // With arrivals in a separate view, the busStopId deep link opens an arrival board for
        // that stop.
        Preferences.setShowArrivalInSeparateView(app, true);
        ActivityController<MainActivity> controller = TestHost.startMainActivity();
        // newIntent delivers the extra to the running activity, as a second launch would; idle
        // lets the board be created.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("busStopId", "04111"));
        TestHost.idle();
        MainActivity activity = controller.get();
        BusArrivalTimingsFragment board = null;
        // Several arrival boards may have views, so every one is checked and the one showing stop
        // 04111 is kept; the loop leaves the last match.
        for (BusArrivalTimingsFragment timings : fragments(activity.getSupportFragmentManager().getFragments(),
                BusArrivalTimingsFragment.class, new ArrayList<>()))
        {
            if ("04111".equals(TestHost.text(timings.requireView(), R.id.bus_stop_id))) { board = timings; }
        }
        assertNotNull(board);

        TestHost.click(board.requireView().findViewById(R.id.more_button));
        menu(R.string.action_add_to_journey);
        ListView choices = dialog(board, "selectJourneyDialog").findViewById(R.id.journey_list);
        // Neither journey holds the stop yet, so both are offered.
        assertEquals(2, choices.getAdapter().getCount());
        // Choosing row 0 adds the stop to Going Home, switches to the journey tab at position 1
        // and opens that journey with the stop listed by its name.
        TestHost.click(row(choices, 0).findViewById(R.id.row));
        assertTrue(Journey.getJourney(app, HOME).containsBusStop("04111"));
        assertEquals(1, selectedTab(activity));
        View details = fragment(activity, JourneyDetailsFragment.class).requireView();
        assertEquals("Going Home", TestHost.text(details, R.id.title));
        assertEquals("Cempaka Stn", TestHost.text(row(details.findViewById(R.id.bus_stops), 0), R.id.bus_stop_title));

        // a journey that holds the stop is not offered again; with none left a new journey is made
        tab(activity, R.string.title_arrival);
        TestHost.click(board.requireView().findViewById(R.id.more_button));
        menu(R.string.action_add_to_journey);
        choices = dialog(board, "selectJourneyDialog").findViewById(R.id.journey_list);
        // Going Home already holds 04111, so only Going to Work is offered.
        assertEquals(1, choices.getAdapter().getCount());
        assertEquals("Going to Work", TestHost.text(row(choices, 0), R.id.title));
        TestHost.click(row(choices, 0).findViewById(R.id.row));
        tab(activity, R.string.title_arrival);
        TestHost.click(board.requireView().findViewById(R.id.more_button));
        menu(R.string.action_add_to_journey);
        // With every journey holding the stop, the same menu item opens the create dialog on the
        // board's child manager instead of the selection list.
        View create = dialog(board, "createJourneyDialog");
        ((EditText) create.findViewById(R.id.title)).setText("Gym");
        TestHost.click(create.findViewById(R.id.create_button));
        assertEquals("Gym", TestHost.text(fragment(activity, JourneyDetailsFragment.class).requireView(), R.id.title));
        assertEquals(3, Journey.getJourneys(app).size());
        // The list fragment's adapter has picked up the new journey without the tab being
        // reopened.
        assertEquals(3, ((ListView) fragment(activity, JourneyListFragment.class).requireView().findViewById(R.id.journeys)).getAdapter().getCount());
        // All three journeys now hold 04111, so the stop can be added to none.
        assertFalse(Journey.canAddBusStopToJourney(app, "04111"));
    }

    @Test
    public void journeyBoardShowsArrivalsRefreshesFiltersAndRemovesStops()
    {
        Journey home = Journey.getJourney(app, HOME);
        home.addBusStop(app, "12119");
        home.addBusStop(app, "04111");
        MainActivity activity = tab(TestHost.startMainActivity().get(), R.string.title_journey);
        // Set before the journey opens so the first arrival requests fail; it is set to 0 before
        // the refresh so that one succeeds.
        TestHost.server().failArrivalRequests(100);
        TestHost.click(row(fragment(activity, JourneyListFragment.class).requireView().findViewById(R.id.journeys), 0)
                .findViewById(R.id.row));
        JourneyDetailsFragment detailsFragment = fragment(activity, JourneyDetailsFragment.class);
        View details = detailsFragment.requireView();
        ListView stops = details.findViewById(R.id.bus_stops);
        // Both added stops are listed; Opp Kenanga Gdns appears at row 1 and Cempaka Stn at row 0.
        assertEquals(2, stops.getAdapter().getCount());

        // Opp Kenanga Gdns has one service: its timings show at once, a failed request as an error
        View kenanga = row(stops, 1);
        assertEquals("Opp Kenanga Gdns", TestHost.text(kenanga, R.id.bus_stop_title));
        // The stop row holds its own inner list whose adapter carries the timings; waitFor polls
        // it until the asynchronous request has finished.
        BusArrivalBaseAdapter timings = timings(kenanga);
        assertTrue(TestHost.waitFor(timings::hasTimings));
        assertTrue(timings.hasError());
        TestHost.server().failArrivalRequests(0);
        TestHost.click(details.findViewById(R.id.refresh_button));
        // The adapter is taken from a newly built row instead of reusing the earlier one, to read
        // the timings the refresh produced.
        BusArrivalBaseAdapter refreshed = timings(row(stops, 1));
        assertTrue(TestHost.waitFor(() -> refreshed.hasTimings() && !refreshed.hasError()));
        // After the refresh, only service 21 has an arrival time at this stop.
        assertEquals(List.of("21"), servicesWithArrivals(refreshed));

        // Cempaka Stn has two services: it asks which to show before showing timings
        View cempaka = row(stops, 0);
        assertEquals(View.VISIBLE, cempaka.findViewById(R.id.select_bus_services).getVisibility());
        TestHost.click(cempaka.findViewById(R.id.select_bus_services));
        View select = dialog(detailsFragment, "selectBusServicesDialog");
        ListAdapter services = ((GridView) select.findViewById(R.id.bus_service_selection)).getAdapter();
        // Taps the first service cell of the grid, selecting one of the stop's two services.
        TestHost.click(services.getView(0, null, null).findViewById(R.id.service_number));
        TestHost.click(select.findViewById(R.id.apply_button));
        // Applying saves a filter of one service for 04111 in the journey.
        assertEquals(1, Journey.getJourney(app, HOME).getFilter("04111").size());
        BusArrivalBaseAdapter filtered = timings(row(stops, 0));
        assertTrue(TestHost.waitFor(() -> filtered.hasTimings() && !filtered.hasError()));
        // With the filter in place, only service 10 is listed with an arrival time.
        assertEquals(List.of("10"), servicesWithArrivals(filtered));

        TestHost.click(row(stops, 0).findViewById(R.id.more_button));
        menu(R.string.menu_remove_bus_stop);
        // Removal goes through a confirmation dialog; the stop is only removed when confirm is
        // tapped.
        TestHost.click(dialog(detailsFragment, "confirmationDialog").findViewById(R.id.confirm_button));
        // Only 12119 is left in the store, and the already-built list adapter shrinks to match.
        assertEquals(List.of("12119"), Journey.getJourney(app, HOME).getBusStops(app));
        assertEquals(1, stops.getAdapter().getCount());
    }

    @Test
    public void manageJourneyRenameScheduleAddStopSortAndDelete()
    {
        // Location permission, an enabled GPS provider and a stored last known location give the
        // distance sort a reference point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location lake = new Location(LocationManager.GPS_PROVIDER);
        lake.setLatitude(1.3230);
        lake.setLongitude(103.8630);
        Preferences.setLastKnownLocation(app, lake);
        // The journey starts with one stop, so the stop added later can be compared with it in
        // both sort orders.
        Journey.getJourney(app, HOME).addBusStop(app, "04111");
        MainActivity activity = tab(TestHost.startMainActivity().get(), R.string.title_journey);
        JourneyListFragment list = fragment(activity, JourneyListFragment.class);
        TestHost.click(row(list.requireView().findViewById(R.id.journeys), 0).findViewById(R.id.row));
        JourneyDetailsFragment detailsFragment = fragment(activity, JourneyDetailsFragment.class);
        View details = detailsFragment.requireView();

        TestHost.click(details.findViewById(R.id.more_button));
        menu(R.string.menu_rename_journey);
        // Renaming reuses the create dialog's tag but is confirmed with its rename button; the new
        // name is trimmed as on creation.
        View rename = dialog(detailsFragment, "createJourneyDialog");
        ((EditText) rename.findViewById(R.id.title)).setText(" Going Out ");
        TestHost.click(rename.findViewById(R.id.rename_button));
        assertEquals("Going Out", TestHost.text(details, R.id.title));
        // The list page shows the new name too, without being reopened.
        assertEquals("Going Out", TestHost.text(row(list.requireView().findViewById(R.id.journeys), 0), R.id.title));

        // a day switch with no day, and an end time not after the start time, are refused
        TestHost.click(details.findViewById(R.id.more_button));
        menu(R.string.menu_define_schedule);
        // The schedule dialog is held as a DialogFragment so isAdded() tells whether the update
        // button accepted the schedule and closed it.
        DialogFragment scheduleDialog = (DialogFragment) detailsFragment.getChildFragmentManager()
                .findFragmentByTag("journeyScheduleDialog");
        View schedule = scheduleDialog.requireView();
        TestHost.click(schedule.findViewById(R.id.day_switch));
        // The day switch is on but no day is chosen, so the update is refused and the dialog
        // stays.
        TestHost.click(schedule.findViewById(R.id.update_button));
        assertTrue(scheduleDialog.isAdded());
        TestHost.click(schedule.findViewById(R.id.saturday));
        TestHost.click(schedule.findViewById(R.id.sunday));
        TestHost.click(schedule.findViewById(R.id.time_switch));
        TestHost.click(schedule.findViewById(R.id.start_time));
        // The start_time click shows a TimePickerDialog, and getLatestDialog returns it.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 59);
        TestHost.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // The end time was never set and is later shown as 11:59pm, so a start of 23:59 equals the
        // end and is not before it; the update is refused.
        TestHost.click(schedule.findViewById(R.id.update_button));
        assertTrue(scheduleDialog.isAdded());
        TestHost.click(schedule.findViewById(R.id.start_time));
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A start of 09:30 is before the 11:59pm end, so the next update is accepted and the
        // dialog is dismissed.
        picker.updateTime(9, 30);
        TestHost.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        TestHost.click(schedule.findViewById(R.id.update_button));
        assertFalse(scheduleDialog.isAdded());
        // Saturday together with Sunday is shown as "Weekends".
        assertEquals("Weekends, 09:30am-11:59pm", TestHost.text(details, R.id.schedule));
        assertEquals("Weekends, 09:30am-11:59pm", TestHost.text(row(list.requireView().findViewById(R.id.journeys), 0), R.id.schedule));

        // a stop found by search is added; stops sort by distance from the last location, or by name
        TestHost.click(details.findViewById(R.id.more_button));
        menu(R.string.menu_add_bus_stop);
        View select = dialog(detailsFragment, "selectBusStopDialog");
        // The search button switches the dialog to keyword search; typing the stop code lists that
        // stop.
        TestHost.click(select.findViewById(R.id.search_button));
        ((EditText) select.findViewById(R.id.search_keywords)).setText("27031");
        ListView found = select.findViewById(R.id.bus_stop_list);
        TestHost.click(row(found, 0).findViewById(R.id.row));
        ListView stops = details.findViewById(R.id.bus_stops);
        // The new stop 27031 is stored ahead of 04111.
        assertEquals(List.of("27031", "04111"), Journey.getJourney(app, HOME).getBusStops(app));
        // By distance from the stored location Seroja Lake comes first; sorting by name then puts
        // Cempaka Stn first.
        assertEquals("Seroja Lake", TestHost.text(row(stops, 0), R.id.bus_stop_title));
        TestHost.click(details.findViewById(R.id.more_button));
        menu(R.string.menu_sort_by_bus_stop_name);
        assertEquals("Cempaka Stn", TestHost.text(row(stops, 0), R.id.bus_stop_title));

        TestHost.click(details.findViewById(R.id.more_button));
        menu(R.string.menu_delete_journey);
        // Deleting also goes through the confirmation dialog.
        TestHost.click(dialog(detailsFragment, "confirmationDialog").findViewById(R.id.confirm_button));
        assertNull(Journey.getJourney(app, HOME));
        // After deletion the pager returns to the list page, where only Going to Work remains.
        assertEquals(0, page(activity));
        ListView journeys = list.requireView().findViewById(R.id.journeys);
        assertEquals(1, journeys.getAdapter().getCount());
        assertEquals("Going to Work", TestHost.text(row(journeys, 0), R.id.title));
    }

    @Test
    public void relevantJourneyAtStartFollowsSchedulesAndHolidays()
    {
        // Going Home is scheduled only for public holidays, Going to Work every day from 07:00 to
        // 09:00, and Gym has no schedule.
        Journey.getJourney(app, HOME).setSchedule(app, "{\"days\":[\"PH\"]}");
        Journey.getJourney(app, WORK).setSchedule(app, "{\"days\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\",\"Sun\"],"
                + "\"startTime\":\"07:00AM\",\"endTime\":\"09:00AM\"}");
        String gym = Journey.createJourney(app, "Gym").getId();
        // With this home screen the app opens on the journey tab showing the journey chosen as
        // relevant; the @After method resets it.
        Preferences.setHomeScreen(app, "relevant_journey");

        // Friday 1 May 2026, Labour Day: only the holiday journey matches
        TimeHelper.setReferenceTime(time(2026, Calendar.MAY, 1, 8, 0));
        MainActivity activity = TestHost.startMainActivity().get();
        assertEquals(1, selectedTab(activity));
        // 08:00 is also inside Going to Work's daily window, yet the journey scheduled for public
        // holidays is chosen on a holiday.
        assertEquals("Going Home", TestHost.text(fragment(activity, JourneyDetailsFragment.class).requireView(), R.id.title));

        // Monday 4 May at 08:00 the weekday window matches; at 10:00 it is over and the journey with no schedule wins
        TimeHelper.setReferenceTime(time(2026, Calendar.MAY, 4, 8, 0));
        // getRelevantJourney is called directly here, so no new activity is needed for the later
        // times.
        assertEquals(WORK, Journey.getRelevantJourney(app, Journey.getJourneys(app)).getId());
        TimeHelper.setReferenceTime(time(2026, Calendar.MAY, 4, 10, 0));
        // At 10:00 neither schedule matches: Going Home's holiday schedule does not apply and
        // Going to Work's window has ended, so the journey with no schedule is chosen.
        assertEquals(gym, Journey.getRelevantJourney(app, Journey.getJourneys(app)).getId());
    }

    // ---- helpers

    private static MainActivity tab(MainActivity activity, int title)
    {
        // Selects any tab whose text equals the title, so the position of the tab does not matter.
        // Idling afterwards lets the page switch and fragment views settle, and the activity is
        // returned for chaining.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            if (activity.getString(title).equals(String.valueOf(tabs.getTabAt(i).getText())))
            {
                tabs.getTabAt(i).select();
            }
        }
        TestHost.idle();
        return activity;
    }

    private static int selectedTab(MainActivity activity)
    {
        // Tab positions, as the tests read them: 1 is the journey tab.
        return ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition();
    }

    /** The page of the journey tab: 0 the list, 1 a journey. */
    private static int page(MainActivity activity)
    {
        // JourneyFragment hosts the pager that holds the list and the details pages.
        return ((ViewPager2) fragment(activity, JourneyFragment.class).requireView().findViewById(R.id.pager)).getCurrentItem();
    }

    private static java.util.Date time(int year, int month, int day, int hour, int minute)
    {
        // clear() zeroes the seconds and milliseconds so the time is exactly the given minute;
        // month is the zero-based Calendar constant, and the local time zone is used.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    /** The first fragment of the type in the activity, searched depth first through child managers. */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type)
    {
        // The failure message names the fragment class that was not found.
        List<T> found = fragments(activity.getSupportFragmentManager().getFragments(), type, new ArrayList<>());
        assertFalse(type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    private static <T extends Fragment> List<T> fragments(List<Fragment> fragments, Class<T> type, List<T> found)
    {
        for (Fragment fragment : fragments)
        {
            // Only fragments that have a view are collected, so ones without a view are skipped.
            // Child managers are searched for every fragment, whether it matched or not, and a
            // parent comes before its children.
            if (type.isInstance(fragment) && fragment.getView() != null) { found.add(type.cast(fragment)); }
            fragments(fragment.getChildFragmentManager().getFragments(), type, found);
        }
        return found;
    }

    private static View dialog(Fragment host, String tag)
    {
        // Idling first lets the transaction that shows the dialog commit before it is looked up by
        // tag in the host's child manager.
        TestHost.idle();
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.requireView();
    }

    /** Taps the labelled item of the last popup menu. */
    private static void menu(int label)
    {
        // Reads the popup Robolectric recorded last, so it must be called right after the tap that
        // opened the menu.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListView list = popup.getListView();
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // The popup's items are BusArrivalMenuAdapter.PopupMenuItem objects and are matched by
            // label, not by position.
            if (text.equals(((BusArrivalMenuAdapter.PopupMenuItem) list.getAdapter().getItem(i)).getLabel()))
            {
                // Clicks a newly built item view for that position and stops at the first matching
                // label.
                TestHost.click(list.getAdapter().getView(i, null, list));
                return;
            }
        }
        // Fails the test when no item has the label.
        throw new AssertionError("no menu item " + text);
    }

    private static View row(ListView list, int position)
    {
        // A null convertView makes the adapter build a new view, whose click listeners act on the
        // given position.
        return list.getAdapter().getView(position, null, list);
    }

    private static BusArrivalBaseAdapter timings(View row)
    {
        // Each stop row has an inner timings list; its adapter is the BusArrivalBaseAdapter the
        // tests poll.
        return (BusArrivalBaseAdapter) ((ListView) row.findViewById(R.id.bus_arrival_timings)).getAdapter();
    }

    private static List<String> servicesWithArrivals(BusArrivalBaseAdapter adapter)
    {
        List<String> services = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            BusArrivalListDisplayInfo info = (BusArrivalListDisplayInfo) adapter.getItem(i);
            // Items of any other display type, and arrivals without an arrival time, are left out,
            // so the result lists only services with a time.
            if (info.getType() == BusArrivalListDisplayInfo.BUS_ARRIVAL_INFO && info.getBusArrivalInfo().hasArrivalTime())
            {
                services.add(info.getBusArrivalInfo().getBusService().getServiceNumber());
            }
        }
        return services;
    }
}
