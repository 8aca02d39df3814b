/*
 * Caches the plate view and checkmark image of one selection row, looked up once by id when the
 * row is inflated, so the selection adapter can rebind rows without repeated findViewById calls.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.view.View;
import android.widget.ImageView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;

/**
 * Holder for bus service list item.
 */
public class BusServiceSelectionListHolder {

    public final BusPlateView serviceNumberPlate;
    public final ImageView selection;

    public BusServiceSelectionListHolder (View layout) {

        this.serviceNumberPlate = layout.findViewById(R.id.service_number);
        this.selection = layout.findViewById(R.id.checkbox);
    }
}
