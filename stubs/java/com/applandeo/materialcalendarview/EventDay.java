// Stand-in for Material-Calendar-View (com.applandeo.materialcalendarview), written from the app's calls.
package com.applandeo.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

/**
 * A day and the drawable shown in its cell. The given Calendar itself is set to midnight.
 */
public class EventDay {
    private final Calendar calendar;
    private final Drawable drawable;

    public EventDay(Calendar day, Drawable drawable) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        calendar = day;
        this.drawable = drawable;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    Drawable getDrawable() {
        return drawable;
    }
}
