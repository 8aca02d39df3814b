/*
 * Holds the screen state that the app's views share, as LiveData they observe. This covers device
 * status (network, location service, last location), which module is shown (arrival, journey,
 * guide, track), the sub-view inside each module, and the current selection: bus stop, journey,
 * service number, route position or tracking info. The navigate and track methods combine the
 * plain setters. Each one that changes the module writes it last, so an observer reacting to a
 * module change finds the sub-view, selection and visibility flags already updated. All setters
 * use setValue, which LiveData requires to be called on the main thread.
 */
package com.lorvavex.mybuskaki.viewmodel;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.UUID;

public class AppViewModel extends ViewModel {

    /**
     * Values for the module LiveData; the navigate methods pick one of these to switch the visible
     * module.
     */
    public static final String MODULE_ARRIVAL = "arrival";
    public static final String MODULE_JOURNEY = "journey";
    public static final String MODULE_GUIDE = "guide";
    public static final String MODULE_TRACK = "track";

    /**
     * Sub-view names within the arrival module. The listing constants of every module share the
     * value "list", so a view value only has meaning next to the LiveData it was stored in.
     */
    public static final String ARRIVAL_VIEW_BUS_STOP_LIST = "list";
    public static final String ARRIVAL_VIEW_BUS_STOP = "bus_stop";
    public static final String ARRIVAL_VIEW_OPPOSITE_BUS_STOP = "opposite_bus_stop";
    public static final String ARRIVAL_VIEW_MAP = "map";

    public static final String JOURNEY_VIEW_LISTING = "list";
    public static final String JOURNEY_VIEW_DETAILS = "details";

    public static final String GUIDE_VIEW_LISTING = "list";
    public static final String GUIDE_VIEW_BUS_SERVICE = "bus_service";

    public static final String TRACK_VIEW_LISTING = "list";
    public static final String TRACK_VIEW_DETAILS = "details";

    /**
     * ViewModelProvider keeps one instance per ViewModelStoreOwner. Callers that pass the same
     * owner, such as fragments passing their activity, share this state, while a fragment passing
     * itself gets a separate copy.
     */
    public static AppViewModel get(ViewModelStoreOwner owner) {
        return new ViewModelProvider(owner).get(AppViewModel.class);
    }

    /**
     * Every LiveData starts empty, so getValue returns null until the first set; observers and the
     * AsInteger getters must handle that.
     */
    private final MutableLiveData<String> networkState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> locationServiceState = new MutableLiveData<>();

    /**
     * Holds one of the MODULE_ constants once navigation has happened.
     */
    private final MutableLiveData<String> module = new MutableLiveData<>();

    private final MutableLiveData<String> busStopId = new MutableLiveData<>();
    private final MutableLiveData<String> oppositeBusStopId = new MutableLiveData<>();
    private final MutableLiveData<String> busStopSearchKeywords = new MutableLiveData<>();
    private final MutableLiveData<String> arrivalView = new MutableLiveData<>();
    private final MutableLiveData<Boolean> busStopViewVisible = new MutableLiveData<>();
    private final MutableLiveData<Boolean> oppositeBusStopViewVisible = new MutableLiveData<>();


    /**
     * Journey state: the selected journey id, which sub-view is showing, whether the details view
     * exists, and a refresh token for the listing.
     */
    private final MutableLiveData<String> journeyId = new MutableLiveData<>();
    private final MutableLiveData<String> journeyView = new MutableLiveData<>();
    private final MutableLiveData<Boolean> journeyDetailsViewVisible = new MutableLiveData<>();
    private final MutableLiveData<String> journeyListingViewState = new MutableLiveData<>();

