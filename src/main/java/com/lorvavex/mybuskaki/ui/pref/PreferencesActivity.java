/*
 * Shows the app's settings as one scrolling list, built once in onCreate by buildPreferences,
 * where each row is a PreferenceItem whose anonymous listener reads and writes its value through
 * Preferences. Most changes only call markNeedToRestart, which sets the activity result, while
 * theme and night-mode changes call restartApp at once. restartApp first exports the bus arrival
 * alert and journey tracker data and passes them into the restarted app. Backup and restore go
 * through the system document pickers, and onActivityResult matches the returned request code to
 * write or read the backup through BackupManager. The alert and tracker receivers stay registered
 * only between onResume and onPause.
 */
package com.lorvavex.mybuskaki.ui.pref;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.alert.BusArrivalAlertClient;
import com.lorvavex.mybuskaki.domain.BackupManager;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;
import com.lorvavex.mybuskaki.ui.dialogs.FeedbackDialog;
import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.SnackbarHelper;
import com.lorvavex.mybuskaki.util.VersionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for showing app's preferences.
 */
public class PreferencesActivity extends AppCompatActivity {
    /**
     * Request codes given to the two pickers and to the location permission request; they must
     * differ so that returned results can be told apart.
     */
    private static final int REQUEST_CODE_BROWSE_RESTORE_FILE = 100;
    private static final int REQUEST_CODE_BROWSE_BACKUP_FILE = 200;
    private static final int REQUEST_CODE_REQUEST_LOCATION_SERVICES_PERMISSION = 300;

    /**
     * Kept as a field so onResume can scroll the list after it has been laid out.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it applies is in place when
        // the layout is inflated.
        ThemeManager.setTheme(this);
        // Null is passed instead of the saved state, so the superclass restores nothing and the
        // screen is rebuilt from the stored preferences each time.
        super.onCreate(null);
        setContentView(R.layout.activity_preferences);
        setSupportActionBar(findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = findViewById(R.id.preferences);
        // No setting values are handed to the rows; each listener reads its current value from
        // Preferences when it is asked.
        listView.setAdapter(new PreferenceListAdapter(this, buildPreferences()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so the receivers are attached only while this
        // screen is in the foreground.
        BusArrivalAlertClient.unregisterReceiver(this);
        JourneyTrackerClient.unregisterReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusArrivalAlertClient.registerReceiver(this);
        JourneyTrackerClient.registerReceiver(this);

        // When a newer app version or database is known, the list scrolls to its end, where the
        // about-app rows that show those updates sit; post defers the scroll until the list has
        // been laid out and its adapter count is final.
        if (isAppUpdateAvailable() || isDatabaseUpdateAvailable()) {
            listView.post(() ->
                    listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful pick that returned data is handled; cancelled or empty results fall
        // through to the superclass.
        if (requestCode == REQUEST_CODE_BROWSE_RESTORE_FILE && resultCode == Activity.RESULT_OK && resultData != null) {
            try {
                // The chosen file is parsed by prepareRestore before anything is applied, so
                // restore is never called when parsing throws.
                var backup = BackupManager.prepareRestore(getContentResolver().openInputStream(resultData.getData()));
                BackupManager.restore(this, backup);

                // The dialog is posted to run after this callback returns instead of being shown
                // inside it; it cannot be cancelled, so its only way out is the restart action.
                new Handler().post(() -> {
                    var confirmationDialog = new ConfirmationDialog(getString(R.string.msg_restore_successful),
                            getString(R.string.action_restart), this::restartApp);
                    confirmationDialog.setCancelable(false);
                    confirmationDialog.show(getSupportFragmentManager(), "confirmationDialog");
                });
            } catch (Exception e) {
                SnackbarHelper.show(this, R.string.msg_restore_fail);
                Logger.error(e);
            }
        } else if (requestCode == REQUEST_CODE_BROWSE_BACKUP_FILE && resultCode == Activity.RESULT_OK && resultData != null) {
            try {
                // The output stream belongs to the document the user just created, so the backup
                // is written into that file.
                BackupManager.backup(this, getContentResolver().openOutputStream(resultData.getData()));
                SnackbarHelper.show(this, R.string.msg_backup_successful);
            } catch (Exception e) {
                SnackbarHelper.show(this, R.string.msg_backup_fail);
                Logger.error(e);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Restart the app after (some of) the settings took effect.
     */
    public void restartApp() {
        // The exports are chained: the tracker export starts only in the alert export's callback,
        // and the restart happens only in the tracker's callback, so the bundle holds both results
        // before PackageHelper restarts the app. A null export simply leaves its key out of the
        // bundle.
        var data = new Bundle();
        BusArrivalAlertClient.exportData(this, alertServiceData -> {
            if (alertServiceData != null) {
                data.putString("busArrivalAlertServiceData", alertServiceData);
            }
            JourneyTrackerClient.exportData(this, trackerServiceData -> {
                if (trackerServiceData != null) {
                    data.putString("journeyTrackerServiceData", trackerServiceData);
                }
                PackageHelper.restartApp(this, data);
            });
        });
    }

