// Stand-in for Material-Calendar-View (com.applandeo.materialcalendarview), written from the app's calls.
package com.applandeo.materialcalendarview.listeners;

import com.applandeo.materialcalendarview.EventDay;

public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