    private final MutableLiveData<String> serviceNumber = new MutableLiveData<>();
    private final MutableLiveData<String> guideView = new MutableLiveData<>();
    private final MutableLiveData<Boolean> busServiceViewVisible = new MutableLiveData<>();
    private final MutableLiveData<RoutePosition> routePosition = new MutableLiveData<>();
    private final MutableLiveData<String> recentBusStopId = new MutableLiveData<>();
    private final MutableLiveData<String> bookmarksState = new MutableLiveData<>();
    private final MutableLiveData<String> homeScreen = new MutableLiveData<>();
    private final MutableLiveData<Integer> arrivalSearchBackButtonLevel = new MutableLiveData<>(); // determine when to use back & close functions in the search bar
    private final MutableLiveData<Integer> arrivalScanBackButtonLevel = new MutableLiveData<>(); // determine when to use back & close functions in the scan bus stop bar
    private final MutableLiveData<Integer> guideSearchBackButtonLevel = new MutableLiveData<>(); // determine when to use back & close functions in the guide search bar
    private final MutableLiveData<Integer> selectServiceSearchBackButtonLevel = new MutableLiveData<>(); // determine when to use back & close functions in the select service search bar

    private final MutableLiveData<Boolean> trackDetailsViewVisible = new MutableLiveData<>();
    private final MutableLiveData<String> trackView = new MutableLiveData<>();
    /**
     * Tracking state fed by the track methods and by whatever code reports stops, distance, state
     * and alerts.
     */
    private final MutableLiveData<JourneyTrackerInfo> trackInfo = new MutableLiveData<>();
    private final MutableLiveData<String> trackDestination = new MutableLiveData<>();
    private final MutableLiveData<JourneyTrackerModel.StopsAndDistanceInfo> trackStopsAndDistanceToDestination = new MutableLiveData<>();
    private final MutableLiveData<Integer> trackState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> trackAlert = new MutableLiveData<>();
    private final MutableLiveData<String> journeyTrackingHistoryViewState = new MutableLiveData<>();
    private final MutableLiveData<Location> location = new MutableLiveData<>();

    /**
     * Returns the mutable type, unlike most getters, so callers may also set or post the value
     * directly.
     */
    public MutableLiveData<Boolean> getLocationServiceState() {
        return locationServiceState;
    }

    public void setLocationServiceState(boolean state) {
        this.locationServiceState.setValue(state);
    }

    /**
     * Has no setter in this class, so writers must use the returned MutableLiveData itself.
     */
    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    public void setModule(String module) {
        this.module.setValue(module);
    }

    public LiveData<String> getModule() {
        return module;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId.setValue(busStopId);
    }

    public LiveData<String> getBusStopId() {
        return busStopId;
    }

    public void setOppositeBusStopId(String oppositeBusStopId) {
        this.oppositeBusStopId.setValue(oppositeBusStopId);
    }

    public LiveData<String> getOppositeBusStopId() {
        return oppositeBusStopId;
    }

    public LiveData<String> getBusStopSearchKeywords() {
        return busStopSearchKeywords;
    }

    public void setBusStopSearchKeywords(String busStopSearchKeywords) {
        this.busStopSearchKeywords.setValue(busStopSearchKeywords);
    }

    public void setArrivalView(String arrivalView) {
        this.arrivalView.setValue(arrivalView);
    }

    public LiveData<String> getArrivalView() {
        return arrivalView;
    }

    public void setBusStopViewVisible(boolean busStopViewVisible) {
        this.busStopViewVisible.setValue(busStopViewVisible);
    }

    public LiveData<Boolean> getBusStopViewVisible() {
        return busStopViewVisible;
    }

    public void setOppositeBusStopViewVisible(boolean oppositeBusStopViewVisible) {
        this.oppositeBusStopViewVisible.setValue(oppositeBusStopViewVisible);
    }

    public LiveData<Boolean> getOppositeBusStopViewVisible() {
        return oppositeBusStopViewVisible;
    }

    public void setJourneyId(String journeyId) {
        this.journeyId.setValue(journeyId);
    }

    public LiveData<String> getJourneyId() {
        return journeyId;
    }

    public void setJourneyView(String journeyView) {
        this.journeyView.setValue(journeyView);
    }

    public LiveData<String> getJourneyView() {
        return journeyView;
    }

    public void setJourneyDetailsViewVisible(boolean journeyDetailsViewVisible) {
        this.journeyDetailsViewVisible.setValue(journeyDetailsViewVisible);
    }

    public LiveData<Boolean> getJourneyDetailsViewVisible() {
        return journeyDetailsViewVisible;
    }

