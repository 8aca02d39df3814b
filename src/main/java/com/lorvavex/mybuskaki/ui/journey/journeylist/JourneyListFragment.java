/*
 * Lists saved journeys, opens one on tap, and creates new ones from either the empty-state view or
 * the "add journey" link. The list is read in onCreateView and re-read whenever the view model's
 * journey listing state is observed, through a Handler post that runs after the current
 * main-thread message. currentJourneyId records the last journey opened from here, which the
 * listing reload uses to rename the header's right action; that action is visible only while the
 * view model reports the details view visible. The list and link on one side, and the empty-state
 * view on the other, are shown alternately depending on whether any journey exists.
 */
package com.lorvavex.mybuskaki.ui.journey.journeylist;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.JourneySummary;
import com.lorvavex.mybuskaki.ui.dialogs.CreateJourneyDialog;
import com.lorvavex.mybuskaki.ui.views.StartupScreenSetterView;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.List;

public class JourneyListFragment extends Fragment {

    private AppViewModel viewModel;

    private JourneyListAdapter adapter;

    private StartupScreenSetterView homeScreen;

    private ListView listView;
    private TextView addJourneyLink;

    private View noJourney;

    // keeps track of the most recently accessed journey
    private String currentJourneyId;

    public JourneyListFragment() {
    }

    public static JourneyListFragment newInstance() {
        return new JourneyListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journey_list, container, false);

        TextView rightAction = view.findViewById(R.id.right_action);
        // Stays hidden until the details-view visibility observer shows it.
        rightAction.setVisibility(View.INVISIBLE);

        rightAction.setOnClickListener(v -> viewModel.navigateToJourney());

        listView = view.findViewById(R.id.journeys);

        List<JourneySummary> journeySummaries = Journey.getJourneys(getContext());

        // The tapped journey becomes the current one after the navigation request.
        adapter = new JourneyListAdapter(getContext(), journeySummaries, summary -> {
            viewModel.navigateToJourney(summary.getId());
            currentJourneyId = summary.getId();
        });

        listView.setAdapter(adapter);

        // "no journey" message should be shown when there are no journeys

        noJourney = view.findViewById(R.id.no_journey);
        // Both create paths do the same three steps: reload the listing, open the new journey,
        // then remember it as current.
        noJourney.setOnClickListener(
                v -> new CreateJourneyDialog(journeyId -> {
                    viewModel.refreshJourneyListing();
                    viewModel.navigateToJourney(journeyId);
                    currentJourneyId = journeyId;
                }).show(getChildFragmentManager(), "createJourneyDialog"));

        // "add journey" message is shown when there is at least one journey

        addJourneyLink = view.findViewById(R.id.add_journey_link);
        addJourneyLink.setText(getString(R.string.action_add_journey) + " >");

        addJourneyLink.setOnClickListener(
                v -> new CreateJourneyDialog(journeyId -> {
                    viewModel.refreshJourneyListing();
                    viewModel.navigateToJourney(journeyId);
                    currentJourneyId = journeyId;
                }).show(getChildFragmentManager(), "createJourneyDialog"));

        // Needs listView, noJourney and addJourneyLink, all of which are assigned above.
        hideOrShowNoJourneyMessage();

        homeScreen = view.findViewById(R.id.home_screen);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());

        // An id with no saved journey, such as one just deleted, leaves the header text unchanged.
        viewModel.getJourneyId().observe(getViewLifecycleOwner(), (value) -> {
            Journey selectedJourney = Journey.getJourney(getContext(), value);
            if (selectedJourney == null) {
                return;
            }

            String journeyName = selectedJourney.getName();

            TextView rightAction = getView().findViewById(R.id.right_action);
            rightAction.setText(journeyName + " >");
        });

        viewModel.getJourneyDetailsViewVisible().observe(getViewLifecycleOwner(), (value) -> {
            if (value) {
                showRightAction();
            } else {
                hideRightAction();
            }
        });

        // when a journey is modified (renamed, edited)

        viewModel.getJourneyListingViewState().observe(getViewLifecycleOwner(), (value) ->
                new Handler().post(() -> {
                    // Reads every journey again rather than patching the adapter's existing list.
                    adapter.setJourneys(Journey.getJourneys(getContext()));

                    // Only a journey opened from this fragment renames the header here; a null
                    // current id or a deleted journey leaves the text unchanged.
                    if (currentJourneyId != null) {
                        Journey currentJourney =
                                Journey.getJourney(getContext(), currentJourneyId);

                        if (currentJourney != null) {
                            String journeyName = currentJourney.getName();

                            TextView rightAction = getView().findViewById(R.id.right_action);
                            rightAction.setText(journeyName + " >");
                        }
                    }

                    hideOrShowNoJourneyMessage();
                }));

        viewModel.getHomeScreen().observe(getViewLifecycleOwner(),
                value -> homeScreen.showIfNotHomeScreen());

        homeScreen.setScreen("journey_listing",
                getString(R.string.msg_show_journeys_on_startup), viewModel);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This local shadows the homeScreen field with the same view, looked up again.
        StartupScreenSetterView homeScreen = getView().findViewById(R.id.home_screen);
        homeScreen.check();
    }

    private void hideOrShowNoJourneyMessage() {
        // This count reads the stored journeys again rather than checking the adapter's contents.
        if (Journey.getJourneys(getContext()).size() > 0) {
            listView.setVisibility(View.VISIBLE);
            addJourneyLink.setVisibility(View.VISIBLE);

            noJourney.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            addJourneyLink.setVisibility(View.GONE);

            noJourney.setVisibility(View.VISIBLE);
        }
    }

    private void hideRightAction() {
        TextView rightAction = getView().findViewById(R.id.right_action);
        rightAction.setVisibility(View.INVISIBLE);
    }

    private void showRightAction() {
        TextView rightAction = getView().findViewById(R.id.right_action);
        rightAction.setVisibility(View.VISIBLE);
    }

}
