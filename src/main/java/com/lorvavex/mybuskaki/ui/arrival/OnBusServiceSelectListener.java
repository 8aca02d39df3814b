/*
 * Callbacks for tapping or long-pressing a bus service, with a flag for timing validity.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import com.lorvavex.mybuskaki.domain.BusService;

public interface OnBusServiceSelectListener {

    void onBusServiceSelect(BusService busService, boolean isBusServiceAndTimingValid);

    void onBusServiceLongClick(BusService busService);
}
