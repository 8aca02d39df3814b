/*
 * Shows one of three exclusive sub-panels inside a RelativeLayout: a row of links (nearby,
 * bookmarks, recent), a keyword search box, or a camera scanner that reads bus stop ids. The host
 * registers callbacks through the on… setters, and the panel invokes them as the user switches
 * panels, types or scans. currentView records the active panel, so the host must forward onResume
 * and onPause for the camera to be started and released. The host must also call initializeScanner
 * before any camera preview can actually run. When a view model is set, the exit buttons only
 * lower its back-button level and do not close a panel themselves.
 */
package com.lorvavex.mybuskaki.ui.views;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusStopIdOCRScanner;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.VibrateHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class ArrivalSearchPanelView extends RelativeLayout {
    /**
     * Values held in currentView: VIEW_LINKS is set at creation and by the select/close methods,
     * VIEW_SEARCH by selectSearch and performSearch, and VIEW_SCAN by startScanner and selectScan.
     */
    private static final int VIEW_LINKS = 1;
    private static final int VIEW_SEARCH = 2;
    private static final int VIEW_SCAN = 3;
    private TextView nearbyLink;
    private TextView bookmarksLink;
    private TextView recentLink;
    private View nearbyLinkSeparator;
    private View bookmarksLinkSeparator;
    private TextView settingsLink;
    private ImageView searchButton;
    private ImageView exitSearchButton;
    private EditText searchKeywords;
    private ImageView scanButton;
    private ImageView exitScanButton;
    private View linksPanel;
    private View searchPanel;
    private View scanPanel;
    private View previewContainer;
    private View previewUnavailableContainer;
    private TextView previewUnavailableMessage;
    /**
     * Host callbacks, each holding a single listener that stays null until its on… setter is
     * called.
     */
    private Runnable onNearbyLinkClickedListener;
    private Runnable onBookmarksLinkClickedListener;
    private Runnable onRecentLinkClickedListener;
    private Runnable onSearchButtonClickedListener;
    private OnSearchKeywordsEnterListener onSearchKeywordsEnterListener;
    private Runnable onScanButtonClickedListener;
    private OnScanBusStopIdDetectedListener onScanBusStopIdDetectedListener;
    /**
     * Optional; while it is null, the exit buttons call closeSearch or closeScan directly instead
     * of changing a back-button level.
     */
    private AppViewModel viewModel;
    /**
     * Stays null until initializeScanner runs; startScanner and stopScanner skip the camera calls
     * while it is null.
     */
    private BusStopIdOCRScanner scanner;
    private PreviewView previewView;
    private ImageView scanDetected;
    private View bottomLine;
    private int currentView;

    public ArrivalSearchPanelView(Context context) {
        super(context);
        createView();
    }

    public ArrivalSearchPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView();
    }

    public ArrivalSearchPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView();
    }

    /**
     * Restarts the camera only when the scan panel was active; onPause stops it without changing
     * currentView, so a later resume knows to restart it.
     */
    public void onResume() {
        if (currentView == VIEW_SCAN) {
            startScanner();
        }
    }

    public void onPause() {
        Logger.debug("#: current view: %d", currentView);
        if (currentView == VIEW_SCAN) {
            stopScanner();
        }
    }

    /**
     * Inflating with this as the root attaches the layout to the panel itself, so every later
     * lookup searches the panel's own children. After the lookups, this method wires all the
     * listeners and starts in links mode.
     */
    public void createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.view_arrival_search_panel, this);

        this.linksPanel = view.findViewById(R.id.links_container);
        this.searchPanel = view.findViewById(R.id.search_container);
        this.scanPanel = view.findViewById(R.id.scan_container);
        this.nearbyLink = view.findViewById(R.id.nearby_link);
        this.bookmarksLink = view.findViewById(R.id.bookmarks_link);
        this.recentLink = view.findViewById(R.id.terminals_link);
        this.searchButton = view.findViewById(R.id.search_button);
        this.exitSearchButton = view.findViewById(R.id.exit_search_button);
        this.searchKeywords = view.findViewById(R.id.search_keywords);
        this.scanButton = view.findViewById(R.id.scan_button);
        this.exitScanButton = view.findViewById(R.id.exit_scan_button);
        this.previewView = findViewById(R.id.preview_view);
        this.scanDetected = findViewById(R.id.scan_detected);
        this.previewContainer = findViewById(R.id.preview_container);
        this.previewUnavailableContainer = findViewById(R.id.preview_unavailable_container);
        this.previewUnavailableMessage = findViewById(R.id.preview_unavailable_message);
        this.settingsLink = findViewById(R.id.settings_link);
        this.bookmarksLinkSeparator = findViewById(R.id.bookmarks_link_separator);
        this.nearbyLinkSeparator = findViewById(R.id.nearby_link_separator);
        this.bottomLine = findViewById(R.id.bottom_line);

        // The delayed transition must begin before the visibility changes, or the slide from the
        // end edge would not animate them. Sending "" first clears any earlier results before the
        // search box gets focus and the keyboard.
        this.searchButton.setOnClickListener(v -> {
            Transition t = new Slide(Gravity.END);
            t.addTarget(searchPanel);

            TransitionManager.beginDelayedTransition(view, t);

            linksPanel.setVisibility(GONE);
            searchPanel.setVisibility(VISIBLE);
            scanPanel.setVisibility(GONE);

            onSearchKeywordsEnterListener.onSearchKeywordsEnter("");

            if (onSearchButtonClickedListener != null) {
                onSearchButtonClickedListener.run();
            }

            searchKeywords.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchKeywords, InputMethodManager.SHOW_IMPLICIT);

            if (viewModel != null) {
                Logger.debug("#: incrementing back button level to 1");
                viewModel.setArrivalSearchBackButtonLevel(1);
            }
        });

        // With a view model, this only sets the back-button level to 0 and does not call
        // closeSearch here; without one, it closes the search directly.
        this.exitSearchButton.setOnClickListener(v -> {
            if (viewModel != null) {
                Logger.debug("#: decrementing back button level to 0");
                viewModel.setArrivalSearchBackButtonLevel(0);
            } else {
                closeSearch();
            }
        });

        // Also hides the bottom line, which closeScan restores; startScanner switches currentView
        // to VIEW_SCAN.
        this.scanButton.setOnClickListener(v -> {
            Transition t = new Slide(Gravity.END);
            t.addTarget(scanPanel);

            TransitionManager.beginDelayedTransition(view, t);

            linksPanel.setVisibility(GONE);
            searchPanel.setVisibility(GONE);
            scanPanel.setVisibility(VISIBLE);
            bottomLine.setVisibility(GONE);

            startScanner();

            if (onScanButtonClickedListener != null) {
                onScanButtonClickedListener.run();
            }

            if (viewModel != null) {
                Logger.debug("#: incrementing back button level to 1");
                viewModel.setArrivalScanBackButtonLevel(1);
            }
        });

        // Checked once at construction, so the scan button stays hidden when the OCR service is
        // unavailable at that moment.
        boolean available = BusStopIdOCRScanner.isOCRServiceAvailable(getContext());

        this.scanButton.setVisibility(available ? VISIBLE : GONE);

        this.exitScanButton.setOnClickListener(v -> {
            if (viewModel != null) {
                Logger.debug("#: decrementing back button level to 0");
                viewModel.setArrivalScanBackButtonLevel(0);
            } else {
                closeScan();
            }
        });

        this.nearbyLink.setOnClickListener(v -> selectNearby());

        this.bookmarksLink.setOnClickListener(v -> selectBookmarks());

        this.recentLink.setOnClickListener(v -> selectRecent());

        this.searchKeywords.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
                }
            }
        });

        // Every edit reports the trimmed text, so typing " 123 " delivers "123", and clearing the
        // field delivers "".
        this.searchKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onSearchKeywordsEnterListener != null) {
                    String keywords = searchKeywords.getText().toString().trim();

                    onSearchKeywordsEnterListener.onSearchKeywordsEnter(keywords);
                }
            }
        });

        // The search itself already runs through the text watcher, so the keyboard search key only
        // hides the keyboard and consumes the action. Any other action returns false and falls
        // through to default handling.
        this.searchKeywords.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
                }

                handled = true;
            }

            return handled;
        });

        this.currentView = VIEW_LINKS;
    }

    /**
     * Slides the links back in from the start edge. Clearing the field fires the text watcher,
     * which reports "" to the keywords listener. Then it picks a default tab: nearby when location
     * tracking is enabled, otherwise bookmarks, bolding that tab and running its callback.
     */
    public void closeSearch() {
        Transition t = new Slide(Gravity.START);
        t.addTarget(linksPanel);

        TransitionManager.beginDelayedTransition(ArrivalSearchPanelView.this, t);

        ArrivalSearchPanelView.this.linksPanel.setVisibility(VISIBLE);
        ArrivalSearchPanelView.this.searchPanel.setVisibility(GONE);
        ArrivalSearchPanelView.this.searchKeywords.setText("");
        ArrivalSearchPanelView.this.nearbyLink.setTypeface(null, Typeface.NORMAL);
        ArrivalSearchPanelView.this.bookmarksLink.setTypeface(null, Typeface.NORMAL);
        ArrivalSearchPanelView.this.recentLink.setTypeface(null, Typeface.NORMAL);

        if (Preferences.isLocationTrackingEnabled(getContext())) {
            ArrivalSearchPanelView.this.nearbyLink.setTypeface(null, Typeface.BOLD);

            if (onNearbyLinkClickedListener != null) {
                onNearbyLinkClickedListener.run();
            }
        } else {
            ArrivalSearchPanelView.this.bookmarksLink.setTypeface(null, Typeface.BOLD);

            if (onBookmarksLinkClickedListener != null) {
                onBookmarksLinkClickedListener.run();
            }
        }
    }

    /**
     * Stops the camera before leaving scan mode. It restores the bottom line that the scan button
     * hid, then applies the same nearby-or-bookmarks default as closeSearch.
     */
    public void closeScan() {
        stopScanner();

        currentView = VIEW_LINKS;

        Transition t = new Slide(Gravity.START);
        t.addTarget(linksPanel);

        TransitionManager.beginDelayedTransition(ArrivalSearchPanelView.this, t);

        ArrivalSearchPanelView.this.linksPanel.setVisibility(VISIBLE);
        ArrivalSearchPanelView.this.scanPanel.setVisibility(GONE);
        ArrivalSearchPanelView.this.nearbyLink.setTypeface(null, Typeface.NORMAL);
        ArrivalSearchPanelView.this.bookmarksLink.setTypeface(null, Typeface.NORMAL);
        ArrivalSearchPanelView.this.recentLink.setTypeface(null, Typeface.NORMAL);
        ArrivalSearchPanelView.this.bottomLine.setVisibility(VISIBLE);

        if (Preferences.isLocationTrackingEnabled(getContext())) {
            ArrivalSearchPanelView.this.nearbyLink.setTypeface(null, Typeface.BOLD);

            if (onNearbyLinkClickedListener != null) {
                onNearbyLinkClickedListener.run();
            }
        } else {
            ArrivalSearchPanelView.this.bookmarksLink.setTypeface(null, Typeface.BOLD);

            if (onBookmarksLinkClickedListener != null) {
                onBookmarksLinkClickedListener.run();
            }
        }
    }

    /**
     * Each setter replaces any listener stored before.
     */
    public void onNearbyLinkClicked(Runnable listener) {
        this.onNearbyLinkClickedListener = listener;
    }

    public void onBookmarksLinkClicked(Runnable listener) {
        this.onBookmarksLinkClickedListener = listener;
    }

    public void onRecentLinkClicked(Runnable listener) {
        this.onRecentLinkClickedListener = listener;
    }

    public void onSearchButtonClicked(Runnable listener) {
        this.onSearchButtonClickedListener = listener;
    }

    public void onSearchKeywordsEntered(OnSearchKeywordsEnterListener listener) {
        this.onSearchKeywordsEnterListener = listener;
    }

    public void onScanButtonClicked(Runnable listener) {
        this.onScanButtonClickedListener = listener;
    }

    public void onScanBusStopIdDetected(OnScanBusStopIdDetectedListener listener) {
        this.onScanBusStopIdDetectedListener = listener;
    }

    /**
     * A programmatic tab switch with no slide animation. It stops the camera if scanning, bolds
     * only the nearby link and runs its callback.
     */
    public void selectNearby() {
        if (currentView == VIEW_SCAN) {
            stopScanner();
        }

        this.linksPanel.setVisibility(VISIBLE);
        this.searchPanel.setVisibility(GONE);
        this.scanPanel.setVisibility(GONE);
        this.nearbyLink.setTypeface(null, Typeface.BOLD);
        this.bookmarksLink.setTypeface(null, Typeface.NORMAL);
        this.recentLink.setTypeface(null, Typeface.NORMAL);

        currentView = VIEW_LINKS;

        if (this.onNearbyLinkClickedListener != null) {
            this.onNearbyLinkClickedListener.run();
        }
    }

    /**
     * Same steps as selectNearby, but it bolds bookmarks and runs the bookmarks callback.
     */
    public void selectBookmarks() {
        if (currentView == VIEW_SCAN) {
            stopScanner();
        }

        this.linksPanel.setVisibility(VISIBLE);
        this.searchPanel.setVisibility(GONE);
        this.scanPanel.setVisibility(GONE);
        this.nearbyLink.setTypeface(null, Typeface.NORMAL);
        this.bookmarksLink.setTypeface(null, Typeface.BOLD);
        this.recentLink.setTypeface(null, Typeface.NORMAL);

        currentView = VIEW_LINKS;

        if (this.onBookmarksLinkClickedListener != null) {
            this.onBookmarksLinkClickedListener.run();
        }
    }

    /**
     * Same steps as selectNearby, but it bolds recent and runs the recent callback.
     */
    public void selectRecent() {
        if (currentView == VIEW_SCAN) {
            stopScanner();
        }

        this.linksPanel.setVisibility(VISIBLE);
        this.searchPanel.setVisibility(GONE);
        this.scanPanel.setVisibility(GONE);
        this.nearbyLink.setTypeface(null, Typeface.NORMAL);
        this.bookmarksLink.setTypeface(null, Typeface.NORMAL);
        this.recentLink.setTypeface(null, Typeface.BOLD);

        currentView = VIEW_LINKS;

        if (this.onRecentLinkClickedListener != null) {
            this.onRecentLinkClickedListener.run();
        }
    }

    /**
     * The scan button's steps without the slide animation. It sets the back-button level to 1 when
     * a view model is present.
     */
    public void selectScan() {
        this.linksPanel.setVisibility(GONE);
        this.searchPanel.setVisibility(GONE);
        this.scanPanel.setVisibility(VISIBLE);

        currentView = VIEW_SCAN;

        startScanner();

        if (this.onScanButtonClickedListener != null) {
            this.onScanButtonClickedListener.run();
        }

        if (viewModel != null) {
            Logger.debug("#: incrementing back button level to 1");
            viewModel.setArrivalScanBackButtonLevel(1);
        }
    }

    /**
     * The listener first receives "" directly, and then receives it again when setText("") fires
     * the text watcher.
     */
    public void selectSearch() {
        if (currentView == VIEW_SCAN) {
            stopScanner();
        }

        this.linksPanel.setVisibility(GONE);
        this.searchPanel.setVisibility(VISIBLE);
        this.scanPanel.setVisibility(GONE);

        currentView = VIEW_SEARCH;

        this.onSearchKeywordsEnterListener.onSearchKeywordsEnter("");

        if (this.onSearchButtonClickedListener != null) {
            this.onSearchButtonClickedListener.run();
        }

        this.searchKeywords.setText("");
        this.searchKeywords.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchKeywords, InputMethodManager.SHOW_IMPLICIT);

        if (viewModel != null) {
            Logger.debug("#: incrementing back button level to 1");
            viewModel.setArrivalSearchBackButtonLevel(1);
        }
    }

    /**
     * Opens the search panel filled with the given keywords without showing the keyboard. setText
     * triggers the text watcher, and the explicit call follows, so the listener gets the same
     * trimmed text twice, e.g. " 42 " delivers "42" both times.
     */
    public void performSearch(String keywords) {
        if (currentView == VIEW_SCAN) {
            stopScanner();
        }

        this.linksPanel.setVisibility(GONE);
        this.searchPanel.setVisibility(VISIBLE);
        this.scanPanel.setVisibility(GONE);

        currentView = VIEW_SEARCH;

        if (this.onSearchButtonClickedListener != null) {
            this.onSearchButtonClickedListener.run();
        }

        this.searchKeywords.setText(keywords);
        onSearchKeywordsEnterListener.onSearchKeywordsEnter(keywords.trim());

        if (viewModel != null) {
            Logger.debug("#: incrementing back button level to 1");
            viewModel.setArrivalSearchBackButtonLevel(1);
        }
    }

    /**
     * Hides the bookmarks link together with its separator, so the link row shows no stray
     * divider.
     */
    public void hideBookmarks() {
        this.bookmarksLink.setVisibility(GONE);
        this.bookmarksLinkSeparator.setVisibility(GONE);
    }

    /**
     * Hides the nearby link together with its separator.
     */
    public void hideNearby() {
        this.nearbyLink.setVisibility(GONE);
        this.nearbyLinkSeparator.setVisibility(GONE);
    }

    public void setViewModel(AppViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Binds a new scanner to the preview view and the given lifecycle owner, replacing any earlier
     * one. startScanner only starts the camera once this has run.
     */
    public void initializeScanner(LifecycleOwner lifecycleOwner) {
        scanner = new BusStopIdOCRScanner(getContext(), previewView, lifecycleOwner, new BusStopIdOCRScanner.OnBusStopIdDetectedListener() {
            @Override
            public void onBusStopIdDetected(String busStopId) {
                // On a detection, the panel shows the detected marker and vibrates for 200 ms.
                // After a 500 ms delay it closes the scan panel and then passes the id to the
                // host.
                scanDetected.setVisibility(VISIBLE);

                VibrateHelper.vibrate(getContext(), 200L);

                (new Handler()).postDelayed(() -> {
                    closeScan();

                    onScanBusStopIdDetectedListener.onScanBusStopIdDetected(busStopId);
                }, 500L);
            }

            @Override
            public void onError() {
                // Swaps the preview for the OCR error message and hides the settings link, since
                // changing app settings is not offered for this error.
                previewContainer.setVisibility(GONE);
                previewUnavailableContainer.setVisibility(VISIBLE);
                previewUnavailableMessage.setText(getContext().getString(R.string.msg_ocr_error));
                settingsLink.setVisibility(GONE);
            }
        });
    }

    /**
     * Sets VIEW_SCAN even when the camera cannot start, so onResume tries again later. The camera
     * permission and the OCR availability are rechecked on every call.
     */
    public void startScanner() {
        Logger.debug("#: checking camera permission ..");

        currentView = VIEW_SCAN;

        this.scanDetected.setVisibility(GONE);

        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PERMISSION_GRANTED;
        boolean ocrAvailable = BusStopIdOCRScanner.isOCRServiceAvailable(getContext());

        if (granted && ocrAvailable) {
            previewContainer.setVisibility(VISIBLE);
            previewUnavailableContainer.setVisibility(GONE);

            Logger.debug("#: starting scanner ..");

            if (scanner != null) {
                scanner.start();
            }
        } else {
            previewContainer.setVisibility(GONE);
            previewUnavailableContainer.setVisibility(VISIBLE);
            // A missing OCR service takes precedence over a missing permission. For example, with
            // the permission granted and OCR missing, the OCR message shows and the link is
            // hidden. With the permission missing and OCR available, the permission message shows
            // along with the link to app settings.
            previewUnavailableMessage.setText(getContext().getString(!ocrAvailable ? R.string.msg_ocr_services_unavailable : R.string.msg_camera_permission_not_granted));
            settingsLink.setVisibility(!ocrAvailable || granted ? GONE : VISIBLE);
            settingsLink.setOnClickListener(v -> PackageHelper.openAppSettings(getContext()));
        }
    }

    /**
     * Does not change currentView; callers leaving scan mode set it themselves, while onPause
     * relies on it staying VIEW_SCAN.
     */
    public void stopScanner() {
        Logger.debug("#: stop scanner requested");

        if (scanner != null) {
            scanner.stop();
        }
    }

    /**
     * Receives the trimmed search text; "" is sent when the search opens or the field is cleared.
     */
    public interface OnSearchKeywordsEnterListener {
        void onSearchKeywordsEnter(String keywords);
    }

    /**
     * Receives the bus stop id detected by the scanner, after the scan panel has closed.
     */
    public interface OnScanBusStopIdDetectedListener {
        void onScanBusStopIdDetected(String busStopId);
    }
}
