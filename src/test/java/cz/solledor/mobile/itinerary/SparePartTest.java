/*
 * Tests the spare-part screen opened from the serving screen of contract 100. It covers the list
 * with highlighted contract rows, search and scan filtering, adding, editing and deleting
 * assignments, quantity checks and restoring the screen after the process is killed. The static
 * helpers here are also used by other tests. They click views or dialog items and then idle the
 * main looper, so the next dialog or fragment exists before it is looked up. Assertions compare
 * the screen with the parts array of the first contract in the server data, which some tests
 * extend before signing in.
 */
package cz.solledor.mobile.itinerary;

import static cz.solledor.mobile.itinerary.OperationTest.back;
import static cz.solledor.mobile.itinerary.OperationTest.loaded;
import static cz.solledor.mobile.itinerary.OperationTest.open;
import static cz.solledor.mobile.itinerary.OperationTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.activity.SparePartActivity;
import cz.solledor.mobile.itinerary.fragment.SparePartFragment;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.SparePart;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SparePartTest extends AppTest {

    static JsonArray partsOnServer() {
        // The parts assigned to the first contract in the server data. Tests count and read its
        // entries to see what the screen sent.
        return server.data().getAsJsonArray("contracts").get(0).getAsJsonObject().getAsJsonArray("parts");
    }

    static SparePartActivity parts(ServingActivity serving) {
        return ready(open(serving, R.id.serving_button_spare_part, SparePartActivity.class));
    }

    /** The screen once both its replies are in: the part list and the flags (a part tapped before the flags crashes). */
    static SparePartActivity ready(SparePartActivity screen) {
        loaded(screen, R.id.list_view_spare_part);
        // The fragment is found by its class name as tag. A non-null sparePartFlags marks that the
        // flags reply has arrived.
        waitFor(() -> ((SparePartFragment) screen.getFragmentManager().findFragmentByTag(SparePartFragment.class.getName()))
                .sparePartFlags != null);
        return screen;
    }

    /** What each row shows: the name, and the contract's quantity on a highlighted row. */
    static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_view_spare_part);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int k = 0; k < adapter.getCount(); k++) {
            View row = adapter.getView(k, null, list);
            // A row counts as highlighted only when its background is a ColorDrawable of exactly
            // this ARGB value. Any other drawable type makes the cast fail. For example, a
            // highlighted row yields "Water filter x1.0".
            boolean lit = ((ColorDrawable) row.getBackground()).getColor() == 0xff76c0da;
            out.add(texts(row.findViewById(R.id.item_spare_part_label)).get(0)
                    + (lit ? " x" + texts(row.findViewById(R.id.item_spare_part_quantity)).get(0) : ""));
        }
        return out;
    }

    static void tap(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.list_view_spare_part);
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            // Matches the part name exactly and clicks the first match, passing the position as
            // both position and id.
            if (((SparePart) list.getAdapter().getItem(k)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(k, null, list), k, k);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static View dialog(Activity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        // Returns the dialog's content view, or null once the fragment tagged with this tag is
        // gone. Tests use the null to see that a dialog closed.
        return d == null ? null : d.getView();
    }

    static void menu(Activity screen, String title) {
        // The options dialog tagged 19 has a ListView as its content. Each entry is built with
        // getView and searched for the title text.
        ListView menu = (ListView) dialog(screen, "19");
        for (int k = 0; k < menu.getAdapter().getCount(); k++) {
            View item = menu.getAdapter().getView(k, null, menu);
            if (texts(item).contains(title)) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void pick(Activity screen, int row) {
        // The dialog tagged 20 lists the assignments of the tapped part. The row index chooses
        // among them in the order they appear.
        AlertDialog list = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("20")).getDialog();
        shadowOf(list).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View fill(Activity screen, String quantity) {
        // Types the quantity into the part dialog tagged 18 and saves. The dialog view is returned
        // so a caller can read the error box when saving is refused.
        View d = dialog(screen, "18");
        ((EditText) d.findViewById(R.id.quantity)).setText(quantity);
        d.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void storagePartsShowContractOnesAndFilterBySearchAndScan() throws Exception {
        signIn("demo", "demo");
        SparePartActivity screen = parts(serving(100));
        // Only Water filter is highlighted with its 1.0, which comes from the contract's one
        // assignment on the server.
        assertEquals(List.of("Gasket set", "Pressure valve", "Water filter x1.0"), rows(screen));
        ((EditText) screen.findViewById(R.id.searchbox)).setText("valve");
        waitFor(() -> rows(screen).equals(List.of("Pressure valve")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.searchbox_qr).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        // This screen scans through an intent action, not by starting an activity component.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "GS-40"));
        // The scanned code is put into the search box, and the same text filter then narrows the
        // list.
        assertEquals("GS-40", ((EditText) screen.findViewById(R.id.searchbox)).getText().toString());
        waitFor(() -> rows(screen).equals(List.of("Gasket set")));
    }

    @Test
    public void addingAPartSendsQuantityDescriptionAndFlagsAndKeepsTheAssignment() throws Exception {
        signIn("demo", "demo");
        SparePartActivity screen = parts(serving(100));
        tap(screen, "Gasket set");
        View d = dialog(screen, "18");
        ViewGroup flags = d.findViewById(R.id.spare_parts_flags_layout);
        // Each flag row gives its label followed by an empty string for its checkbox. Child 2 is
        // the second flag row and its child 1 is that row's checkbox.
        assertEquals(List.of("Warranty", "", "Returned to stock", "", "Customer paid", ""), texts(flags));
        ((CheckBox) ((ViewGroup) flags.getChildAt(2)).getChildAt(1)).setChecked(true);
        ((EditText) d.findViewById(R.id.description)).setText("left cabinet");
        fill(screen, "3");
        waitFor(() -> partsOnServer().size() == 2);
        JsonObject added = partsOnServer().get(1).getAsJsonObject();
        // The id is copied from the saved record, because the server assigns it. Only the second
        // flag being checked is sent as flag 4, together with the typed quantity and description.
        assertEquals(JsonParser.parseString("{id:" + added.get("id") + ",part:4,quantity:3.0,description:'left cabinet',"
                + "gpsUnitId:0,flag:4}"), added);
        waitFor(() -> rows(screen).contains("Gasket set x3.0"));
        // The result intent carries the updated contract. Its second assignment must have the id
        // the server gave, so the caller sees the new assignment.
        Contract result = shadowOf(screen).getResultIntent().getParcelableExtra("contract");
        assertEquals(added.get("id").getAsInt(), result.getSparePartsList().get(1).getAssignId());
    }

    @Test
    public void editAndDeleteThroughTheMenuPickingAmongAssignments() throws Exception {
        // Adds a second assignment of part 1 with quantity 2 before signing in. The row then shows
        // the sum, 1.0 plus 2 giving 3.0.
        partsOnServer().add(JsonParser.parseString("{id:900,part:1,quantity:2,description:'',gpsUnitId:7,flag:0}"));
        signIn("demo", "demo");
        SparePartActivity screen = parts(serving(100));
        assertTrue(rows(screen).contains("Water filter x3.0"));
        tap(screen, "Water filter");
        menu(screen, "Edit");
        // Picking row 1 opens the assignment with quantity 2.0. Saving 1.5 changes that entry, the
        // second on the server.
        pick(screen, 1);
        assertEquals("2.0", ((EditText) dialog(screen, "18").findViewById(R.id.quantity)).getText().toString());
        fill(screen, "1.5");
        waitFor(() -> partsOnServer().get(1).getAsJsonObject().get("quantity").getAsDouble() == 1.5);
        tap(screen, "Water filter");
        menu(screen, "Delete");
        // Deleting row 0 removes the first assignment, leaving only id 900. The row then shows
        // 1.5.
        pick(screen, 0);
        waitFor(() -> partsOnServer().size() == 1);
        assertEquals(900, partsOnServer().get(0).getAsJsonObject().get("id").getAsInt());
        waitFor(() -> rows(screen).contains("Water filter x1.5"));
        tap(screen, "Water filter");
        // With one assignment left, Delete goes through with no pick list, and the row loses its
        // quantity.
        menu(screen, "Delete");
        waitFor(() -> partsOnServer().size() == 0);
        waitFor(() -> rows(screen).contains("Water filter"));
    }

    @Test
    public void servingShowsTheContractsPartsAfterwards() throws Exception {
        signIn("demo", "demo");
        ServingActivity serving = serving(100);
        SparePartActivity screen = parts(serving);
        tap(screen, "Pressure valve");
        fill(screen, "2");
        waitFor(() -> partsOnServer().size() == 2);
        // The result intent is waited for before going back, so the serving screen receives the
        // updated contract.
        waitFor(() -> shadowOf(screen).getResultIntent() != null);
        screen.onBackPressed();
        back(serving, screen);
        List<String> shown = texts(serving.findViewById(R.id.tableLayout));
        // The assertion message lists what the table shows, so a failure prints the actual texts.
        assertTrue(shown.toString(), shown.containsAll(List.of("Spare parts", "Water filter", "1.0", "Pressure valve", "2.0")));
    }

    @Test
    public void quantityMustBeAboveZeroAndWithinStock() throws Exception {
        signIn("demo", "demo");
        SparePartActivity screen = parts(serving(100));
        tap(screen, "Pressure valve");
        // An empty quantity is refused with a visible error and nothing is sent.
        View d = fill(screen, "");
        assertEquals("Enter a quantity greater than 0.", texts(d.findViewById(R.id.errors_box)).get(0));
        assertEquals(View.VISIBLE, d.findViewById(R.id.errors_box).getVisibility());
        fill(screen, "."); // a lone separator is no number either
        assertEquals("Enter a quantity greater than 0.", texts(d.findViewById(R.id.errors_box)).get(0));
        fill(screen, "2.5");
        // 2.5 is above the stock for this part and is refused. The server still holds its single
        // original assignment.
        assertEquals("The quantity is higher than the stock.", texts(d.findViewById(R.id.errors_box)).get(0));
        assertEquals(1, partsOnServer().size());
        fill(screen, "2");
        waitFor(() -> partsOnServer().size() == 2);
        // A valid quantity of 2 is saved and the dialog tagged 18 closes.
        assertNull(dialog(screen, "18"));
    }

    @Test
    public void stockCheckHoldsInADialogRestoredAfterTheProcessWasKilled() throws Exception {
        signIn("demo", "demo");
        ServingActivity serving = serving(100);
        serving.findViewById(R.id.serving_button_spare_part).performClick();
        Intent started = shadowOf(serving).getNextStartedActivity();
        ActivityController<SparePartActivity> killed = Robolectric.buildActivity(SparePartActivity.class, started).setup();
        tap(ready(killed.get()), "Pressure valve");
        Bundle state = new Bundle();
        // The state is saved and the activity destroyed while the quantity dialog is open. The new
        // instance below gets it back from a parcel.
        killed.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain(); // the system keeps the saved state parcelled
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The restored dialog must still check the stock: quantity 2 is accepted and reaches the
        // server.
        SparePartActivity screen = ready(Robolectric.buildActivity(SparePartActivity.class, started).setup(restored).get());
        fill(screen, "2");
        waitFor(() -> partsOnServer().size() == 2);
    }

    @Test
    public void partFilterMatchesNameWithoutDiacriticsCodeAndExternalId() throws Exception {
        // Adds a part with a diacritic in its name and gives it a stock of 1 under key 1. The
        // stock entry is what lets it appear on this screen.
        server.data().getAsJsonArray("spareParts").add(JsonParser.parseString("{id:6,name:'Těsnění',code:'T-60',externalId:'',comment:''}"));
        server.data().getAsJsonObject("stock").getAsJsonObject("1").addProperty("6", 1);
        signIn("demo", "demo");
        SparePartActivity screen = parts(serving(100));
        EditText search = screen.findViewById(R.id.searchbox);
        search.setText("tesneni");
        // The search without diacritics finds the accented name. A code finds its part, and two
        // words together match across code and name.
        waitFor(() -> rows(screen).equals(List.of("Těsnění")));
        search.setText("E-1003");
        waitFor(() -> rows(screen).equals(List.of("Pressure valve")));
        search.setText("gs-40 gasket");
        waitFor(() -> rows(screen).equals(List.of("Gasket set")));
        search.setText("");
        // Clearing the search shows all four rows again: the three parts from before plus the
        // added one.
        waitFor(() -> rows(screen).size() == 4);
    }
}
