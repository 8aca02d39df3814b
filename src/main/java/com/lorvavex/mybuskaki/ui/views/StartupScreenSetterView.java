/*
 * A checkbox offering to make the current screen the one shown at startup. setScreen must be
 * called first with the screen key, label and view model; it hides the view when that key is
 * already the stored home screen. Checking the box saves the key to Preferences, updates the view
 * model, shows a snackbar naming the screen, then fades the checkbox over one second and hides the
 * view. showIfNotHomeScreen and check bring it back when the home screen has since changed.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.util.SnackbarHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class StartupScreenSetterView extends RelativeLayout {
    private final Context context;

    /**
     * Screen key that gets saved as the home screen; it is null until setScreen, and
     * showIfNotHomeScreen and check do nothing while it is null.
     */
    private String screen;
    private AppViewModel viewModel;

    public StartupScreenSetterView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public StartupScreenSetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public StartupScreenSetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    public void createView() {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_startup_setter, this);
        CheckBox setter = findViewById(R.id.make_home_screen);
        // Only checking acts; unchecking, including the setChecked(false) calls that reset the
        // box, does nothing here.
        setter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Without a screen key nothing is saved or announced, but the box still fades and
                // the view hides.
                if (StartupScreenSetterView.this.screen != null) {
                    Preferences.setHomeScreen(getContext(), StartupScreenSetterView.this.screen);
                    if (viewModel != null) {
                        viewModel.setHomeScreen(StartupScreenSetterView.this.screen);
                    }

                    String homeScreenName;

                    // Maps the key to its display name for the message; an unknown key gives an
                    // empty name, so the snackbar shows the message without a screen name.
                    switch (screen) {
                        case "recent":
                            homeScreenName = context.getString(R.string.pref_home_screen_recent_stops);
                            break;

                        case "nearby_stops":
                            homeScreenName = context.getString(R.string.pref_home_screen_nearby_stops);
                            break;

                        case "nearest_stop":
                            homeScreenName = context.getString(R.string.pref_home_screen_nearest_stop);
                            break;

                        case "search":
                            homeScreenName = context.getString(R.string.pref_home_screen_search);
                            break;

                        case "map":
                            homeScreenName = context.getString(R.string.pref_home_screen_map);
                            break;

                        case "bookmarks":
                            homeScreenName = context.getString(R.string.pref_home_screen_bookmarks);
                            break;

                        case "scan":
                            homeScreenName = context.getString(R.string.pref_home_screen_scan);
                            break;

                        case "journey_listing":
                            homeScreenName = context.getString(R.string.pref_home_screen_journeys);
                            break;

                        case "relevant_journey":
                            homeScreenName = context.getString(R.string.pref_home_screen_matched_journey);
                            break;

                        default:
                            homeScreenName = "";
                            break;

                    }

                    SnackbarHelper.show(StartupScreenSetterView.this, String.format(context.getString(R.string.msg_n_will_be_shown_on_startup), homeScreenName));
                }

                // The view is hidden only after the 1000 ms fade ends; the setAlpha(1.0f) calls in
                // the show paths undo the fade so the box can be reused.
                setter.animate()
                        .alpha(0.0f)
                        .setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                StartupScreenSetterView.this.setVisibility(View.GONE);
                            }
                        });
            }
        });
    }

    /**
     * screen must not be null, since equals is called on it; the box is reset to unchecked and
     * fully opaque only when the view is shown.
     */
    public void setScreen(String screen, String title, AppViewModel viewModel) {
        this.screen = screen;
        this.viewModel = viewModel;

        CheckBox setter = findViewById(R.id.make_home_screen);
        setter.setText(title);

        if (screen.equals(Preferences.getHomeScreen(this.getContext()))) {
            this.setVisibility(View.GONE);
        }
        else {
            setter.setChecked(false);
            setter.setAlpha(1.0f);
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ever shows the view; unlike check, it does not hide it when this key has become the
     * home screen.
     */
    public void showIfNotHomeScreen() {
        if (StartupScreenSetterView.this.screen != null &&
                !StartupScreenSetterView.this.screen.equals(Preferences.getHomeScreen(this.getContext()))) {
            CheckBox setter = findViewById(R.id.make_home_screen);
            setter.setChecked(false);
            setter.setAlpha(1.0f);
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings visibility back in line with the stored home screen: hidden if this key is the home
     * screen, otherwise reset and shown.
     */
    public void check() {
        if (StartupScreenSetterView.this.screen != null) {
            if (screen.equals(Preferences.getHomeScreen(this.getContext()))) {
                this.setVisibility(View.GONE);
            }
            else {
                CheckBox setter = findViewById(R.id.make_home_screen);
                setter.setChecked(false);
                setter.setAlpha(1.0f);
                this.setVisibility(View.VISIBLE);
            }
        }
    }
}