    public void setJourneyListingViewState(String journeyListingViewState) {
        this.journeyListingViewState.setValue(journeyListingViewState);
    }

    public LiveData<String> getJourneyListingViewState() {
        return journeyListingViewState;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber.setValue(serviceNumber);
    }

    public LiveData<String> getServiceNumber() {
        return serviceNumber;
    }

    public void setGuideView(String guideView) {
        this.guideView.setValue(guideView);
    }

    public LiveData<String> getGuideView() {
        return guideView;
    }

    public void setBusServiceViewVisible(boolean busServiceViewVisible) {
        this.busServiceViewVisible.setValue(busServiceViewVisible);
    }

    public LiveData<Boolean> getBusServiceViewVisible() {
        return busServiceViewVisible;
    }

    public void setRoutePosition(RoutePosition position) {
        this.routePosition.setValue(position);
    }

    public LiveData<RoutePosition> getRoutePosition() {
        return routePosition;
    }

    public void setRecentBusStopId(String recentBusStopId) {
        this.recentBusStopId.setValue(recentBusStopId);
    }

    public LiveData<String> getRecentBusStopId() {
        return recentBusStopId;
    }

    public void setBookmarksState(String bookmarksState) {
        this.bookmarksState.setValue(bookmarksState);
    }

    public LiveData<String> getBookmarksState() {
        return bookmarksState;
    }

    public void setHomeScreen(String homeScreen) {
        this.homeScreen.setValue(homeScreen);
    }

    public LiveData<String> getHomeScreen() {
        return homeScreen;
    }

    public LiveData<Integer> getArrivalSearchBackButtonLevel() {
        return arrivalSearchBackButtonLevel;
    }

    /**
     * Falls back to 0 when nothing has been set yet, because the LiveData holds null until the
     * first setArrivalSearchBackButtonLevel call.
     */
    public int getArrivalSearchBackButtonLevelAsInteger() {
        return arrivalSearchBackButtonLevel.getValue() != null ? arrivalSearchBackButtonLevel.getValue() : 0;
    }

    public void setArrivalSearchBackButtonLevel(int level) {
        arrivalSearchBackButtonLevel.setValue(level);
    }

    public LiveData<Integer> getArrivalScanBackButtonLevel() {
        return arrivalScanBackButtonLevel;
    }

    /**
     * Same null-to-0 fallback as the arrival search level.
     */
    public int getArrivalScanBackButtonLevelAsInteger() {
        return arrivalScanBackButtonLevel.getValue() != null ? arrivalScanBackButtonLevel.getValue() : 0;
    }

    public void setArrivalScanBackButtonLevel(int level) {
        arrivalScanBackButtonLevel.setValue(level);
    }

    public LiveData<Integer> getGuideSearchBackButtonLevel() {
        return guideSearchBackButtonLevel;
    }

    /**
     * Same null-to-0 fallback for the guide search bar.
     */
    public int getGuideSearchBackButtonLevelAsInteger() {
        return guideSearchBackButtonLevel.getValue() != null ? guideSearchBackButtonLevel.getValue() : 0;
    }

    public void setGuideSearchBackButtonLevel(int level) {
        guideSearchBackButtonLevel.setValue(level);
    }

    public LiveData<Integer> getSelectServiceSearchBackButtonLevel() {
        return selectServiceSearchBackButtonLevel;
    }

    /**
     * Same null-to-0 fallback for the select service search bar.
     */
    public int getSelectServiceSearchBackButtonLevelAsInteger() {
        return selectServiceSearchBackButtonLevel.getValue() != null ? selectServiceSearchBackButtonLevel.getValue() : 0;
    }

    public void setSelectServiceSearchBackButtonLevel(int level) {
        selectServiceSearchBackButtonLevel.setValue(level);
    }

    public LiveData<Boolean> getTrackDetailsViewVisible() {
        return trackDetailsViewVisible;
    }

    public void setTrackDetailsViewVisible(boolean trackDetailsViewVisible) {
        this.trackDetailsViewVisible.setValue(trackDetailsViewVisible);
    }

