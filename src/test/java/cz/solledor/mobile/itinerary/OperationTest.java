/*
 * Robolectric tests of the operation-editing screen that the serving screen opens. The `open`
 * helper clicks the serving screen's operation button and replays the started intent into a fully
 * set-up activity. `loaded` then waits for the list adapter that the test server's reply fills,
 * and `row` builds rows straight from that adapter, so quantity edits reach the bound operations.
 * After a save, `back` hands the finishing screen's result to the serving screen, and the
 * assertions read the server's JSON data and the views' texts.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.solledor.mobile.itinerary.activity.OperationActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Operation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OperationTest extends AppTest {
    /** Opens the screen the button starts, as the device would (with the started intent). */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        // The click only records the intent; getNextStartedActivity takes it from the shadow, and
        // the class check makes sure the button leads to the expected screen.
        from.findViewById(button).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the screen begins loading as a launched one
        // would.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the screen's result back to the activity that started it. */
    static void back(Activity from, Activity to) {
        // Robolectric looks up the request code from the intent `to` was started with, so `to`
        // must have been opened from `from` through `open`.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /**
     * Depth-first walk: a view's own text comes before its children's, in child order, so a row
     * with label, code and quantity field yields ["Diagnostics", "D01", "1.0"].
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }

    static ListView loaded(Activity a, int id) {
        ListView list = a.findViewById(id);
        // The adapter is only set once the operations reply has arrived, so a null adapter means
        // the load is still pending.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Row k as the list shows it (the adapter's own view, its quantity field wired to the operation). */
    static View row(ListView list, int k) {
        // Passing null as convertView builds a fresh row each call; edits on it still land in the
        // operation, though the row is never attached.
        return list.getAdapter().getView(k, null, list);
    }

    @Test
    public void savedOperationsArePostedAndShown() throws Exception {
        signIn("demo", "demo");
        ServingActivity serving = serving(100);
        OperationActivity screen = open(serving, R.id.serving_button_operation, OperationActivity.class);
        ListView list = loaded(screen, R.id.list_view_operation);
        assertEquals(List.of("Diagnostics", "D01", "1.0"), texts(row(list, 0)));
        ((EditText) row(list, 0).findViewById(R.id.item_operation_quantity)).setText("");
        ((EditText) row(list, 2).findViewById(R.id.item_operation_quantity)).setText("2.5");
        screen.findViewById(R.id.operation_button_save).performClick();
        assertTrue(screen.isFinishing());
        back(serving, screen);
        JsonObject ops = server.data().getAsJsonArray("contracts").get(0).getAsJsonObject();
        // The post is asynchronous; operation 3 appears in the server's map only after the saved
        // contract has been sent.
        waitFor(() -> ops.getAsJsonObject("ops").has("3"));
        // An emptied quantity drops that operation from the posted map, while "2.5" typed in row 2
        // becomes 2.5 for id 3.
        assertEquals("{\"2\":1.0,\"3\":2.5}", ops.getAsJsonObject("ops").toString());
        List<String> shown = texts(serving.findViewById(R.id.tableLayout));
        assertTrue(shown.toString(), shown.containsAll(List.of("Boiler repair", "1.0", "Filter replacement", "2.5")));
        assertTrue(!shown.contains("Diagnostics"));
    }

    @Test
    public void filterIgnoresDiacriticsAndKeepsTypedQuantities() throws Exception {
        // An operation with diacritics in its label is added to the server data before sign-in, so
        // it is loaded as the fifth list entry.
        server.data().getAsJsonArray("operations").add(JsonParser.parseString("{id:5,label:'Výměna čerpadla',code:'V01',budget:0,reward:0}"));
        signIn("demo", "demo");
        OperationActivity screen = open(serving(100), R.id.serving_button_operation, OperationActivity.class);
        ListView list = loaded(screen, R.id.list_view_operation);
        EditText search = screen.findViewById(R.id.searchbox);
        search.setText("vymena cerp");
        // The plain-ASCII query "vymena cerp" must still match the accented label, leaving one
        // row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        ((EditText) row(list, 0).findViewById(R.id.item_operation_quantity)).setText("2");
        search.setText("r01");
        // The lower-case query "r01" leaves only operation id 2.
        waitFor(() -> list.getAdapter().getCount() == 1 && ((Operation) list.getAdapter().getItem(0)).getId() == 2);
        search.setText("");
        waitFor(() -> list.getAdapter().getCount() == 5);
        // The quantity typed while the list was filtered survives both filter changes, and the
        // added operation is row 4 of the full list.
        assertEquals(List.of("Výměna čerpadla", "V01", "2.0"), texts(row(list, 4)));
        screen.findViewById(R.id.operation_button_save).performClick();
        Contract result = shadowOf(screen).getResultIntent().getParcelableExtra("contract");
        assertEquals(3, result.getOperationList().size());
        assertEquals(2f, result.getOperationList().get(2).getQuantity(), 0);
    }

    @Test
    public void saveWithoutTheLoadedListKeepsTheScreen() throws Exception {
        signIn("demo", "demo");
        ServingActivity serving = serving(100);
        // With the server stopped, loading the operations fails and no adapter is ever set.
        server.stop();
        try {
            OperationActivity screen = open(serving, R.id.serving_button_operation, OperationActivity.class);
            // the load fails; a touch outside closes the try-again dialog
            waitFor(() -> screen.getFragmentManager().findFragmentByTag("2") != null);
            ((DialogFragment) screen.getFragmentManager().findFragmentByTag("2")).getDialog().cancel();
            screen.findViewById(R.id.operation_button_save).performClick();
            // Saving without a loaded list must not close the screen.
            assertFalse(screen.isFinishing());
        } finally {
            // Restarted in finally, so later tests get a server even if an assertion fails.
            startServer();
        }
    }
}
