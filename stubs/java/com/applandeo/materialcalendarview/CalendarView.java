// Stand-in for Material-Calendar-View (com.applandeo.materialcalendarview), written from the app's calls.
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The current month: a title, then week rows of day cells. A cell shows the day number with the
 * drawable of that day's event under it; tapping it reports that EventDay (or a new one without a
 * drawable) to the listener.
 */
public class CalendarView extends LinearLayout {
    private List<EventDay> events = new ArrayList<>();
    private OnDayClickListener onDayClickListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        showMonth();
    }

    public void setEvents(List<EventDay> events) {
        this.events = events;
        showMonth();
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    /**
     * This stub draws only the current month and offers no way to move to another, whereas the
     * library's calendar lets the user page between months.
     */
    private void showMonth() {
        removeAllViews();
        Calendar month = Calendar.getInstance();
        TextView title = new TextView(getContext());
        title.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month.getTime()));
        title.setGravity(Gravity.CENTER);
        addView(title);

        month.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < (blanks + days + 6) / 7 * 7; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                addView(week);
            }
            TextView dayView = new TextView(getContext());
            dayView.setGravity(Gravity.CENTER);
            week.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (cell < blanks || cell >= blanks + days) {
                continue;
            }
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DAY_OF_MONTH, cell - blanks + 1);
            EventDay eventDay = eventOn(day);
            dayView.setText(String.valueOf(cell - blanks + 1));
            dayView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, eventDay.getDrawable());
            dayView.setOnClickListener(v -> {
                if (onDayClickListener != null) {
                    onDayClickListener.onDayClick(eventDay);
                }
            });
        }
    }

    private EventDay eventOn(Calendar day) {
        for (EventDay event : events) {
            Calendar c = event.getCalendar();
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return event;
            }
        }
        return new EventDay(day, null);
    }
}