    public void setTrackView(String trackView) {
        this.trackView.setValue(trackView);
    }

    public LiveData<String> getTrackView() {
        return trackView;
    }

    public LiveData<JourneyTrackerInfo> getTrackInfo() {
        return trackInfo;
    }

    public void setTrackInfo(JourneyTrackerInfo trackInfo) {
        this.trackInfo.setValue(trackInfo);
    }

    public LiveData<String> getTrackDestination() {
        return trackDestination;
    }

    public void setTrackDestination(String trackDestination) {
        this.trackDestination.setValue(trackDestination);
    }

    public LiveData<JourneyTrackerModel.StopsAndDistanceInfo> getTrackStopsAndDistanceToDestination() {
        return trackStopsAndDistanceToDestination;
    }

    public void setTrackStopsAndDistanceToDestination(JourneyTrackerModel.StopsAndDistanceInfo trackStopsAndDistanceToDestination) {
        this.trackStopsAndDistanceToDestination.setValue(trackStopsAndDistanceToDestination);
    }

    public LiveData<Integer> getTrackState() {
        return trackState;
    }

    public void setTrackState(int state) {
        // Writes only when the value changes, because LiveData notifies observers on every
        // setValue, even when the value is equal. The null check comes first so that comparing an
        // unset value does not unbox null. For example, setTrackState(2) twice notifies once, and
        // a later setTrackState(3) notifies again.
        if (this.trackState.getValue() == null || this.trackState.getValue() != state) {
            this.trackState.setValue(state);
        }
    }

    public LiveData<Boolean> getTrackAlert() {
        return trackAlert;
    }

    public void setTrackAlert(boolean trackAlert) {
        this.trackAlert.setValue(trackAlert);
    }

    public LiveData<String> getJourneyTrackingHistoryViewState() {
        return journeyTrackingHistoryViewState;
    }

    public void setJourneyTrackingHistoryViewState(String journeyTrackingHistoryViewState) {
        this.journeyTrackingHistoryViewState.setValue(journeyTrackingHistoryViewState);
    }

