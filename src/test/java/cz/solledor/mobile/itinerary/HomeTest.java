/*
 * Drives the home screen under Robolectric after signing in as demo, checking how the stored
 * current itinerary decides the look of the navigate and serving buttons and where each of the
 * three menu buttons leads. Each test sets Configuration keys before the screen is built. home()
 * then builds the activity and blocks until the date-time format has been written again. click()
 * taps a button and hands back the next queued activity start. The final test removes an itinerary
 * from the server's data after the screen is up, so the buttons start from a stale selection.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.HomeActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.model.Contract;

import nil.util.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {
    @Before
    public void signInDemo() {
        signIn("demo", "demo");
    }

    /** Opens Home with the given current itinerary and waits for the formats reply. */
    private static Activity home(int itinerary) {
        // Set before the build, because setup() takes the activity through create, start and
        // resume at once.
        Configuration.set("itinerary_select", itinerary);
        // Clearing the format first makes the wait below end only on a value written after this
        // screen opened, not on one left over from sign-in.
        Configuration.remove("formater.date_time");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> Configuration.getString("formater.date_time", "").length() > 0);
        return home;
    }

    private static Intent click(Activity home, int button) {
        home.findViewById(button).performClick();
        // peek leaves the start queued. getNextStartedActivity then removes it, so a later click
        // in the same test sees only its own start.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    private static int drawable(Activity home, int button) {
        // The resource id the button's drawable was created from, which tells the grey and
        // coloured variants apart.
        return shadowOf(((ImageButton) home.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loadsFormatsAndGreysNavigateAndServingWithoutValidItinerary() {
        Activity home = home(20); // another user's itinerary
        assertEquals("d.M.yyyy H:mm", Configuration.getString("formater.date_time", ""));
        assertEquals("d.M.yyyy H:mm:ss", Configuration.getString("formater.date_time_second", ""));
        // The selection of 20 reads back as 0 because it is not demo's, and with no valid
        // itinerary the two buttons below are grey.
        assertEquals(0, (int) Configuration.getInt("itinerary_select", -1));
        assertEquals(R.drawable.home_navigate_gray, drawable(home, R.id.menu_navigate_button));
        assertEquals(R.drawable.home_serving_gray, drawable(home, R.id.menu_serving_button));
        assertEquals(home.getColor(R.color.home_text_inactive),
                ((TextView) home.findViewById(R.id.menu_serving_text)).getCurrentTextColor());
        assertEquals(home.getString(R.string.menu_itinerary_select_text),
                ((TextView) home.findViewById(R.id.menu_itinerary_text)).getText().toString());

        home.findViewById(R.id.menu_navigate_button).performClick();
        waitFor(() -> true);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void itineraryButtonOpensContractsOfCurrentItinerary() {
        Activity home = home(11);
        assertEquals(R.drawable.home_serving, drawable(home, R.id.menu_serving_button));
        // Itinerary 11 is current, so the itinerary button goes straight to its contracts and not
        // to the list.
        Intent contracts = click(home, R.id.menu_itinerary_button);
        assertEquals(ContractActivity.class.getName(), contracts.getComponent().getClassName());
        assertEquals(11, contracts.getIntExtra("itinerary_id", 0));
    }

    @Test
    public void itineraryButtonWithoutCurrentItineraryOpensItineraryList() {
        Intent list = click(home(0), R.id.menu_itinerary_button);
        assertEquals(ItineraryActivity.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void navigateGoesToFirstContractOfCurrentItinerary() {
        // pref_navigation 0 yields a google.navigation URI. contract_select 0 makes the first
        // contract of itinerary 10 the target, and its coordinates form the expected query.
        Configuration.set("pref_navigation", 0);
        Configuration.set("contract_select", 0);
        Intent navigation = click(home(10), R.id.menu_navigate_button);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:q=50.087,14.421", navigation.getDataString());
    }

    @Test
    public void navigateWithWazeGoesToCurrentContract() {
        // pref_navigation 1 gives a Waze link instead, and contract_select 101 picks that contract
        // over the first.
        Configuration.set("pref_navigation", 1);
        Configuration.set("contract_select", 101);
        Intent navigation = click(home(10), R.id.menu_navigate_button);
        assertEquals("https://waze.com/ul?ll=50.081,14.428&navigate=yes", navigation.getDataString());
    }

    @Test
    public void servingOpensServingScreenOfFirstContract() {
        // With no contract selected, serving takes the first contract of itinerary 11, id 103. It
        // passes that contract in the intent and stores it as the new selection.
        Configuration.set("contract_select", 0);
        Intent serving = click(home(11), R.id.menu_serving_button);
        assertEquals(ServingActivity.class.getName(), serving.getComponent().getClassName());
        assertEquals(103, ((Contract) serving.getParcelableExtra("contract")).getId());
        assertEquals(103, (int) Configuration.getInt("contract_select", 0));
    }

    @Test
    public void buttonsOpenNothingOnceTheCurrentItineraryIsGone() {
        Activity home = home(11);
        // Removed after the screen has read its state, so each tap below still starts from the
        // selection of 11.
        server.data().getAsJsonArray("itineraries").remove(1); // the dispatcher deletes itinerary 11
        int[] buttons = {R.id.menu_itinerary_button, R.id.menu_navigate_button, R.id.menu_serving_button};
        // Each tap starts a download whose fragment tag ends in the request's ordinal, 0 to 2 in
        // click order. Waiting for that fragment to go lets each reply be handled before the next
        // tap.
        for (int request = 0; request < buttons.length; request++) {
            home.findViewById(buttons[request]).performClick();
            String downloader = "nil.android.fragment.FragmentDownloader" + request;
            waitFor(() -> home.getFragmentManager().findFragmentByTag(downloader) == null);
        }
        // No reply found itinerary 11, so none of the three taps started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
