/*
 * Adapts a list of journey summaries to rows showing a name and, when present, a schedule line; to
 * build that line, each bound row with a schedule loads its full journey by id. Tapping a row
 * passes its summary to the listener. setJourneys swaps the whole list and redraws.
 */
package com.lorvavex.mybuskaki.ui.journey.journeylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.JourneySummary;

import java.util.List;

/**
 * Lists journeys by name with their schedule. Tapping a row hands its journey to the listener.
 */
public class JourneyListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Replaced wholesale by setJourneys, not edited in place, so it is the only field that is not
     * final.
     */
    private List<JourneySummary> journeys;
    private final OnJourneySelectListener listener;

    public JourneyListAdapter(Context context, List<JourneySummary> journeys, OnJourneySelectListener listener) {

        this.context = context;
        this.journeys = journeys;
        this.listener = listener;
    }

    public void setJourneys(List<JourneySummary> journeys) {

        this.journeys = journeys;
        notifyDataSetChanged();
    }

    public int getCount() {

        return journeys.size();
    }

    public Object getItem(int position) {

        return journeys.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        final JourneySummary item = journeys.get(position);
        // New rows are inflated only when no recycled view is offered.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_journey, parent, false);
        }
        final TextView title = view.findViewById(R.id.title);
        title.setText(item.getName());

        // The schedule description is worked out by the full journey; a journey that no longer
        // exists or has no schedule shows no schedule line.
        final TextView schedule = view.findViewById(R.id.schedule);
        String scheduleDescription = "";
        if (item.getSchedule() != null) {
            // The full journey is loaded again each time this row is bound, so scrolling repeats
            // the lookup.
            final Journey journey = Journey.getJourney(context, item.getId());
            if (journey != null) scheduleDescription = journey.getScheduleDescription(context);
        }
        schedule.setText(scheduleDescription);
        // An empty description hides the line entirely, so rows without a schedule take no space
        // for it.
        schedule.setVisibility(scheduleDescription.isEmpty() ? View.GONE : View.VISIBLE);

        final View row = view.findViewById(R.id.row);
        // The listener is set on the inner row view and is replaced on recycled rows with the
        // newly bound item.
        row.setOnClickListener((view2) -> listener.onJourneySelect(item));
        return view;
    }

    // interface
    public interface OnJourneySelectListener {
        void onJourneySelect(JourneySummary journey);
    }
}
