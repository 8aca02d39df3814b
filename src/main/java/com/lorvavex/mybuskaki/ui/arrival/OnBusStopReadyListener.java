/*
 * Callback that receives a bus stop once it is ready.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import com.lorvavex.mybuskaki.domain.BusStop;

public interface OnBusStopReadyListener {
    void onBusStopReady(BusStop busStop);
}
