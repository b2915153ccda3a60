/*
 * Shows a month calendar with a badge on each day on which itineraries start, giving the number of
 * contracts those itineraries hold. onCreate calls reload, which requests the itinerary list
 * asynchronously. When the response arrives, onDownloadDataListener adds each itinerary's
 * contracts to contractHashMap under its start day and then calls showBatchNumbers.
 * showBatchNumbers draws the badges and wires day taps to a dialog listing that day's contracts.
 * The response is handled inside the layout created by onCreateView, so the view must exist by the
 * time the download finishes.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applandeo.materialcalendarview.CalendarUtils;
import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.dialog.CalendarDayDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nil.android.app.App;
import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.util.Configuration;

import okhttp3.Response;

public class CalendarFragment extends BaseFragment {
    /**
     * Set in onCreateView, where the inflated layout is stored; showBatchNumbers finds the
     * calendar widget through this reference.
     */
    public View view;
    /**
     * Keys are the local midnights of itinerary start days in milliseconds, and each value gathers
     * the contracts of every itinerary that starts on that day. The map is a raw type, so reads
     * need casts.
     */
    public HashMap contractHashMap = new HashMap<Long, ArrayList<Contract>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_calendar, container, false);
        return view;
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int callId) {
        super.onDownloadDataListener(data, response, callId);
        // Call id 1 is the id that reload passes with the itinerary list request; responses with
        // any other id are ignored here.
        if (callId == 1) {
            ArrayList<Itinerary> itineraries = ParserUtil.parseItineraryListJSONArray((JSONArray) data);
            if (itineraries.size() > 0) {
                for (Itinerary itinerary : itineraries) {
                    Calendar start = Calendar.getInstance();
                    // The start time is in seconds, and the long literal makes the multiplication
                    // run in long arithmetic; in int arithmetic any start above about 2,147,483
                    // seconds would overflow.
                    start.setTimeInMillis(itinerary.getStartTime() * 1000l);
                    // The key is the start day's midnight, the time the calendar reports for a
                    // tapped day, so itineraries that start on the same day at any hour merge into
                    // one list and the badge shows the total of their contracts.
                    start.set(Calendar.HOUR_OF_DAY, 0);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);
                    // Calendar.getInstance uses the device's default time zone, so each key is a
                    // local midnight rather than a UTC one.
                    Long time = start.getTimeInMillis();
                    if (contractHashMap.get(time) == null) {
                        contractHashMap.put(time, new ArrayList<Contract>());
                    }
                    ((ArrayList<Contract>) contractHashMap.get(time)).addAll(itinerary.getContractArrayList());
                }
            }
            // This also runs on an empty response, so the calendar always shows whatever the map
            // currently holds.
            showBatchNumbers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the current group id, the two hide preferences as "1" or "0", and the app version
     * code. Call id 1 routes the parsed array back to onDownloadDataListener.
     */
    public final void reload() {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        params.add(new RequestParam("ar", Configuration.getBoolean("hide_finished_contracts", false) ? "1" : "0"));
        params.add(new RequestParam("aw", Configuration.getBoolean("hide_postponed_contracts", false) ? "1" : "0"));
        params.add(new RequestParam("a_f", String.valueOf(Configuration.getAppVersionCode(getActivity()))));
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/itineraryList", "https://"), params, 1);
    }

    /**
     * Builds one EventDay per map key, with a text drawable of that key's contract count, and
     * passes the list to setEvents. It then installs a fresh click listener that reads the same
     * map when a day is tapped.
     */
    public final void showBatchNumbers() {
        List<EventDay> days = new ArrayList<>();

        for (Map.Entry<Long, ArrayList<Contract>> entry : (Set<Map.Entry<Long, ArrayList<Contract>>>) contractHashMap.entrySet()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(entry.getKey());

            // The badge counts contracts, not itineraries. For example, two itineraries starting
            // on one day with 3 and 2 contracts give a badge of 5.
            int batchCount = entry.getValue().size();

            // Renders the count as text at size 15 in the calendar_batch_number colour. The null
            // argument is the font.
            Drawable count = CalendarUtils.getDrawableText(App.getContext(), String.valueOf(batchCount), null, R.color.calendar_batch_number, 15);

            days.add(new EventDay(calendar, count));
        }

        CalendarView calendarView = view.findViewById(R.id.fragment_calendar_calendar_view);
        calendarView.setEvents(days);
        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                // The calendar reports the clicked day at its midnight, the key its contracts are
                // stored under. Days without a match do nothing.
                ArrayList<Contract> contractArrayList = (ArrayList<Contract>) contractHashMap.get(eventDay.getCalendar().getTimeInMillis());
                if (contractArrayList != null) {
                    CalendarDayDialog dialog = CalendarDayDialog.newInstance(contractArrayList, CalendarFragment.this);
                    // The dialog receives the fragment itself as the second argument of
                    // newInstance and is shown under the tag "33".
                    dialog.show(getFragmentManager(), String.valueOf(33));
                }
            }
        });
    }
}