    /**
     * Mark the restart requirement so it won't miss.
     */
    private void markNeedToRestart() {
        // The setting is already stored by the caller; this only sets result code 1, the value of
        // Activity.RESULT_FIRST_USER, which the starting activity receives when this one finishes.
        // Repeated calls just set the same code again.
        setResult(1);
    }

    /**
     * Build list of preference items to show.
     *
     * @return The list of preference items.
     */
    private List<PreferenceItem> buildPreferences() {
        // Rows appear in insertion order, so each header must be added directly before the items
        // it groups.
        var prefs = new ArrayList<PreferenceItem>();

        prefs.add(PreferenceItem.newHeader(getString(R.string.pref_title_general)));
        prefs.add(PreferenceItem.newCheckbox(getString(R.string.pref_location_tracking), getString(R.string.pref_location_tracking_desc), new PreferenceItem.CheckBoxListener() {
            @Override
            public boolean getValue() {
                return Preferences.isLocationTrackingEnabled(PreferencesActivity.this);
            }

            @Override
            public boolean setValue(boolean value) {
                // Enabling tracking makes nearby stops the home screen and asks for location
                // permission when it is still required; disabling it moves the home screen to
                // bookmarks, because the options offered without tracking include neither nearby
                // stops nor the map.
                Preferences.setLocationTrackingEnabled(PreferencesActivity.this, value);
                if (value) {
                    Preferences.setHomeScreen(PreferencesActivity.this, "nearby_stops");
                    LocationHelper.requestForPermissionIfRequired(PreferencesActivity.this, REQUEST_CODE_REQUEST_LOCATION_SERVICES_PERMISSION);
                } else {
                    Preferences.setHomeScreen(PreferencesActivity.this, "bookmarks");
                }
                // Unlike theme and night mode, this change waits for a restart instead of starting
                // one.
                markNeedToRestart();
                return true;
            }
        }));

        prefs.add(PreferenceItem.newHeader(getString(R.string.pref_title_startup)));
        prefs.add(PreferenceItem.newSpinner(getString(R.string.pref_home_screen), new PreferenceItem.SpinnerListener() {
            @Override
            public List<String> getOptions() {
                // The options depend on two other settings: with tracking and separate arrival
                // view on there are nine entries, with tracking alone eight (no nearest stop), and
                // without tracking six (no nearby stops, nearest stop or map). getPosition and
                // setPosition must follow the same branches and order, or a saved key and its
                // displayed entry drift apart.
                var list = new ArrayList<String>();
                if (Preferences.isLocationTrackingEnabled(PreferencesActivity.this)) {
                    list.add(getString(R.string.pref_home_screen_nearby_stops));
                    if (Preferences.isShowArrivalInSeparateView(PreferencesActivity.this)) {
                        list.add(getString(R.string.pref_home_screen_nearest_stop));
                    }
                    list.add(getString(R.string.pref_home_screen_bookmarks));
                    list.add(getString(R.string.pref_home_screen_recent_stops));
                    list.add(getString(R.string.pref_home_screen_search));
                    list.add(getString(R.string.pref_home_screen_scan));
                    list.add(getString(R.string.pref_home_screen_map));
                    list.add(getString(R.string.pref_home_screen_journeys));
                    list.add(getString(R.string.pref_home_screen_matched_journey));
                } else {
                    list.add(getString(R.string.pref_home_screen_bookmarks));
                    list.add(getString(R.string.pref_home_screen_recent_stops));
                    list.add(getString(R.string.pref_home_screen_search));
                    list.add(getString(R.string.pref_home_screen_scan));
                    list.add(getString(R.string.pref_home_screen_journeys));
                    list.add(getString(R.string.pref_home_screen_matched_journey));
                }

                return list;
            }

            @Override
            public int getPosition() {
                // Maps the stored home screen key to its index in the list getOptions builds under
                // the same conditions. For example, with tracking on and separate view off, "map"
                // gives 5, the sixth entry, which getOptions fills with the map label.
                if (Preferences.isLocationTrackingEnabled(PreferencesActivity.this)) {
                    if (Preferences.isShowArrivalInSeparateView(PreferencesActivity.this)) {
                        switch (Preferences.getHomeScreen(PreferencesActivity.this)) {
                            case "nearby_stops":
                                return 0;
                            case "bookmarks":
                                return 2;
                            case "recent":
                                return 3;
                            case "search":
                                return 4;
                            case "scan":
                                return 5;
                            case "map":
                                return 6;
                            case "journey_listing":
                                return 7;
                            case "relevant_journey":
                                return 8;
                            case "nearest_stop":
                                return 1;
                        }
                    } else {
                        switch (Preferences.getHomeScreen(PreferencesActivity.this)) {
                            case "nearby_stops":
                                return 0;
                            case "bookmarks":
                                return 1;
                            case "recent":
                                return 2;
                            case "search":
                                return 3;
                            case "scan":
                                return 4;
                            case "map":
                                return 5;
                            case "journey_listing":
                                return 6;
                            case "relevant_journey":
                                return 7;
                        }
                    }
                } else {
                    switch (Preferences.getHomeScreen(PreferencesActivity.this)) {
                        case "bookmarks":
                            return 0;
                        case "recent":
                            return 1;
                        case "search":
                            return 2;
                        case "scan":
                            return 3;
                        case "journey_listing":
                            return 4;
                        case "relevant_journey":
                            return 5;
                    }
                }

                // Any key not listed for the current branch, such as "nearest_stop" while separate
                // view is off, falls back to the first option.
                return 0;
            }

            @Override
            public boolean setPosition(int position) {
                // The inverse of getPosition: position 1 saves "nearest_stop" when separate view
                // is on but "bookmarks" when it is off. A position outside the branch's range
                // matches no case and leaves the stored key unchanged, yet the restart is still
                // marked below.
                if (Preferences.isLocationTrackingEnabled(PreferencesActivity.this)) {
                    if (Preferences.isShowArrivalInSeparateView(PreferencesActivity.this)) {
                        switch (position) {
                            case 0:
                                Preferences.setHomeScreen(PreferencesActivity.this, "nearby_stops");
                                break;

                            case 1:
                                Preferences.setHomeScreen(PreferencesActivity.this, "nearest_stop");
                                break;

                            case 2:
                                Preferences.setHomeScreen(PreferencesActivity.this, "bookmarks");
                                break;

                            case 3:
                                Preferences.setHomeScreen(PreferencesActivity.this, "recent");
                                break;

                            case 4:
                                Preferences.setHomeScreen(PreferencesActivity.this, "search");
                                break;

                            case 5:
                                Preferences.setHomeScreen(PreferencesActivity.this, "scan");
                                break;

                            case 6:
                                Preferences.setHomeScreen(PreferencesActivity.this, "map");
                                break;

                            case 7:
                                Preferences.setHomeScreen(PreferencesActivity.this, "journey_listing");
                                break;

                            case 8:
                                Preferences.setHomeScreen(PreferencesActivity.this, "relevant_journey");
                                break;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                Preferences.setHomeScreen(PreferencesActivity.this, "nearby_stops");
                                break;

                            case 1:
                                Preferences.setHomeScreen(PreferencesActivity.this, "bookmarks");
                                break;

                            case 2:
                                Preferences.setHomeScreen(PreferencesActivity.this, "recent");
                                break;

                            case 3:
                                Preferences.setHomeScreen(PreferencesActivity.this, "search");
                                break;

                            case 4:
                                Preferences.setHomeScreen(PreferencesActivity.this, "scan");
                                break;

                            case 5:
                                Preferences.setHomeScreen(PreferencesActivity.this, "map");
                                break;

                            case 6:
                                Preferences.setHomeScreen(PreferencesActivity.this, "journey_listing");
                                break;

                            case 7:
                                Preferences.setHomeScreen(PreferencesActivity.this, "relevant_journey");
                                break;
                        }
                    }
                } else {
                    switch (position) {
                        case 0:
                            Preferences.setHomeScreen(PreferencesActivity.this, "bookmarks");
                            break;

                        case 1:
                            Preferences.setHomeScreen(PreferencesActivity.this, "recent");
                            break;

                        case 2:
                            Preferences.setHomeScreen(PreferencesActivity.this, "search");
                            break;

                        case 3:
                            Preferences.setHomeScreen(PreferencesActivity.this, "scan");
                            break;

                        case 4:
                            Preferences.setHomeScreen(PreferencesActivity.this, "journey_listing");
                            break;

                        case 5:
                            Preferences.setHomeScreen(PreferencesActivity.this, "relevant_journey");
                            break;
                    }
                }

                markNeedToRestart();
                return false;
            }
        }));

        prefs.add(PreferenceItem.newHeader(getString(R.string.pref_title_look_and_feel)));
        prefs.add(PreferenceItem.newThemePicker(getString(R.string.pref_theme), new PreferenceItem.ThemeSelectListener() {
            @Override
            public List<String> getThemes() {
                // ThemeListAdapter shows one sample row for each name returned here.
                return ThemeManager.getThemeNames();
            }

            @Override
            public void setTheme(String theme) {
                // The theme is saved before restartApp runs, so the restarted app comes up with
                // it; here the restart begins right away instead of being marked.
                Preferences.setTheme(PreferencesActivity.this, theme);
                restartApp();
            }
        }));
        prefs.add(PreferenceItem.newSpinner(getString(R.string.pref_night_mode), new PreferenceItem.SpinnerListener() {
            @Override
            public List<String> getOptions() {
                var list = new ArrayList<String>();
                list.add(getString(R.string.pref_night_mode_on));
                list.add(getString(R.string.pref_night_mode_off));
                list.add(getString(R.string.pref_night_mode_system));

                return list;
            }

            @Override
            public int getPosition() {
                // Any stored value other than "on" or "off", "system" included, selects the third
                // option.
                switch (Preferences.getNightMode(PreferencesActivity.this)) {
                    case "on":
                        return 0;

                    case "off":
                        return 1;
                }

                return 2;
            }

            @Override
            public boolean setPosition(int position) {
                // A position outside 0 to 2 saves nothing, but restartApp still runs.
                switch (position) {
                    case 0:
                        Preferences.setNightMode(PreferencesActivity.this, "on");
                        break;

                    case 1:
                        Preferences.setNightMode(PreferencesActivity.this, "off");
                        break;

                    case 2:
                        Preferences.setNightMode(PreferencesActivity.this, "system");
                        break;
                }
                restartApp();
                return false;
            }
        }));

        prefs.add(PreferenceItem.newHeader(getString(R.string.pref_title_bus_arrival)));
        prefs.add(PreferenceItem.newCheckbox(getString(R.string.pref_show_arrival_in_separate_view), getString(R.string.pref_show_arrival_in_separate_view_desc), new PreferenceItem.CheckBoxListener() {
            @Override
            public boolean getValue() {
                return Preferences.isShowArrivalInSeparateView(PreferencesActivity.this);
            }

            @Override
            public boolean setValue(boolean value) {
                Preferences.setShowArrivalInSeparateView(PreferencesActivity.this, value);

                // If home screen is set to Nearest Stop when this setting is OFF,
                // change home screen to Nearby Stops screen.
                if (!value && "nearest_stop".equals(Preferences.getHomeScreen(PreferencesActivity.this))) {
                    Preferences.setHomeScreen(PreferencesActivity.this, "nearby_stops");
                }

                markNeedToRestart();
                return true;
            }
        }));
        prefs.add(PreferenceItem.newSpinner(getString(R.string.pref_arrival_view), new PreferenceItem.SpinnerListener() {
            @Override
            public List<String> getOptions() {
                var list = new ArrayList<String>();
                list.add(getString(R.string.pref_arrival_view_auto));
                list.add(getString(R.string.pref_arrival_view_list));
                list.add(getString(R.string.pref_arrival_view_queue));
                list.add(getString(R.string.pref_arrival_view_last));

                return list;
            }

            @Override
            public int getPosition() {
                // "auto" and any value not matched below both select the first option.
                switch (Preferences.getViewSelection(PreferencesActivity.this)) {
                    case "list":
                        return 1;

                    case "queue":
                        return 2;

                    case "last":
                        return 3;
                }

                return 0;
            }

            @Override
            public boolean setPosition(int position) {
                // Positions follow the label order in getOptions; both must change together when a
                // view mode is added.
                switch (position) {
                    case 0:
                        Preferences.setViewSelection(PreferencesActivity.this, "auto");
                        break;

                    case 1:
                        Preferences.setViewSelection(PreferencesActivity.this, "list");
                        break;

                    case 2:
                        Preferences.setViewSelection(PreferencesActivity.this, "queue");
                        break;

                    case 3:
                        Preferences.setViewSelection(PreferencesActivity.this, "last");
                        break;
                }

                markNeedToRestart();
                return false;
            }
        }));
        prefs.add(PreferenceItem.newSpinner(getString(R.string.pref_arrival_refresh_rate), new PreferenceItem.SpinnerListener() {
            @Override
            public List<String> getOptions() {
                var list = new ArrayList<String>();
                list.add(getString(R.string.pref_arrival_refresh_rate_high));
                list.add(getString(R.string.pref_arrival_refresh_rate_medium));
                list.add(getString(R.string.pref_arrival_refresh_rate_low));

                return list;
            }

            @Override
            public int getPosition() {
                // Only "high" and "medium" are matched; every other value, "low" included, selects
                // the third option.
                switch (Preferences.getArrivalTimingRefreshRate(PreferencesActivity.this)) {
                    case "high":
                        return 0;

                    case "medium":
                        return 1;
                }

                return 2;
            }

            @Override
            public boolean setPosition(int position) {
                switch (position) {
                    case 0:
                        Preferences.setArrivalTimingRefreshRate(PreferencesActivity.this, "high");
                        break;

                    case 1:
                        Preferences.setArrivalTimingRefreshRate(PreferencesActivity.this, "medium");
                        break;

                    case 2:
                        Preferences.setArrivalTimingRefreshRate(PreferencesActivity.this, "low");
                        break;
                }

                markNeedToRestart();
                return false;
            }
        }));

        prefs.add(PreferenceItem.newHeader(getString(R.string.pref_title_about_app)));
        // The version text is formatted into the localized label, and the flag tells the row
        // whether a newer version is known.
        prefs.add(PreferenceItem.newApp(String.format(getString(R.string.pref_app_version), "1.3.0"), isAppUpdateAvailable()));
        // Shows the bus info database date, formatted with the date pattern from the string
        // resources, and flags whether a newer database date is known.
        prefs.add(PreferenceItem.newDatabase(String.format(getString(R.string.pref_db_date), new SimpleDateFormat(getString(R.string.format_date)).format(DBHelper.getBusInfoDatabaseDate(PreferencesActivity.this))), isDatabaseUpdateAvailable()));
        // These actions run only when their row is tapped; the privacy policy link is read from
        // the string resources and opened through PackageHelper.
        prefs.add(PreferenceItem.newAction(getString(R.string.pref_privacy_policy), () -> PackageHelper.openWeb(PreferencesActivity.this, getString(R.string.link_privacy_policy))));
        prefs.add(PreferenceItem.newAction(getString(R.string.pref_feedback), () -> {
            var feedbackDialog = new FeedbackDialog();
            feedbackDialog.show(getSupportFragmentManager(), "feedbackDialog");
        }));

        // The first action starts a restore: ACTION_GET_CONTENT with the openable category limits
        // the picker to zip files that can be opened as a stream, and the result arrives in
        // onActivityResult under the restore code.
        prefs.add(PreferenceItem.newImportExport(getString(R.string.pref_backup_restore), () -> {
            var intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            startActivityForResult(intent, REQUEST_CODE_BROWSE_RESTORE_FILE);
        }, () -> {
            // The second action starts a backup: ACTION_CREATE_DOCUMENT lets the user pick where a
            // new zip is created, prefilled with BackupManager's file name.
            var myIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            myIntent.addCategory(Intent.CATEGORY_OPENABLE);
            myIntent.setType("application/zip");
            myIntent.putExtra(Intent.EXTRA_TITLE, BackupManager.getBackupFilename());
            startActivityForResult(myIntent, REQUEST_CODE_BROWSE_BACKUP_FILE);
        }));

        return prefs;
    }

    /**
     * Whether an app update is available, judging by the provided version information.
     *
     * @return <code>true</code> if an update is available, otherwise <code>false</code>.
     */
    private boolean isAppUpdateAvailable() {
        // Delegates the comparison to VersionHelper, using the latest version held by
        // Configurations.
        return VersionHelper.isNewerVersion(Configurations.getLatestVersion());
    }

    /**
     * Whether a database update is available, judging by the provided latest database date.
     *
     * @return <code>true</code> if an update is available, otherwise <code>false</code>.
     */
    private boolean isDatabaseUpdateAvailable() {
        // Compares millisecond timestamps, so equal dates count as up to date; a latest date one
        // day after the local one differs by 86,400,000 ms and gives true.
        return Configurations.getLatestDatabaseDate().getTime() > DBHelper.getBusInfoDatabaseDate(this).getTime();
    }
}
