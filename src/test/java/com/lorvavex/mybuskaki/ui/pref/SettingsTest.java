/*
 * Robolectric tests on a very tall screen that cover settings, notices, the main menu and deep
 * links. They set remote config values on TestHost's server, then check preferences, started
 * intents, the simulated process kill and the bus database. The tear-down resets every remote
 * value and the night mode the tests change, and stops the local download server if one was
 * started. The settings and notices screens are built from the intent MainActivity started,
 * because Robolectric records that launch without running it. waitFor polls a condition while
 * moving the main looper forward 100 ms each time.
 */
package com.lorvavex.mybuskaki.ui.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.NoticeManager;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.ui.notices.NoticesActivity;
import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Settings and the restart they need, the bus database update, app update, backup, feedback, notices, the
 * menu's links, the startup screen setter and deep links. The screen is tall so every preference row is
 * laid out. Remote config values are set on the stand-in server, so run these alone on the machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class SettingsTest
{
    /**
     * Data of the intent expected from both the app row's update button and a notice with the
     * update_app action.
     */
    private static final Uri STORE = Uri.parse("market://details?id=com.lorvavex.mybuskaki");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept by openPreferences so receiveResult can deliver the settings result against the same
     * request intent.
     */
    private Intent prefsRequest;
    /**
     * Set only by the cancelled-download test; it stays null elsewhere, which the tear-down
     * checks.
     */
    private HttpServer download;

    @After
    public void tearDown()
    {
        // Remote config values outlive each test, so every value a test may change is put back
        // here; latest_version goes back to 1.3.0, the version the feedback text reports.
        TestHost.server().setRemoteConfig("latest_database_date", null);
        TestHost.server().setRemoteConfig("latest_database_url", "http://127.0.0.1:8765/bus_info.zip");
        TestHost.server().setRemoteConfig("latest_version", "1.3.0");
        TestHost.server().setRemoteConfig("notices", "[]");
        Preferences.setNightMode(app, "system");
        // stop(0) closes the server without waiting for open exchanges.
        if (download != null) { download.stop(0); }
    }

    @Test
    public void changedSettingRestartsTheAppKeepingTheRide()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Preferences.setShowArrivalInSeparateView(app, false);
        ActivityController<MainActivity> main = TestHost.startMainActivity();
        // A ride from stop 04111 to 27021 is handed to the tracker so the restart must carry it
        // over.
        JourneyTrackerInfo ride = JourneyTrackerInfo.betweenFromAndToBusStops("10", "1", "04111", 1, "27021", 1);
        ride.setSourceBusStopId("04111");
        ride.setDestinationBusStopId("27021");
        JourneyTrackerClient.monitor(main.get(), ride);
        // A condition that is true at once just advances the looper and lets the tracking service
        // start.
        waitFor(() -> true);

        ActivityController<PreferencesActivity> prefs = openPreferences(main);
        checkBox(prefs.get(), R.string.pref_show_arrival_in_separate_view).performClick();
        assertTrue(Preferences.isShowArrivalInSeparateView(app));
        // A result code of 1 (Activity.RESULT_FIRST_USER) tells the main screen that the change
        // needs a restart.
        assertEquals(1, shadowOf(prefs.get()).getResultCode());

        // back in the main screen, the result restarts the app with the ride's data
        prefs.pause();
        shadowOf(main.get()).receiveResult(prefsRequest, shadowOf(prefs.get()).getResultCode(), null);
        main.resume();
        assertTrue(waitFor(() -> main.get().isFinishing()));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task and the process is killed, so the ride survives only through
        // the intent's extras.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        String data = restart.getStringExtra("journeyTrackerServiceData");
        assertTrue(data, data.contains("\"destinationBusStopId\":\"27021\""));
        // No arrival alert was set, so no alert data is carried.
        assertFalse(restart.hasExtra("busArrivalAlertServiceData"));

        // the new main screen hands the ride back to the tracker
        TestHost.serviceIntents().clear();
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        waitFor(() -> true);
        // The new screen sends the tracker an IMPORT_TRACKING_DATA intent with exactly the data
        // the restart carried.
        assertTrue(TestHost.serviceIntents().stream().anyMatch(i -> i.getAction().endsWith("IMPORT_TRACKING_DATA") && data.equals(i.getStringExtra("data"))));
    }

    @Test
    public void settingsKeepTheHomeScreenOfferedAndNightModeRestartsAtOnce()
    {
        Preferences.setLocationTrackingEnabled(app, true);
        Preferences.setShowArrivalInSeparateView(app, true);
        Preferences.setHomeScreen(app, "nearest_stop");
        Preferences.setNightMode(app, "off");
        PreferencesActivity prefs = openPreferences(TestHost.startMainActivity()).get();

        // nearest stop needs the separate view, nearby stops needs location tracking
        checkBox(prefs, R.string.pref_show_arrival_in_separate_view).performClick();
        // Turning the separate view off moves the home screen from nearest_stop, which needs that
        // view, to nearby_stops.
        assertEquals("nearby_stops", Preferences.getHomeScreen(app));
        // scrolling binds the location row's view to the separate-view setting and back: location tracking stays on
        ListView list = prefs.findViewById(R.id.preferences);
        // The location row is the first checkbox row and the separate-view row the second.
        View location = row(prefs, PreferenceItem.CHECKBOX, 0);
        int locationPosition = list.getPositionForView(location);
        // The location row's view is rebound as the separate-view row and then back, the way
        // scrolling reuses views. The assertion checks that rebinding does not fire the checkbox
        // and change the setting.
        list.getAdapter().getView(list.getPositionForView(row(prefs, PreferenceItem.CHECKBOX, 1)), location, list);
        list.getAdapter().getView(locationPosition, location, list);
        assertTrue(Preferences.isLocationTrackingEnabled(app));
        // Turning location tracking off moves the home screen from nearby_stops to bookmarks.
        checkBox(prefs, R.string.pref_location_tracking).performClick();
        assertFalse(Preferences.isLocationTrackingEnabled(app));
        assertEquals("bookmarks", Preferences.getHomeScreen(app));

        ((Spinner) find(row(prefs, PreferenceItem.SPINNER, 1), v -> v instanceof Spinner)).setSelection(0);
        assertTrue(waitFor(prefs::isFinishing));
        assertEquals("on", Preferences.getNightMode(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerDatabaseIsDownloadedAndReplacesTheOldOne()
    {
        // A far-off date makes the remote database newer than the installed one, so an update is
        // offered.
        TestHost.server().setRemoteConfig("latest_database_date", "2099-01-01");
        ActivityController<MainActivity> main = TestHost.startMainActivity();
        // Waits until the remote config has been fetched and its date compared as newer.
        assertTrue(waitFor(() -> Configurations.getLatestDatabaseDate().getTime() > DBHelper.getBusInfoDatabaseDate(app).getTime()));
        // Emptying the holiday table lets the holiday count show whether the download replaced the
        // database: 3 rows after the update, 0 if not.
        DBHelper.getBusInfoDatabase(app).execSQL("delete from holiday");

        PreferencesActivity prefs = openPreferences(main).get();
        View databaseRow = row(prefs, PreferenceItem.DATABASE, 0);
        assertEquals(View.VISIBLE, databaseRow.findViewById(R.id.update_container).getVisibility());
        databaseRow.findViewById(R.id.update_button).performClick();

        View dialog = awaitDownload(prefs, R.string.msg_database_update_successful);
        assertEquals(3, holidays());
        // Closing the success dialog finishes the settings screen and kills the process so the new
        // database is loaded.
        dialog.findViewById(R.id.button).performClick();
        assertTrue(waitFor(prefs::isFinishing));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cancelledDownloadOrOneFailingItsCheckKeepsTheOldOne() throws Exception
    {
        // The archive holds a bus_info.db entry of 2048 zero bytes, which the update's check
        // rejects.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("bus_info.db"));
            out.write(new byte[2048]);
        }
        // Port 0 lets the system pick a free port, which is read back for the URL.
        download = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch held = new CountDownLatch(1);  // holds back the first download until it is cancelled
        download.createContext("/bad.zip", exchange ->
        {
            // Every request waits for the latch, for at most 10 seconds, before the archive is
            // sent.
            try { held.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) { zip.writeTo(body); }
        });
        download.start();
        String url = "http://127.0.0.1:" + download.getAddress().getPort() + "/bad.zip";
        TestHost.server().setRemoteConfig("latest_database_url", url);
        // A notice with the update_database action gives the notices screen a button that starts
        // the download.
        TestHost.server().setRemoteConfig("notices", "[{\"id\":\"d1\",\"title\":\"New bus data\",\"action\":\"update_database\"}]");
        ActivityController<MainActivity> main = TestHost.startMainActivity();
        assertTrue(waitFor(() -> url.equals(Configurations.getLatestDatabaseUrl())));
        DBHelper.getBusInfoDatabase(app).execSQL("delete from holiday");

        NoticesActivity notices = openNotices(main);
        ((ListView) notices.findViewById(R.id.notices)).getChildAt(0).findViewById(R.id.button).performClick();
        // While the download is held, the dialog's button cancels it.
        awaitDownload(notices, R.string.msg_downloading_database).findViewById(R.id.button).performClick();
        // Releasing the latch only after the cancel makes the first download end as cancelled, not
        // as failed.
        held.countDown();
        awaitDownload(notices, R.string.msg_database_update_cancelled).findViewById(R.id.button).performClick();
        // The wake lock taken for the download is released after the cancel.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        TestHost.idle();
        ((ListView) notices.findViewById(R.id.notices)).getChildAt(0).findViewById(R.id.button).performClick();
        View dialog = awaitDownload(notices, R.string.msg_database_update_error);
        // The holiday table is still empty, so the old database was kept.
        assertEquals(0, holidays());
        assertEquals(notices.getString(R.string.action_close), text(dialog.findViewById(R.id.button)));
        dialog.findViewById(R.id.button).performClick();
        TestHost.idle();
        // Closing the error dialog removes it from the fragment manager.
        assertNull(notices.getSupportFragmentManager().findFragmentByTag("updateDatabaseDialog"));
    }

    @Test
    public void storePrivacyPolicyAndShareOpenOtherApps()
    {
        TestHost.server().setRemoteConfig("latest_version", "1.10");
        ActivityController<MainActivity> main = TestHost.startMainActivity();
        // Waits until the fetched version is visible, since the app row reads it when the settings
        // screen opens.
        assertTrue(waitFor(() -> "1.10".equals(Configurations.getLatestVersion())));

        menu(main.get(), R.id.menu_item_privacy_policy);
        assertEquals(Uri.parse(app.getString(R.string.link_privacy_policy)), shadowOf(app).getNextStartedActivity().getData());
        menu(main.get(), R.id.menu_item_share);
        // The started intent carries the send intent in EXTRA_INTENT; the shared text is the store
        // link string.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.link_app_playstore), share.getStringExtra(Intent.EXTRA_TEXT));

        // 1.10 is newer than 1.3.0: the app row offers the store
        View appRow = row(openPreferences(main).get(), PreferenceItem.APP, 0);
        assertEquals(View.VISIBLE, appRow.findViewById(R.id.update_container).getVisibility());
        appRow.findViewById(R.id.update_button).performClick();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void backupRestoresAndACorruptFileIsRefused() throws Exception
    {
        Preferences.setHomeScreen(app, "search");
        Bookmark.addOrUpdate(app, new Bookmark(DataMall.getBusStopOrNull(app, "04111"), "Home stop"));
        PreferencesActivity prefs = openPreferences(TestHost.startMainActivity()).get();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        prefs.findViewById(R.id.export_button).performClick();
        // Export asks for a document to create; the registered output stream captures what the
        // export writes for that Uri.
        Intent create = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(prefs.getContentResolver()).registerOutputStream(Uri.parse("content://docs/backup.zip"), file);
        shadowOf(prefs).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/backup.zip")));
        assertTrue(waitFor(() -> find(prefs, textIs(prefs.getString(R.string.msg_backup_successful))) != null));

        // Both values are changed after the export so a restore shows up as a change.
        Preferences.setHomeScreen(app, "scan");
        Bookmark.remove(app, "04111");
        // data changed after its digest was taken
        restore(prefs, "tampered", tamper(file.toByteArray(), "\"search\"", "\"recent\""));
        assertTrue(waitFor(() -> find(prefs, textIs(prefs.getString(R.string.msg_restore_fail))) != null));
        assertNull(prefs.getSupportFragmentManager().findFragmentByTag("confirmationDialog"));
        assertEquals("scan", Preferences.getHomeScreen(app));

        restore(prefs, "backup", file.toByteArray());
        // A valid backup restores the data first and then asks for confirmation.
        assertTrue(waitFor(() -> prefs.getSupportFragmentManager().findFragmentByTag("confirmationDialog") != null));
        assertEquals("search", Preferences.getHomeScreen(app));
        assertEquals("Home stop", ((Bookmark) Bookmark.get(app, "04111")).getBookmarkTitle());
        ((DialogFragment) prefs.getSupportFragmentManager().findFragmentByTag("confirmationDialog")).getView().findViewById(R.id.confirm_button).performClick();
        // Confirming finishes the settings screen.
        assertTrue(waitFor(prefs::isFinishing));
    }

    @Test
    public void feedbackAnswersAndOffersEmail()
    {
        PreferencesActivity prefs = openPreferences(TestHost.startMainActivity()).get();
        panel(find(prefs, textIs(prefs.getString(R.string.pref_feedback)))).performClick();
        TestHost.idle();
        // The feedback dialog is on the activity's manager; its answer dialogs use the same tag
        // inside its own child manager.
        DialogFragment feedback = (DialogFragment) prefs.getSupportFragmentManager().findFragmentByTag("feedbackDialog");

        // a plain answer only closes
        View answer = answer(feedback, R.string.feedback_qn_inaccurate_timing);
        assertEquals(prefs.getString(R.string.feedback_ans_inaccurate_timing), text(answer.findViewById(R.id.feedback_answer)));
        // An answer with no action hides the action button.
        assertEquals(View.GONE, answer.findViewById(R.id.action_button).getVisibility());
        answer.findViewById(R.id.close_button).performClick();

        answer = answer(feedback, R.string.feedback_qn_incorrect_bus_info);
        assertEquals(prefs.getString(R.string.action_email), text(answer.findViewById(R.id.action_button)));
        answer.findViewById(R.id.action_button).performClick();
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(prefs.getString(R.string.feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The email body includes the app version 1.3.0.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.3.0"));
    }

    @Test
    public void noticesScreenListsNoticesThatApplyAndMarksThemRead()
    {
        // Of the three notices only a1 applies: a2's end date has passed and a3 targets another
        // app version.
        TestHost.server().setRemoteConfig("notices", "[{\"id\":\"a1\",\"title\":\"New version\",\"startDate\":\"2000-01-01\",\"action\":\"update_app\"},"
                + "{\"id\":\"a2\",\"title\":\"Ended\",\"endDate\":\"2001-01-01\"},{\"id\":\"a3\",\"title\":\"Other version\",\"targetedVersion\":\"9.9\"}]");
        ActivityController<MainActivity> main = TestHost.startMainActivity();
        assertTrue(waitFor(() -> NoticeManager.hasNotices(app)));
        // the start-up popup has read them; as for a notice not popped up, unread it
        Preferences.setNoticesRead(app, "");

        ListView list = openNotices(main).findViewById(R.id.notices);
        // The screen lists only the one notice that applies.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("New version", text(list.getChildAt(0).findViewById(R.id.title)));
        // Opening the screen marks the shown notice as read, so none is new afterwards.
        assertEquals("a1", Preferences.getNoticesRead(app));
        assertFalse(NoticeManager.hasNewNotices(app));

        list.getChildAt(0).findViewById(R.id.button).performClick();
        // The update_app notice's button opens the store link.
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void currentScreenBecomesTheStartupScreen()
    {
        Preferences.setHomeScreen(app, "nearby_stops");
        MainActivity main = TestHost.startMainActivity().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        TestHost.idle();
        View setter = find(main, v -> v instanceof CheckBox && text(v).equals(main.getString(R.string.msg_show_journeys_on_startup)));
        assertTrue(setter.isShown());

        setter.performClick();
        // The click updates both the stored preference and the view model's home screen.
        assertEquals("journey_listing", Preferences.getHomeScreen(app));
        assertEquals("journey_listing", AppViewModel.get(main).getHomeScreen().getValue());
        // The message names the journeys screen.
        String message = String.format(main.getString(R.string.msg_n_will_be_shown_on_startup), main.getString(R.string.pref_home_screen_journeys));
        assertTrue(waitFor(() -> find(main, textIs(message)) != null));
    }

    @Test
    public void deepLinksOpenTheirScreens()
    {
        Preferences.setLocationTrackingEnabled(app, true);
        Preferences.setShowArrivalInSeparateView(app, true);
        ActivityController<MainActivity> main = TestHost.startMainActivity();
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        AppViewModel viewModel = AppViewModel.get(main.get());

        main.newIntent(new Intent(app, MainActivity.class).putExtra("serviceNumber", "88"));
        TestHost.idle();
        // A serviceNumber link opens tab 3 with the bus service guide.
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals("88", viewModel.getServiceNumber().getValue());
        assertEquals("bus_service", viewModel.getGuideView().getValue());

        main.newIntent(new Intent(app, MainActivity.class).putExtra("busStopId", "04111"));
        TestHost.idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("04111", viewModel.getBusStopId().getValue());
        // A busStopId link opens tab 0 and also sets the stop opposite, 04119 for 04111.
        assertEquals("04119", viewModel.getOppositeBusStopId().getValue());

        main.newIntent(new Intent(app, MainActivity.class).putExtra("homeScreen", "track_details"));
        TestHost.idle();
        // A homeScreen extra of track_details selects tab 2.
        assertEquals(2, tabs.getSelectedTabPosition());

        // an unknown stop falls back to the stop listing
        main.newIntent(new Intent(app, MainActivity.class).putExtra("busStopId", "99999"));
        TestHost.idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("list", viewModel.getArrivalView().getValue());

        // a launcher shortcut's view extra picks the first screen
        MainActivity shortcut = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("view", "journey_listing")).setup().get();
        TestHost.idle();
        assertEquals(1, ((TabLayout) shortcut.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    /** Opens the settings from the main screen's menu; the main screen pauses. */
    private ActivityController<PreferencesActivity> openPreferences(ActivityController<MainActivity> main)
    {
        // The settings screen is started for a result, so the request is read from the
        // started-for-result record.
        menu(main.get(), R.id.menu_item_preferences);
        prefsRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(PreferencesActivity.class.getName(), prefsRequest.getComponent().getClassName());
        // Main is paused before settings is set up, so each later resume plays the return from
        // settings.
        main.pause();
        ActivityController<PreferencesActivity> prefs = Robolectric.buildActivity(PreferencesActivity.class, prefsRequest).setup();
        TestHost.idle();
        // The toolbar title confirms the settings screen was set up.
        assertEquals(app.getString(R.string.title_preferences), String.valueOf(((Toolbar) prefs.get().findViewById(R.id.toolbar)).getTitle()));
        return prefs;
    }

    private NoticesActivity openNotices(ActivityController<MainActivity> main)
    {
        menu(main.get(), R.id.menu_item_notices);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticesActivity.class.getName(), intent.getComponent().getClassName());
        NoticesActivity notices = Robolectric.buildActivity(NoticesActivity.class, intent).setup().get();
        TestHost.idle();
        assertEquals(app.getString(R.string.title_notices), String.valueOf(((Toolbar) notices.findViewById(R.id.toolbar)).getTitle()));
        return notices;
    }

    private static void menu(MainActivity activity, int id)
    {
        // performIdentifierAction returns false when no item handles the id, so a missing menu
        // item fails here.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    /** The nth preference row of the type. */
    private static View row(PreferencesActivity activity, int type, int nth)
    {
        ListView list = activity.findViewById(R.id.preferences);
        // Only laid-out children are scanned; the tall-screen qualifier lays out every preference
        // row.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            PreferenceItem item = (PreferenceItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // PreferenceItem's type constants are one above getItemViewType. nth is decremented
            // only on rows of the type, so nth 0 returns the first such row and 1 the second.
            if (item.getItemViewType() == type - 1 && nth-- == 0) { return list.getChildAt(i); }
        }
        throw new AssertionError("no preference row of type " + type);
    }

    private static View checkBox(Activity activity, int label)
    {
        // Matches a CheckBox by its label text, searching the whole window.
        return find(activity, v -> v instanceof CheckBox && text(v).equals(activity.getString(label)));
    }

    /** Waits for the download dialog's message and returns the dialog's view. */
    private View awaitDownload(AppCompatActivity activity, int message)
    {
        // The dialog may be added asynchronously, so its presence is awaited before its view is
        // read.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("updateDatabaseDialog") != null));
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("updateDatabaseDialog")).getView();
        // The message changes as the download proceeds, so the wait is for the given message.
        assertTrue(waitFor(() -> activity.getString(message).equals(text(dialog.findViewById(R.id.message)))));
        return dialog;
    }

    private long holidays()
    {
        // Counts rows of the holiday table in the bus information database.
        return DatabaseUtils.longForQuery(DBHelper.getBusInfoDatabase(app), "select count(*) from holiday", null);
    }

    /** Picks the file in the document picker the import button opens. */
    private void restore(PreferencesActivity prefs, String name, byte[] content)
    {
        prefs.findViewById(R.id.import_button).performClick();
        Intent pick = shadowOf(prefs).getNextStartedActivity();
        // Import opens a content picker; the registered input stream supplies the file's bytes for
        // the Uri the result returns.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://docs/" + name + ".zip");
        shadowOf(prefs.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static byte[] tamper(byte[] zip, String from, String to) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream tampered = new ZipOutputStream(out))
        {
            // Each entry is read as UTF-8 text, every occurrence of from is replaced, and it is
            // written under the same name; other entry attributes are not copied.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                tampered.putNextEntry(new ZipEntry(entry.getName()));
                tampered.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** Taps the feedback question and returns the view of the answer dialog it opens. */
    private static View answer(DialogFragment feedback, int question)
    {
        // Taps the question's panel; the answer dialog opens in the feedback dialog's child
        // manager under the same "feedbackDialog" tag.
        panel(find(feedback.getView(), textIs(feedback.getString(question)))).performClick();
        TestHost.idle();
        return ((DialogFragment) feedback.getChildFragmentManager().findFragmentByTag("feedbackDialog")).getView();
    }

    /** The clickable panel of the row holding the view. */
    private static View panel(View view)
    {
        // Climbs the parents until the view with id panel, which carries the click.
        while (view.getId() != R.id.panel) { view = (View) view.getParent(); }
        return view;
    }

    private static Predicate<View> textIs(String text)
    {
        return v -> text(v).equals(text);
    }

    private static String text(View view)
    {
        // Views that are not TextViews give an empty string, so text predicates can test any view.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static View find(Activity activity, Predicate<View> match)
    {
        return find(activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match)
    {
        // Searches depth first with the node before its children, returns the first match and
        // returns null when none matches.
        if (match.test(view)) { return view; }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) { return found; }
        }
        return null;
    }

    /** Waits as TestHost.waitForServices does, while time passes. */
    private boolean waitFor(BooleanSupplier condition)
    {
        return TestHost.waitForServices(() ->
        {
            // Each poll moves the main looper 100 ms forward, so delayed work and timers run while
            // waiting; the result is what TestHost.waitForServices returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