    public LiveData<Location> getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location.setValue(location);
    }

    /**
     * The stored preference decides the route. Either the bus stop gets its own arrival view (with
     * the opposite stop looked up), or the arrival listing is opened with the id used as a search
     * filter.
     */
    public void navigateToBusStop(final Context context, final String busStopId) {

        Logger.debug("#: bus stop id: %s", busStopId);

        // The preference is read on every call, so a change takes effect on the next navigation.
        if (Preferences.isShowArrivalInSeparateView(context)) {

            // show and hide bus stop, bus stop code and opposite bus stop (if available) views,
            // then switch to it
            setBusStopViewVisible(true);
            // The visibility flag and the id are set before the view switch, so the bus stop view
            // has its id once it becomes the current arrival view.
            setBusStopId(busStopId);

            // When no opposite stop is found, the opposite view is hidden and its id set to null.
            // Without this, the opposite view would keep showing the previous stop's counterpart.
            final BusStop oppositeBusStop = DataMall.findOppositeBusStopOrNull(context, busStopId);
            if (oppositeBusStop != null) {
                setOppositeBusStopViewVisible(true);
                setOppositeBusStopId(oppositeBusStop.getBusStopId());
            } else {
                setOppositeBusStopViewVisible(false);
                setOppositeBusStopId(null);
            }

            setArrivalView(ARRIVAL_VIEW_BUS_STOP);
            setModule(MODULE_ARRIVAL);

        } else {
            // The bus stop id goes into the search keywords rather than busStopId, so in this mode
            // the listing filters on the id and the stored bus stop stays unchanged.
            setBusStopSearchKeywords(busStopId);
            setArrivalView(ARRIVAL_VIEW_BUS_STOP_LIST);
            setModule(MODULE_ARRIVAL);
        }

    }

    /**
     * Switches back to the bus stop view without touching busStopId, so it shows whatever stop the
     * context-taking overload stored last.
     */
    public void navigateToBusStop() {
        setArrivalView(ARRIVAL_VIEW_BUS_STOP);
        setModule(MODULE_ARRIVAL);
    }

    /**
     * Reuses the oppositeBusStopId set earlier; nothing here checks that one exists.
     */
    public void navigateToOppositeBusStop() {
        setArrivalView(ARRIVAL_VIEW_OPPOSITE_BUS_STOP);
        setModule(MODULE_ARRIVAL);
    }

    public void navigateToMap() {
        setArrivalView(ARRIVAL_VIEW_MAP);
        setModule(MODULE_ARRIVAL);
    }

    public void navigateToBusStopListing() {
        setArrivalView(ARRIVAL_VIEW_BUS_STOP_LIST);
        setModule(MODULE_ARRIVAL);
    }

    public void navigateToJourneyListing() {
        setJourneyView(JOURNEY_VIEW_LISTING);
        setModule(MODULE_JOURNEY);
    }

    /**
     * Marks the details view as present and selects the journey. The id is set after the view
     * value but before the module, so module observers see both.
     */
    public void navigateToJourney(String journeyId) {
        setJourneyDetailsViewVisible(true);
        setJourneyView(JOURNEY_VIEW_DETAILS);
        setJourneyId(journeyId);
        setModule(MODULE_JOURNEY);
    }

    /**
     * Returns to the details view for the journey already stored in journeyId.
     */
    public void navigateToJourney() {
        setJourneyView(JOURNEY_VIEW_DETAILS);
        setModule(MODULE_JOURNEY);
    }

    /**
     * Clears the details flag as well as switching back to the listing, unlike
     * navigateToJourneyListing, which leaves the details view marked visible.
     */
    public void hideJourneyAndNavigateToJourneyListing() {
        setJourneyDetailsViewVisible(false);
        setJourneyView(JOURNEY_VIEW_LISTING);
        setModule(MODULE_JOURNEY);
    }

    public void refreshJourneyListing() {
        // Stores a new random string on each call. The value carries no data; its change is what
        // tells listing observers to reload.
        setJourneyListingViewState(UUID.randomUUID().toString());
    }

    /**
     * Does the same as navigateToGuide: both select the guide listing.
     */
    public void navigateToBusServiceListing() {
        setGuideView(GUIDE_VIEW_LISTING);
        setModule(MODULE_GUIDE);
    }

    public void navigateToGuide() {
        setGuideView(GUIDE_VIEW_LISTING);
        setModule(MODULE_GUIDE);
    }

    public void navigateToBusService() {
        setGuideView(GUIDE_VIEW_BUS_SERVICE);
        setModule(MODULE_GUIDE);
    }

    /**
     * Sets the visibility flag and service number before the view and module, so the bus service
     * view has its service when the guide module shows it.
     */
    public void navigateToBusService(String serviceNumber) {
        setBusServiceViewVisible(true);
        setServiceNumber(serviceNumber);
        setGuideView(GUIDE_VIEW_BUS_SERVICE);
        setModule(MODULE_GUIDE);
    }

    public void gotoRoute(String busStopId, int visit) {
        // Creates a new RoutePosition on each call, so observers are notified even for a repeated
        // stop and visit. It does not change the module or guide view.
        routePosition.setValue(new RoutePosition(busStopId, visit));
    }

    public void trackAndNavigateToTrackListing() {
        // Only switches view and module; the tracking info is left as it is.
        setTrackView(TRACK_VIEW_LISTING);
        setModule(MODULE_TRACK);
    }

    public void trackAndNavigateToTrackDetails() {
        setTrackView(TRACK_VIEW_DETAILS);
        setModule(MODULE_TRACK);
    }

    /**
     * Stores the tracker info and marks the details view visible before switching to it, so the
     * details view has data once the track module appears.
     */
    public void trackAndNavigateToTrackDetails(JourneyTrackerInfo model) {
        setTrackInfo(model);
        setTrackDetailsViewVisible(true);
        setTrackView(TRACK_VIEW_DETAILS);
        setModule(MODULE_TRACK);
    }

    public void track(JourneyTrackerInfo info) {
        // Stores the info and marks details visible without changing module or view, so tracking
        // can start while another module stays on screen.
        setTrackInfo(info);
        setTrackDetailsViewVisible(true);
    }

}
