/*
 * Notified by the non-operating services panel when the user expands or collapses its list.
 */
package com.lorvavex.mybuskaki.ui.views;

public interface NonOperatingServicesListener {
    void onExpand();
    void onCollapse();
}
