/*
 * Shows the services that are not operating or have no estimate, as a grid under a header line.
 * The caller passes the services, the arrivals adapter and the listeners in one call. The adapter
 * supplies the error state and owns the show/hide flag, so the expanded state survives repeated
 * calls. Depending on errors and on whether every service is idle, the header is either a fixed
 * message or a clickable toggle.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusServiceBriefInfo;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalBaseAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalNonOperatingListAdapter;
import com.lorvavex.mybuskaki.ui.arrival.OnBusServiceSelectListener;

import java.util.List;

public class NonOperatingServicesView extends RelativeLayout {
    private final Context context;

    public NonOperatingServicesView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public NonOperatingServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public NonOperatingServicesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    /**
     * Rebuilds the grid adapter on each call. Branch order matters: an adapter error wins over
     * allNotOperating, and only the last branch makes the header a toggle.
     */
    public void setNonOperatingBusServices(List<BusServiceBriefInfo> nonOperatingBusServices, BusArrivalBaseAdapter adapter, OnBusServiceSelectListener listener, NonOperatingServicesListener nonOperatingServicesListener, boolean allNotOperating) {
        int num = nonOperatingBusServices.size();

        GridView gridView = findViewById(R.id.non_operating_services_grid);
        gridView.setAdapter(new BusArrivalNonOperatingListAdapter(context, nonOperatingBusServices, listener));
        gridView.setVisibility(adapter.isShowNonOperatingServices() ? View.VISIBLE : View.GONE);

        TextView linkView = findViewById(R.id.non_operating_services_link);
        ImageView arrowView = findViewById(R.id.arrow);

        // On error the grid is always shown and the header is a plain message with no arrow,
        // whatever the show flag says.
        if (adapter.hasError()) {
            if (adapter.hasNetworkError()) {
                linkView.setText(context.getString(R.string.msg_est_unavailable_due_to_network_error));
            }
            else {
                linkView.setText(context.getString(R.string.msg_est_unavailable_due_to_error));
            }
            gridView.setVisibility(View.VISIBLE);
            linkView.setClickable(false);
            arrowView.setVisibility(View.GONE);
        }
        else if (allNotOperating) {
            linkView.setText(context.getString(R.string.msg_all_services_not_in_operation_or_no_est));
            gridView.setVisibility(View.VISIBLE);
            linkView.setClickable(false);
            arrowView.setVisibility(View.GONE);
        }
        else {
            // Chooses plural or singular text by count: 3 picks the n-services message formatted
            // with 3, and 1 picks the single-service one.
            linkView.setText(String.format(num > 1 ? context.getString(R.string.msg_n_services_not_in_operation_or_no_est) : context.getString(R.string.msg_1_service_not_in_operation_or_no_est), num));
            linkView.setClickable(true);
            arrowView.setClickable(true);
            // Flips the adapter's flag first, then updates the grid and the arrow from it, then
            // tells the listener, so onExpand runs with the grid already visible.
            View.OnClickListener toggle = v2 -> {
                adapter.setShowNonOperatingServices(!adapter.isShowNonOperatingServices());
                gridView.setVisibility(adapter.isShowNonOperatingServices() ? View.VISIBLE : View.GONE);
                arrowView.setImageResource(ThemeManager.resolveResourceId(context, adapter.isShowNonOperatingServices() ? R.attr.icon_arrow_up : R.attr.icon_arrow_down));

                if (nonOperatingServicesListener != null) {
                    if (adapter.isShowNonOperatingServices()) {
                        nonOperatingServicesListener.onExpand();
                    } else {
                        nonOperatingServicesListener.onCollapse();
                    }
                }
            };
            linkView.setOnClickListener(toggle);
            arrowView.setOnClickListener(toggle);
            // The arrow follows the current flag, up when expanded and down when collapsed,
            // resolved through the theme attribute.
            arrowView.setImageResource(ThemeManager.resolveResourceId(context, adapter.isShowNonOperatingServices() ? R.attr.icon_arrow_up : R.attr.icon_arrow_down));
            arrowView.setVisibility(View.VISIBLE);
        }
    }

    public void createView() {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_no_operating_services, this);
    }
}
