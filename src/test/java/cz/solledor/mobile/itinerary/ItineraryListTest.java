/*
 * Exercises the itinerary list screen for the demo user. It checks how each row shows start date,
 * status colour and contract counts, what the row menu's items open or change, and the
 * spare-parts, back and logout paths of the options menu. It also checks the rule by which an
 * itinerary reports its status. openList signs in, clears the current itinerary and blocks until
 * the list has an adapter, which every helper then reads rows from. stored() reads the same served
 * JSON that the tests edit, so a change on either side can be checked against the other.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryMapActivity;
import cz.solledor.mobile.itinerary.activity.LoginActivity;
import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;

import java.text.SimpleDateFormat;
import java.util.Date;

import nil.util.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ItineraryListTest extends AppTest {
    private Activity activity;
    private ListView list;

    @Before
    public void openList() {
        signIn("demo", "demo");
        Configuration.set("itinerary_select", 0);
        activity = Robolectric.buildActivity(ItineraryActivity.class).setup().get();
        list = activity.findViewById(R.id.list_view_itinerary);
        waitFor(() -> list.getAdapter() != null);
    }

    /** The row of the given itinerary as the list draws it. */
    private View row(int id) {
        // Linear search by id. Passing null as convertView makes the adapter build a new row, so
        // the result reflects the item's present state.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Itinerary) list.getAdapter().getItem(i)).getId() == id) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // An id missing from the adapter fails the test here instead of returning null.
        throw new AssertionError("no itinerary " + id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int[] colors(View row) {
        // The status label's background is a two-colour gradient. Its start and end colours are
        // compared as a pair with those from colors(start, end).
        return ((GradientDrawable) row.findViewById(R.id.item_itinerary_status).getBackground()).getColors();
    }

    private int[] colors(int start, int end) {
        return new int[] {activity.getColor(start), activity.getColor(end)};
    }

    /** Taps the itinerary's row, then the item with the given tag in its menu. */
    private View choose(int id, int item) {
        View row = row(id);
        // The row's index serves as both position and row id in the click, in the same order that
        // row() searched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Itinerary) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(row, i, i);
            }
        }
        // The row menu shows as a dialog fragment tagged "16", and its root view is the ListView
        // of choices searched below.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("16") != null);
        ListView menu = (ListView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("16")).getView();
        View button = null;
        // findViewWithTag matches with equals, so the int item is boxed and compared against
        // Integer tags. The loop stops at the first item view that holds it.
        for (int i = 0; i < menu.getAdapter().getCount() && button == null; i++) {
            button = menu.getAdapter().getView(i, null, menu).findViewWithTag(item);
        }
        assertNotNull("menu item " + item, button);
        button.performClick();
        // Waiting for the dialog to close lets the choice take effect before the caller reads
        // intents or the row.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("16") == null);
        // The returned view was built before the tap. Callers wait on its text to see the new
        // status.
        return row;
    }

    private JsonObject stored(int id) {
        // Scans the served itineraries and returns null when none has the id.
        for (var e : server.data().getAsJsonArray("itineraries")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void listShowsStartDateStatusAndCountsAndRefreshReloads() {
        assertEquals(3, list.getAdapter().getCount());
        View today = row(10);
        assertEquals(new SimpleDateFormat("d.M.yyyy").format(new Date()), text(today, R.id.item_itinerary_start_time));
        assertEquals("Accepted", text(today, R.id.item_itinerary_status));
        assertArrayEquals(colors(R.color.status_itinerary_accepted_start, R.color.status_itinerary_accepted_end),
                colors(today));
        // "(4)" is the row's total count and "3" its remaining count.
        assertEquals("(4)", text(today, R.id.item_itinerary_contract_count));
        assertEquals("3", text(today, R.id.item_itinerary_remaining_contract_count));
        View unassigned = row(13);
        assertEquals("-", text(unassigned, R.id.item_itinerary_start_time));
        assertEquals("Unassigned", text(unassigned, R.id.item_itinerary_status));

        // Removing a contract that is not finished lowers both counts by one after refresh: (4)
        // becomes (3) and 3 becomes 2.
        stored(10).getAsJsonArray("contracts").remove(3); // contract 105, not finished
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The new total shows that the refresh picked up the edited data, so the remaining count
        // can then be checked once.
        waitFor(() -> text(row(10), R.id.item_itinerary_contract_count).equals("(3)"));
        assertEquals("2", text(row(10), R.id.item_itinerary_remaining_contract_count));
    }

    @Test
    public void detailOpensContractListOfItinerary() {
        choose(11, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContractActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(11, intent.getIntExtra("itinerary_id", 0));
    }

    @Test
    public void mapOpensItineraryMap() {
        choose(10, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItineraryMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, ((Itinerary) intent.getParcelableExtra("itinerary")).getId());
    }

    @Test
    public void rejectThenAcceptShowsAndKeepsNewStatus() {
        // Menu item 5 sets the status to Refused, shown with its gradient and saved on the server
        // as 2. Item 4 then switches it to Accepted, saved as 3, so each change reaches the served
        // data.
        View row = choose(11, 5);
        waitFor(() -> text(row, R.id.item_itinerary_status).equals("Refused"));
        assertArrayEquals(colors(R.color.status_itinerary_refused_start, R.color.status_itinerary_refused_end),
                colors(row));
        assertEquals(2, stored(11).get("status").getAsInt());

        View again = choose(11, 4);
        waitFor(() -> text(again, R.id.item_itinerary_status).equals("Accepted"));
        assertEquals(3, stored(11).get("status").getAsInt());
    }

    @Test
    public void menuOrdersSparePartsAndLogoutAndBackAskFirst() {
        shadowOf(activity).clickMenuItem(R.id.order_spare_parts);
        assertEquals(SparePartOrderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back asks for confirmation instead of finishing at once.
        activity.onBackPressed();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.exit_confirm),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        // -2 is AlertDialog.BUTTON_NEGATIVE. Declining leaves the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-2).performClick();
        waitFor(() -> true);
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.logout);
        // The logout confirmation is up as fragment "10", and until it is confirmed the user still
        // counts as signed in.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("10") != null);
        assertTrue(Configuration.getBoolean("user.loged", false));
        // -1 is AlertDialog.BUTTON_POSITIVE. Confirming finishes the list, starts the login screen
        // and clears user.loged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Configuration.getBoolean("user.loged", true));
    }

    @Test
    public void statusIsStoredRefusalElseAcceptedWhileAContractIsOpenElseFinished() {
        // Worked case: a stored 1 is not a refusal and there are no contracts, so 5 (Finished) is
        // reported. A contract in status 4 keeps it at 5, and moving that contract to 9 gives 3
        // (Accepted). A stored 2 (Refused) wins over the contracts.
        Itinerary itinerary = new Itinerary();
        itinerary.setStatus(1);
        assertEquals(5, itinerary.getStatus());
        Contract contract = new Contract();
        contract.setStatus(4);
        itinerary.addContract(contract, 0);
        assertEquals(5, itinerary.getStatus());
        contract.setStatus(9);
        assertEquals(3, itinerary.getStatus());
        itinerary.setStatus(2);
        assertEquals(2, itinerary.getStatus());
        // The labels array is indexed by status number, as entries 2, 3 and 5 show.
        String[] labels = Itinerary.getStatusArray(activity);
        assertEquals("Refused", labels[2]);
        assertEquals("Accepted", labels[3]);
        assertEquals("Finished", labels[5]);
    }
}
