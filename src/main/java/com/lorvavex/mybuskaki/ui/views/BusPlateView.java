/*
 * Shows a bus service number as a plate in one of two modes: a simple number-only plate, or a
 * complex plate with a header line above the number. setBusService chooses the mode, fills the
 * texts and applies normal or disabled colours and background. It then shows the selectable marker
 * according to clickability. The overridden setOnClickListener also updates the marker, so the
 * marker matches whichever of the two is called last.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.ThemeManager;

public class BusPlateView extends RelativeLayout {
    public BusPlateView(Context context) {
        super(context);
        createView();
    }

    public BusPlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView();
    }

    public BusPlateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView();
    }

    public void createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_bus_plate, this);
    }

    /**
     * Renders the plate in its enabled style.
     */
    public void setBusService(BusService busService, boolean showDirection, boolean showVisit) {
        setBusService(busService, showDirection, showVisit, false);
    }

    /**
     * The complex mode is used when either flag is true. When both are true, the header shows the
     * direction's end stop or loop name, and the visit number is ignored.
     */
    public void setBusService(BusService busService, boolean showDirection, boolean showVisit, boolean disabled) {
        Context context = getContext();
        TextView serviceNumber;
        View plate;

        TextView simpleServiceNumber = findViewById(R.id.simple_service_plate);
        View complexPlate = findViewById(R.id.complex_service_plate);

        // In simple mode, the number view itself takes the plate background. Otherwise the
        // complex plate container takes it.
        if (!showDirection && !showVisit) {
            serviceNumber = simpleServiceNumber;
            plate = simpleServiceNumber;
        } else {
            serviceNumber = findViewById(R.id.complex_service_number);
            plate = complexPlate;
        }

        int visit = busService.getVisit();
        TextView header = null;

        if (!showDirection && !showVisit) {
            simpleServiceNumber.setVisibility(VISIBLE);
            complexPlate.setVisibility(GONE);
        } else {
            simpleServiceNumber.setVisibility(GONE);
            complexPlate.setVisibility(VISIBLE);

            header = findViewById(R.id.complex_header);

            if (showDirection) {
                header.setText(busService.getEndBusStopOrLoopName(getContext(), busService.getDirection()));
            } else {
                // A visit of 1 selects the first-visit label, and any other value selects the
                // second-visit label; the chosen label is then formatted into the visit template.
                header.setText(String.format(context.getString(R.string.label_n_visit), context.getString(visit == 1 ? R.string.label_1st : R.string.label_2nd)));
            }
        }

        serviceNumber.setText(busService.getNonDirectionalServiceNumber());

        // header is still null in simple mode, so only the number's colour changes there.
        if (disabled) {
            int textColor = ThemeManager.getColor(context, R.attr.disabledBusPlateTextColor);

            plate.setBackgroundResource(R.drawable.disabled_bus_plate_background);

            serviceNumber.setTextColor(textColor);

            if (header != null) {
                header.setTextColor(textColor);
            }
        } else {
            int textColor = ThemeManager.getColor(context, R.attr.busPlateTextColor);

            plate.setBackgroundResource(R.drawable.bus_plate_background);

            serviceNumber.setTextColor(textColor);

            if (header != null) {
                header.setTextColor(textColor);
            }
        }

        // Reflects clickability at the time of binding; a later setOnClickListener call updates it
        // again.
        if (isClickable()) {
            findViewById(R.id.selectable).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.selectable).setVisibility(GONE);
        }
    }

    /**
     * Any call, even with a null listener, leaves the view clickable and focusable, so the
     * selectable marker becomes visible.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        setClickable(true);

        setFocusable(true);

        super.setOnClickListener(l);

        if (isClickable()) {
            findViewById(R.id.selectable).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.selectable).setVisibility(GONE);
        }
    }
}
