/*
 * A two-state header panel: a row of three links (services, regions, terminals) and a search bar
 * that replaces it. createView inflates the layout and wires the click, focus, text and editor
 * listeners. The select* methods and closeSearch switch which panel is visible, bold the chosen
 * link and run the matching Runnable registered through the on* setters. Each keystroke in the
 * search field is reported, trimmed, to the keywords listener. When a view model is set, opening
 * search sets its back-button level to 1 and exiting sets it to 0, on the guide or select-service
 * counter chosen by isGuideView.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class GuideSearchPanelView extends RelativeLayout {
    private View linksPanel;
    private View searchPanel;
    private TextView servicesLink;
    private TextView regionsLink;
    private TextView terminalsLink;
    private ImageView searchButton;
    private ImageView exitSearchButton;
    private EditText searchKeywords;

    /**
     * Callbacks set through the on* methods; unset ones stay null and are skipped wherever the
     * code checks them.
     */
    private Runnable onServicesLinkClickedListener;
    private Runnable onRegionsLinkClickedListener;
    private Runnable onTerminalsLinkClickedListener;
    private Runnable onSearchButtonClickedListener;
    private OnSearchKeywordsEnterListener onSearchKeywordsEnterListener;

    private AppViewModel viewModel;
    /**
     * Picks which back-button counter on the view model is written: the guide one when true, the
     * select-service one when false (the default).
     */
    private boolean isGuideView;

    public GuideSearchPanelView(Context context) {
        super(context);
        createView();
    }

    public GuideSearchPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView();
    }

    public GuideSearchPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createView();
    }

    public void setGuideView(boolean isGuideView) {
        this.isGuideView = isGuideView;
    }

    /**
     * Called from every constructor, so all view fields are set before any public method runs;
     * inflating with this as the root attaches the layout directly to this view.
     */
    public void createView() {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_guide_search_panel, this);

        linksPanel = view.findViewById(R.id.links_container);
        searchPanel = view.findViewById(R.id.search_container);
        servicesLink = view.findViewById(R.id.services_link);
        regionsLink = view.findViewById(R.id.regions_link);
        terminalsLink = view.findViewById(R.id.terminals_link);
        searchButton = view.findViewById(R.id.search_button);
        exitSearchButton = view.findViewById(R.id.exit_search_button);
        searchKeywords = view.findViewById(R.id.search_keywords);

        // Opening search from the icon animates the change, unlike selectSearch, and leaves any
        // text already typed in place.
        searchButton.setOnClickListener(v -> {
            Transition menuTransition = new Slide(Gravity.END);
            menuTransition.addTarget(searchPanel);
            // The transition must begin before the visibility changes below so it can record the
            // old state. It targets only searchPanel, which slides in from the end edge while
            // linksPanel disappears without animation; view is this view, since inflate with a
            // root returns that root.
            TransitionManager.beginDelayedTransition((ViewGroup) view, menuTransition);
            linksPanel.setVisibility(View.GONE);
            searchPanel.setVisibility(View.VISIBLE);

            if (onSearchButtonClickedListener != null) {
                onSearchButtonClickedListener.run();
            }

            // Focus goes to the field before showSoftInput, which acts on the view that has focus.
            searchKeywords.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchKeywords, InputMethodManager.SHOW_IMPLICIT);

            // Level 1 records that the search bar is open; without a view model this step is
            // skipped.
            if (viewModel != null) {
                Logger.debug("#: incrementing back button level to 1");
                if (isGuideView)
                    viewModel.setGuideSearchBackButtonLevel(1);
                else
                    viewModel.setSelectServiceSearchBackButtonLevel(1);
            }

        });

        // With a view model, exiting only resets the level to 0 and leaves the panels as they are;
        // only without one does it call closeSearch directly.
        exitSearchButton.setOnClickListener(v -> {
            if (viewModel != null) {
                Logger.debug("#: decrementing back button level to 0");
                if (isGuideView)
                    viewModel.setGuideSearchBackButtonLevel(0);
                else
                    viewModel.setSelectServiceSearchBackButtonLevel(0);
            }
            else {
                closeSearch();
            }
        });

        servicesLink.setOnClickListener(v -> selectServices());

        regionsLink.setOnClickListener(v -> selectRegions());

        terminalsLink.setOnClickListener(v -> selectTerminals());

        // Losing focus hides the keyboard for this field's window.
        searchKeywords.setOnFocusChangeListener((view1, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
            }
        });

        searchKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs after every edit, including the setText calls in closeSearch and selectSearch,
            // so the listener also receives an empty string then; surrounding spaces are trimmed,
            // e.g. '  bus 12 ' becomes 'bus 12'.
            @Override
            public void afterTextChanged(Editable editable) {
                if (onSearchKeywordsEnterListener != null) {
                    String keywords = searchKeywords.getText().toString().trim();
                    onSearchKeywordsEnterListener.onSearchKeywordsEnter(keywords);
                }
            }
        });

        // Results already follow each keystroke, so the search key only hides the keyboard;
        // returning true consumes that action, and false leaves any other action to its default
        // handling.
        searchKeywords.setOnEditorActionListener((editText, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    /**
     * Only one callback per event is kept; each call replaces the previous one.
     */
    public void onServicesLinkClicked(Runnable onServicesLinkClickedListener) {
        this.onServicesLinkClickedListener = onServicesLinkClickedListener;
    }

    public void onRegionsLinkClicked(Runnable onRegionsLinkClickedListener) {
        this.onRegionsLinkClickedListener = onRegionsLinkClickedListener;
    }

    public void onTerminalsLinkClicked(Runnable onTerminalsLinkClickedListener) {
        this.onTerminalsLinkClickedListener = onTerminalsLinkClickedListener;
    }

    public void onSearchButtonClicked(Runnable onSearchButtonClickedListener) {
        this.onSearchButtonClickedListener = onSearchButtonClickedListener;
    }

    public void onSearchKeywordsEntered(OnSearchKeywordsEnterListener onSearchKeywordsEnterListener) {
        this.onSearchKeywordsEnterListener = onSearchKeywordsEnterListener;
    }

    /**
     * Returns to the links row without animation, bolds the services link, then notifies; it
     * neither clears the search text nor touches the back-button level.
     */
    public void selectServices() {
        linksPanel.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);

        servicesLink.setTypeface(null, Typeface.BOLD);
        regionsLink.setTypeface(null, Typeface.NORMAL);
        terminalsLink.setTypeface(null, Typeface.NORMAL);

        if (this.onServicesLinkClickedListener != null) {
            this.onServicesLinkClickedListener.run();
        }
    }

    /**
     * Same as selectServices, but with the regions link bold and the regions callback run.
     */
    public void selectRegions() {
        linksPanel.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);

        servicesLink.setTypeface(null, Typeface.NORMAL);
        regionsLink.setTypeface(null, Typeface.BOLD);
        terminalsLink.setTypeface(null, Typeface.NORMAL);

        if (this.onRegionsLinkClickedListener != null) {
            this.onRegionsLinkClickedListener.run();
        }
    }

    /**
     * Same as selectServices, but with the terminals link bold and the terminals callback run.
     */
    public void selectTerminals() {
        linksPanel.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);

        servicesLink.setTypeface(null, Typeface.NORMAL);
        regionsLink.setTypeface(null, Typeface.NORMAL);
        terminalsLink.setTypeface(null, Typeface.BOLD);

        if (this.onTerminalsLinkClickedListener != null) {
            this.onTerminalsLinkClickedListener.run();
        }
    }

    /**
     * Opens the search bar without animation and starts from an empty query: the keywords listener
     * gets an empty string first, then clearing the text passes through the text watcher as well.
     */
    public void selectSearch() {
        linksPanel.setVisibility(View.GONE);
        searchPanel.setVisibility(View.VISIBLE);

        // onSearchKeywordsEnterListener must be set before this is called, since it is invoked
        // here without a null check.
        this.onSearchKeywordsEnterListener.onSearchKeywordsEnter("");

        if (this.onSearchButtonClickedListener != null) {
            this.onSearchButtonClickedListener.run();
        }

        searchKeywords.setText("");
        searchKeywords.requestFocus();
        // The keyboard request runs 200 ms after focus is requested, and fetches the input method
        // service at that time.
        searchKeywords.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchKeywords, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        if (viewModel != null) {
            Logger.debug("#: incrementing back button level to 1");
            if (isGuideView)
                viewModel.setGuideSearchBackButtonLevel(1);
            else
                viewModel.setSelectServiceSearchBackButtonLevel(1);
        }
    }

    /**
     * Reverses the search icon: the links row slides in from the start edge, the query is cleared,
     * and services becomes the selected link with its callback run, so closing always lands on the
     * services view.
     */
    public void closeSearch() {
        Transition menuTransition = new Slide(Gravity.START);
        menuTransition.addTarget(linksPanel);
        TransitionManager.beginDelayedTransition(this, menuTransition);
        linksPanel.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);
        searchKeywords.setText("");

        servicesLink.setTypeface(null, Typeface.BOLD);
        regionsLink.setTypeface(null, Typeface.NORMAL);
        terminalsLink.setTypeface(null, Typeface.NORMAL);

        if (this.onServicesLinkClickedListener != null) {
            this.onServicesLinkClickedListener.run();
        }
    }

    /**
     * May stay null; then the back-button level is never written and the exit icon closes search
     * itself.
     */
    public void setViewModel(AppViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Receives the trimmed query after each edit, and an empty string when search opens through
     * selectSearch or the text is cleared.
     */
    public interface OnSearchKeywordsEnterListener {
        void onSearchKeywordsEnter(String keywords);
    }
}
