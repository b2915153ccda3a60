/*
 * Robolectric tests of the calendar screen and of push messages, run against the stub server after
 * signing in as demo. Calendar tests find a day cell by its text, wait for today's badge, tap a
 * day and read the contract list from the dialog fragment tagged "33"; some first change the
 * server's itinerary start times to check that itineraries starting on the same day are merged.
 * Push tests feed a RemoteMessage or a new token straight into the messaging service and check the
 * notification, the screens it leads to and the stored token on both sides.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import cz.solledor.mobile.itinerary.activity.CalendarActivity;
import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.util.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nil.util.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CalendarPushTest extends AppTest {
    /**
     * Today's day of the month on the device clock, in the default time zone; the tests expect
     * itinerary 10 of the seed data to start on this day.
     */
    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /** The day cells of the calendar view that show the given day of this month. */
    private static TextView dayCell(Activity activity, int day) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(R.id.fragment_calendar_calendar_view), String.valueOf(day), found);
        // Takes the first match in depth-first order; with no match get(0) throws
        // IndexOutOfBoundsException, which waitFor does not catch.
        return (TextView) found.get(0);
    }

    private static void collect(View view, String text, List<View> found) {
        // Depth-first: matches are collected in the order they appear in the view tree.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Opens the calendar and waits for today's badge. */
    private static Activity openCalendar() {
        Activity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // Index 3 of getCompoundDrawables is the bottom drawable (left, top, right, bottom), where
        // the badge appears; it stays null until the day is marked.
        waitFor(() -> dayCell(activity, TODAY).getCompoundDrawables()[3] != null);
        return activity;
    }

    /** Taps today in the calendar; returns the day's contract list. */
    private static ListView tapToday(Activity activity) {
        dayCell(activity, TODAY).performClick();
        // The list loads before the fragment is added, so the test waits for the tag instead of
        // checking once.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("33") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("33");
        return dialog.getView().findViewById(R.id.list_view_contracts);
    }

    @Test
    public void calendarDayShowsItsContractsAndOpensOne() {
        signIn("demo", "demo");
        Activity activity = openCalendar();
        ListView list = tapToday(activity);
        // itinerary 10 starts today with contracts 100, 101, 102 and 105
        assertEquals(4, list.getAdapter().getCount());
        // A ListView under Robolectric has no child rows until populateItems lays them out;
        // without it getChildAt(0) would be null.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("C-2024-100", ((TextView) first.findViewById(R.id.contract_number)).getText().toString());

        // Robolectric records the started intent instead of launching the activity, so
        // getNextStartedActivity reads it back.
        first.performClick();
        Intent serving = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServingActivity.class.getName(), serving.getComponent().getClassName());
        // The contract extra is read back and must be the first row's contract, 100.
        assertEquals(100, ((Contract) serving.getParcelableExtra("contract")).getId());
    }

    @Test
    public void dayWithoutContractsOpensNothing() {
        signIn("demo", "demo");
        Activity activity = openCalendar();
        // a day that is neither today nor tomorrow
        int other = TODAY > 3 ? 1 : Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

        dayCell(activity, other).performClick();
        // A condition that holds at once still idles the main looper once, so the click's posted
        // work runs before the assert.
        waitFor(() -> true);
        // No fragment with tag "33" means no contract list was opened.
        assertNull(activity.getFragmentManager().findFragmentByTag("33"));
    }

    @Test
    public void itinerariesStartingTheSameDayShareOneBadge() {
        signIn("demo", "demo");
        // server.data() is the server's live data; the edits below change what the app gets on its
        // next request, and the calendar is opened only afterwards.
        com.google.gson.JsonArray itineraries = server.data().getAsJsonArray("itineraries");
        // itinerary 11 (contracts 103, 104) now starts together with itinerary 10 (four contracts)
        itineraries.get(1).getAsJsonObject().add("startTime", itineraries.get(0).getAsJsonObject().get("startTime"));
        // 4 + 2 = 6: both itineraries' contracts appear under today's single badge.
        assertEquals(6, tapToday(openCalendar()).getAdapter().getCount());
    }

    @Test
    public void itinerariesStartingAtAnyHourOfTheDayShareOneBadge() {
        signIn("demo", "demo");
        com.google.gson.JsonArray itineraries = server.data().getAsJsonArray("itineraries");
        // Itinerary 10's start serves as today's midnight; start times are in seconds, so 8 * 3600
        // = 28800 adds eight hours.
        long midnight = itineraries.get(0).getAsJsonObject().get("startTime").getAsLong();
        // itinerary 10 (four contracts) starts today at 8:00, itinerary 11 (contracts 103, 104) at 13:00
        itineraries.get(0).getAsJsonObject().addProperty("startTime", midnight + 8 * 3600);
        itineraries.get(1).getAsJsonObject().addProperty("startTime", midnight + 13 * 3600);
        // Both starts fall on the same day, so the list again shows 4 + 2 = 6 contracts.
        assertEquals(6, tapToday(openCalendar()).getAdapter().getCount());
    }

    @Test
    public void pushOpensItsContractFromTheNotification() throws Exception {
        signIn("demo", "demo");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Calls the handler directly, as if a data message arrived for contract 101 of itinerary
        // 10.
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("itineraryId", "10")
                .addData("contractId", "101").addData("title", "New job").addData("msg", "Please call").build());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        PendingIntent tap = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        // Robolectric keeps the intent inside the PendingIntent, so it is read back rather than
        // fired.
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(ContractActivity.class.getName(), open.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(ContractActivity.class, open).setup().get();
        // ContractActivity forwards to the serving screen by itself; the wait covers the load
        // before it does.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent serving = shadowOf(list).getNextStartedActivity();
        assertEquals(ServingActivity.class.getName(), serving.getComponent().getClassName());
        assertEquals(101, ((Contract) serving.getParcelableExtra("contract")).getId());
        // After the hand-off the stored push_contract_id reads 0, the same value the default
        // gives.
        assertEquals(0, (int) Configuration.getInt("push_contract_id", 0));
    }

    @Test
    public void newTokenIsSentAndKeptForTheUser() {
        signIn("demo", "demo");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The new token must end up both in local configuration and on the server, under the
        // signed-in user, the first entry of the users array.
        service.onNewToken("token-2");
        assertEquals("token-2", Configuration.getString("firebase_token", ""));
        assertEquals("token-2", server.data().getAsJsonArray("users").get(0).getAsJsonObject().get("token").getAsString());
    }
}
