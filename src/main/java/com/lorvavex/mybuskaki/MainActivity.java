/*
 * Hosts the app's tabbed main screen and connects device services to a shared AppViewModel.
 * onCreate builds the pager and tabs, loads ads, wires update notices and re-imports service data
 * passed by restartApp. onResume starts location, orientation, network, receiver and NFC
 * listening, and onPause stops all of it again. A timestamp recorded in onPause and compared with
 * the configured session timeout decides whether onResume sends the user back to the home-screen
 * tab. onNewIntent refreshes that timestamp when widget extras arrive, so explicit navigation is
 * not overridden.
 */
package com.lorvavex.mybuskaki;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;

import com.lorvavex.mybuskaki.alert.BusArrivalAlertClient;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.NoticeManager;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.domain.UpdateManager;
import com.lorvavex.mybuskaki.nfc.ReadCardAsyncTask;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.ui.dialogs.CardBalanceDialog;
import com.lorvavex.mybuskaki.ui.dialogs.NoticesDialog;
import com.lorvavex.mybuskaki.ui.main.MainPagerAdapter;
import com.lorvavex.mybuskaki.ui.notices.NoticesActivity;
import com.lorvavex.mybuskaki.ui.pref.PreferencesActivity;
import com.lorvavex.mybuskaki.ui.views.CustomViewPager;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.LocationManager;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.NetworkStateObserver;
import com.lorvavex.mybuskaki.util.OrientationHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.SnackbarHelper;
import com.lorvavex.mybuskaki.util.TimeHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity
{
    /**
     * Holds navigation requests, location and network state that this activity writes and
     * observes.
     */
    private AppViewModel viewModel;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcIntent;
    /**
     * Created in onCreate and used by onResume and onPause, so those lifecycle calls rely on
     * onCreate having run first.
     */
    private LocationManager locationManager;

    private MainPagerAdapter adapter;
    private TabLayout tabs;

    /**
     * Time in milliseconds when the activity was last paused. Zero makes isNewSession report a new
     * session, and onNewIntent sets it to now to suppress the home-screen reset.
     */
    private long timestamp;
    /**
     * True until onResume has chosen the starting tab once, so the first resume after creation
     * always picks a home screen regardless of the session timeout.
     */
    private boolean pickScreen;

    private final NetworkStateObserver networkStateObserver = new NetworkStateObserver();

    /**
     * Request code matched in onRequestPermissionsResult for the location permission prompt raised
     * from onResume.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION_SERVICES = 1;
    /**
     * Request code for the preferences screen; a result code of 1 from it makes onActivityResult
     * restart the app.
     */
    public static final int PREFERENCES_UPDATED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        ThemeManager.setTheme(this);

        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments, so the pager adapter always starts with freshly created pages.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        // initialize toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // initialize tabs
        adapter = new MainPagerAdapter(this, getSupportFragmentManager());

        CustomViewPager viewPager = findViewById(R.id.view_pager);

        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive; with swiping disabled,
        // tab selection is the only way to switch pages.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPagingEnabled(false);

        // initialize tab layout
        tabs = findViewById(R.id.tabs);

        // The tabs mirror the adapter's pages, so the positions returned by the adapter's index
        // getters select pages directly.
        tabs.setupWithViewPager(viewPager);

        // initialize main activity view model
        viewModel = AppViewModel.
                get(this);

        // Both helpers need viewModel assigned above, and the module observer also uses tabs and
        // adapter, which are set earlier.
        initializeAppModelView();

        handleAppModelView();

        pickScreen = true;

        // With pickScreen true, the first onResume selects the home tab anyway; zero also keeps
        // isNewSession true until onPause records a real time.
        timestamp = 0;

        // initialize nfc
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Single-top makes NFC tag dispatches reach this instance through onNewIntent instead of
        // starting a new activity. From Android 12 the intent must be mutable so the system can
        // add the tag extras.
        nfcIntent = PendingIntent.
                getActivity(this, 0, new Intent(this, getClass()).
                                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S? PendingIntent.FLAG_MUTABLE: 0);

        // Ad initialization completes asynchronously and is only logged; the banner request below
        // is issued without waiting for it.
        MobileAds.initialize(this, initializationStatus ->
                Logger.debug("#: ad initialized: status: %s", initializationStatus));

        AdRequest adRequest = new AdRequest.
                Builder().build();

        AdView adView = findViewById(R.id.ad_banner);

        adView.loadAd(adRequest);

        // add update listener
        UpdateManager.performUpdates(this, updateNotices ->
        {
            // show refresh menu if notices available
            invalidateOptionsMenu();

            // show notices popup
            NoticesDialog dialog = new NoticesDialog(this, updateNotices);

            // Not cancelable, so the back button and outside touches do not close the notices
            // dialog.
            dialog.setCancelable(false);

            dialog.show(getSupportFragmentManager(), "noticeDialog");
        });

        // initialize location manager
        locationManager = new LocationManager(this);

        // handle any export data or intent extras passed in
        Intent intent = getIntent();
        // These extras are put into the relaunch bundle by restartApp and carry alert and tracker
        // service state, which is handed back to the service clients after the restart.
        String busArrivalAlertServiceData = intent.getStringExtra("busArrivalAlertServiceData");
        String journeyTrackerServiceData = intent.getStringExtra("journeyTrackerServiceData");

        Logger.debug("#: busArrivalAlertServiceData: %s", busArrivalAlertServiceData);
        Logger.debug("#: journeyTrackerServiceData: %s", journeyTrackerServiceData);

        // handle alert service export data
        if (busArrivalAlertServiceData != null)
            BusArrivalAlertClient.importData(this, busArrivalAlertServiceData);

        // handle location tracking service export data
        if (journeyTrackerServiceData != null)
            JourneyTrackerClient.importData(this, journeyTrackerServiceData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // initialize to initial menu
        getMenuInflater().
                inflate(R.menu.main_menu, menu);

        // enable group dividers
        MenuCompat.setGroupDividerEnabled(menu, true);

        // Returning true shows the inflated menu; per-item visibility is decided later in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // handle "new notices" menu item
        menu.findItem(R.id.menu_item_notices).
                setVisible(NoticeManager.hasNotices(this));

        // Runs after each invalidateOptionsMenu, such as the one in the update callback, so the
        // notices item shows only while NoticeManager reports notices.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       if (item.getItemId() == R.id.menu_item_preferences)
       {
           Intent intent = new Intent(this, PreferencesActivity.class);

           // Started for a result so that onActivityResult can restart the app when the
           // preferences screen returns result code 1.
           startActivityForResult(intent, PREFERENCES_UPDATED);

           return true;
       }
       else if (item.getItemId() == R.id.menu_item_notices)
       {
           Intent intent = new Intent(this, NoticesActivity.class);

           startActivity(intent);

           return true;
       }
       else if (item.getItemId() == R.id.menu_item_privacy_policy)
       {
           PackageHelper.openWeb(this, getString(R.string.link_privacy_policy));

           return true;
       }
       else if (item.getItemId() == R.id.menu_item_share)
       {
           PackageHelper.shareApp(this);

           return true;
       }

       // Any other item id goes to the default handling.
       return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // preferences confirmed
        if (requestCode == PREFERENCES_UPDATED && resultCode == 1)
        {
            // restart app
            restartApp();
        }
    }

    @Override
    public void onRequestPermissionsResult
        (
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_LOCATION_SERVICES)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission was granted
                Logger.debug("#: location permission granted, restarting location requests..");

                // Zeroing the timestamp makes isNewSession true when onResume runs after the
                // prompt closes, so the home-screen selection and the location permission check
                // run again.
                timestamp = 0;
            }
            else
            {
                // permission denied
                Logger.debug("#: location permission denied.");
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // stop location updates
        locationManager.stopLocationUpdates();

        // stop gps bearing updates
        OrientationHelper.stopListening(this);

        // unregister bus arrival alert receiver
        BusArrivalAlertClient.unregisterReceiver(this);

        // unregister journey tracker alert receiver
        JourneyTrackerClient.unregisterReceiver(this);

        // stop observing network state
        networkStateObserver.stopObserving(this);

        // stop listening to nfc events while the app is in the background
        if (nfcAdapter != null && nfcAdapter.isEnabled())
            nfcAdapter.disableForegroundDispatch(this);

        // Recorded last so that isNewSession can measure how long the activity stayed in the
        // background.
        timestamp = TimeHelper.getCurrentTime().
                getTime();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // start receiving locations
        locationManager.startLocationUpdates(new LocationManager.LocationServiceListener()
            {
                @Override
                public void onLocationServiceEnabled()
                {
                    viewModel.setLocationServiceState(true);
                }

                @Override
                public void onLocationServiceDisabled()
                {
                    viewModel.setLocationServiceState(false);
                }
            },
            location -> viewModel.setLocation(location));

        // start observing network state
        networkStateObserver.startObserving(this, viewModel.getNetworkState());

        // (re)start gps bearing updates
        OrientationHelper.startListening(this);

        // (re)register bus arrival alert receiver
        BusArrivalAlertClient.registerReceiver(this);

        // (re)register journey tracker alert receiver
        JourneyTrackerClient.registerReceiver(this);

        // (re)start listening for nfc events
        if (nfcAdapter != null && nfcAdapter.isEnabled() && nfcIntent != null)
        {
            // The tech list limits dispatch to tags exposing IsoDep; matched tags arrive through
            // onNewIntent because the pending intent reopens this activity as single-top.
            String[][] techList = new String[][]{new String[]{IsoDep.class.getName()}};

            nfcAdapter.
                    enableForegroundDispatch(this, nfcIntent, null, techList);
        }

        // handle timeout and redirect back to home screen (preference value)
        if (pickScreen || isNewSession())
        {
            // Cleared so that later resumes reset the tab only when isNewSession reports the
            // timeout has passed.
            pickScreen = false;

            String homeScreen;

            // Extras on the latest intent take priority over the saved preference: a bus stop id
            // selects nearby stops and a service number selects the guide.
            String busStopId = getIntent().
                    getStringExtra("busStopId");

            String serviceNumber = getIntent().
                    getStringExtra("serviceNumber");

            // navigate to bus stop
            if (busStopId != null)
            {
                Logger.debug("#: busStopId: %s", busStopId);

                homeScreen = "nearby_stops";
            }
            // navigate to bus service
            else if (serviceNumber != null)
            {
                Logger.debug("#: serviceNumber: %s", serviceNumber);

                homeScreen = "guide";
            }
            // load saved home screen preference
            else
            {
                // getHomeScreen prefers a "view" intent extra and otherwise reads the stored
                // preference.
                homeScreen = getHomeScreen();

                Logger.debug("#: homeScreen: %s", homeScreen);
            }

            // change old "nearest_stop" preference to "nearby_stops", since this feature is only available in bus arrival separate view
            if ("nearest_stop".equals(homeScreen) && !Preferences.isShowArrivalInSeparateView(this))
            {
                // The rewrite is persisted, so later launches read "nearby_stops" directly.
                Preferences.setHomeScreen(this, "nearby_stops");

                homeScreen = "nearby_stops";
            }

            int index;

            // Each known screen name maps to an index, and unknown names map to -1.
            switch(homeScreen)
            {
                case "journey_listing":
                    index = 0;
                    break;
                case "relevant_journey":
                    index = 1;
                    break;
                case "guide":
                    index = 2;
                    break;
                case "track_details":
                    index = 3;
                    break;
                case "nearby_stops":
                    index = 4;
                    break;
                case "nearest_stop":
                    index = 5;
                    break;
                case "bookmarks":
                    index = 6;
                    break;
                case "recent":
                    index = 7;
                    break;
                case "search":
                    index = 8;
                    break;
                case "scan":
                    index = 9;
                    break;
                case "map":
                    index = 10;
                    break;
                default:
                    index = -1;
                    break;
            }

            // navigate to the tab of the home screen
            switch (index)
            {
                // Indices 0 and 1 both open the journey tab, 2 the guide and 3 tracking;
                // everything else, including -1, falls to the arrival tab. For example,
                // "bookmarks" gives 6 and "nearest_stop" gives 5, and both select the arrival tab.
                case 0:
                    tabs.getTabAt(adapter.getJourneyIndex()).select();
                    break;
                case 1:
                    tabs.getTabAt(adapter.getJourneyIndex()).select();
                    break;
                case 2:
                    tabs.getTabAt(adapter.getGuideIndex()).select();
                    break;
                case 3:
                    tabs.getTabAt(adapter.getTrackIndex()).select();
                    break;
                default:
                    tabs.getTabAt(adapter.getArrivalIndex()).select();
                    break;
            }

            // The permission is requested only when tracking is enabled in preferences, and only
            // on resumes that pick a home screen.
            if (Preferences.isLocationTrackingEnabled(this))
                // request for location permission if necessary
                LocationHelper.requestForPermissionIfRequired(this, PERMISSIONS_REQUEST_LOCATION_SERVICES);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // required to ensure this activity has the latest intent,
        // which was received just before this function is called
        setIntent(intent);

        // gets bus stop code from widget click
        String busStopId = intent.getStringExtra("busStopId");

        // gets bus service number from widget click
        String serviceNumber = intent.getStringExtra("serviceNumber");

        // gets home screen from widget click (for now only track details)
        String homeScreen = intent.getStringExtra("homeScreen");

        Logger.debug("#: busStopId: %s", intent.getStringExtra("busStopId"));
        Logger.debug("#: serviceNumber: %s", intent.getStringExtra("serviceNumber"));
        Logger.debug("#: homeScreen: %s", intent.getStringExtra("homeScreen"));

        // A tag dispatch takes precedence; the navigation extras are examined only when no tag is
        // attached.
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG))
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // The callback separates three outcomes: an unsupported card, a failed read reported
            // as a null card, and a successful read shown in a balance dialog.
            ReadCardAsyncTask task = new ReadCardAsyncTask(tag, (card, notSupported) ->
            {
                // show not supported message
                if (notSupported)
                    SnackbarHelper.show(this, getString(R.string.msg_card_not_supported));
                // show problem reading card message
                else if (card == null)
                    SnackbarHelper.show(this, getString(R.string.msg_problem_reading_card));
                // show card balance dialog
                else
                {
                    CardBalanceDialog dialog = new CardBalanceDialog(card);

                    dialog.show(getSupportFragmentManager(), "cardBalanceDialog");
                }
            });

            task.execute();
        }
        else
        {
            if (busStopId != null || serviceNumber != null || homeScreen != null)
            {
                Logger.debug("#: extra parameter detected, update timestamp to prevent resetting to home screen ..");

                // onNewIntent runs before onResume, so a fresh timestamp gives a difference of 0
                // minutes and isNewSession stays false. Without it, a widget click after a long
                // absence would be replaced by the home-screen tab.
                timestamp = TimeHelper.getCurrentTime().
                        getTime();

                // Only one extra is acted on, checked in the order bus stop, service number, home
                // screen.
                if (busStopId != null)
                {
                    Logger.debug("#: busStopId: %s", busStopId);

                    // Ids not found in the DataMall data fall back to the bus stop listing or the
                    // guide instead of a detail view.
                    if (DataMall.existsBusStop(this, busStopId))
                        viewModel.navigateToBusStop(this, busStopId);
                    else
                    {
                        Logger.error("#: cannot find bus stop: %s", busStopId);

                        viewModel.navigateToBusStopListing();
                    }
                }
                else if (serviceNumber != null)
                {
                    Logger.debug("#: serviceNumber: %s", serviceNumber);

                    if (DataMall.existsBusService(this, serviceNumber))
                        viewModel.navigateToBusService(serviceNumber);
                    else
                    {
                        Logger.error("#: cannot find bus service: %s", serviceNumber);

                        viewModel.navigateToGuide();
                    }
                }
                else
                {
                    Logger.debug("#: homeScreen: %s", homeScreen);

                    // This branch is reached only when both other extras are null, so the
                    // enclosing check ensures homeScreen is non-null here; only "track_details" is
                    // acted on.
                    if (homeScreen.equals("track_details"))
                        viewModel.trackAndNavigateToTrackDetails();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // handle nested fragments that require backward navigation to the first screen
        Logger.debug("#: tab: %d arrival level: %d guide level %d", tabs.getSelectedTabPosition(), viewModel.getArrivalSearchBackButtonLevelAsInteger(), viewModel.getGuideSearchBackButtonLevelAsInteger());

        // The checks run in order, and at most one nested back level is reset per press. Only when
        // no level is open on the current tab does the press reach the default back handling.
        if (tabs.getSelectedTabPosition() == adapter.getArrivalIndex() && viewModel.getArrivalSearchBackButtonLevelAsInteger() > 0)
            // reset arrival search back button level
            viewModel.setArrivalSearchBackButtonLevel(0);
        else if (tabs.getSelectedTabPosition() == adapter.getArrivalIndex() && viewModel.getArrivalScanBackButtonLevelAsInteger() > 0)
            // reset arrival scan back button level
            viewModel.setArrivalScanBackButtonLevel(0);
        else if (tabs.getSelectedTabPosition() == adapter.getGuideIndex() && viewModel.getGuideSearchBackButtonLevelAsInteger() > 0)
            // reset guide search back button level
            viewModel.setGuideSearchBackButtonLevel(0);
        // otherwise use the default back behaviour
        else
            super.onBackPressed();
    }

    private void initializeAppModelView()
    {
        // clear bus stop id that gets loaded from bundle when phone becomes inactive
        viewModel.setBusStopId(null);
    }

    private void handleAppModelView()
    {
        // observe change of selected module
        viewModel.getModule().observe(this, module ->
        {
            Logger.debug("#: switching module: %s", module);

            // Module names other than the four listed are ignored and leave the current tab
            // selected.
            switch (module)
            {
                case "journey":
                    tabs.getTabAt(adapter.getJourneyIndex()).select();
                    break;
                case "arrival":
                    tabs.getTabAt(adapter.getArrivalIndex()).select();
                    break;
                case "guide":
                    tabs.getTabAt(adapter.getGuideIndex()).select();
                    break;
                case "track":
                    tabs.getTabAt(adapter.getTrackIndex()).select();
                    break;
            }
        });
    }

    /**
     * The caller's listener is invoked through a logging wrapper once LocationManager delivers the
     * latest location.
     */
    public void requestCurrentLocation(LocationManager.LocationListener locationListener)
    {
        // request the latest location
        locationManager.requestLatestLocation(location ->
            {
                Logger.debug("#: LocationManager returned location: %f, %f", location.getLatitude(), location.getLongitude());

                locationListener.onLocationAvailable(location);
            });
    }

    public Location getLocation()
    {
        return locationManager.getLocation();
    }

    /**
     * Whole minutes since the last pause, found by integer division, must exceed the configured
     * timeout. With a 30-minute timeout, 30 min 59 s away gives 30 and keeps the session, while 31
     * minutes gives 31 and starts a new one. A zero timestamp measures from the epoch and so
     * practically always reports a new session.
     */
    public boolean isNewSession()
    {
        long now = TimeHelper.getCurrentTime().
                getTime();

        long diff = (now - timestamp) / (1000 * 60);

        Logger.debug("#: minutes since last visited: %d, last visited: %d, session timeout: %d min", diff, timestamp, Configurations.getSessionTimeoutInMinutes());

        return diff > Configurations.getSessionTimeoutInMinutes();
    }

    /**
     * A "view" extra on the current intent overrides the stored home-screen preference.
     */
    public String getHomeScreen()
    {
        String intentHomeScreen = getIntent().
                getStringExtra("view");

        Logger.debug("#: intent.extra.view: %s preference.homeScreen: %s", intentHomeScreen, Preferences.getHomeScreen(this));

        return intentHomeScreen != null? intentHomeScreen: Preferences.getHomeScreen(this);
    }

    /**
     * Journey tracking is enabled in the location manager before the view model is handed the
     * tracker info.
     */
    public void startJourneyTrackingAndNavigateToTrackDetails(JourneyTrackerInfo info)
    {
        locationManager.enableJourneyTracking();

        viewModel.trackAndNavigateToTrackDetails(info);
    }

    public void startJourneyTracking(JourneyTrackerInfo info)
    {
        locationManager.enableJourneyTracking();

        viewModel.track(info);
    }

    /**
     * Disables journey tracking in the location manager only.
     */
    public void stopJourneyTracking()
    {
        locationManager.disableJourneyTracking();
    }

    /**
     * Asks the alert service and then the tracker service for export data, each request nested
     * inside the previous callback, so the relaunch starts only after both have answered. Null
     * exports are left out of the bundle. The bundle keys match the extras that onCreate imports
     * after the relaunch.
     */
    public void restartApp()
    {
        Bundle bundle = new Bundle();

        Logger.debug("#: checking if alert service has export ..");

        // check if bus arrival alert service has export
        BusArrivalAlertClient.exportData(this, arrivalAlertServiceData ->
        {
            if (arrivalAlertServiceData != null)
            {
                Logger.debug("#: registering alert export data ..");

                bundle.putString("busArrivalAlertServiceData", arrivalAlertServiceData);
            }

            Logger.debug("#: checking if tracking service has export ..");

            // check if location tracking service has export
            JourneyTrackerClient.exportData(this, trackingServiceData ->
            {
                if (trackingServiceData != null)
                {
                    Logger.debug("#: registering tracking export data ..");

                    bundle.putString("journeyTrackerServiceData", trackingServiceData);
                }

                Logger.debug("#: begin restarting app ..");

                // restart app with optional export data
                PackageHelper.restartApp(this, bundle);
            });
        });
    }
}
