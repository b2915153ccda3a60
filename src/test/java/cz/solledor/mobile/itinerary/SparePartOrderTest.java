/*
 * Tests the spare-part order screen while signed in as the demo user, reusing StorageTest's list,
 * dialog and intent helpers and the shared test server data. An order goes out as a mail intent
 * and, when it has items, as a request that appends to the server's orders array. The last two
 * tests cover a catalogue that cannot be downloaded and a screen destroyed while its download is
 * still waiting.
 */
package cz.solledor.mobile.itinerary;

import static cz.solledor.mobile.itinerary.StorageTest.cancel;
import static cz.solledor.mobile.itinerary.StorageTest.dialog;
import static cz.solledor.mobile.itinerary.StorageTest.fill;
import static cz.solledor.mobile.itinerary.StorageTest.idle;
import static cz.solledor.mobile.itinerary.StorageTest.started;
import static cz.solledor.mobile.itinerary.StorageTest.rows;
import static cz.solledor.mobile.itinerary.StorageTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.concurrent.ThreadPoolExecutor;

import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;

import nil.android.fragment.FragmentDownloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SparePartOrderTest extends AppTest {
    @Before
    public void signInDemo() {
        // Runs before every test, so each one opens the screen already signed in.
        signIn("demo", "demo");
    }

    @Test
    public void orderFromCatalogueWithSearchAndScanIsSentAndMailed() throws Exception {
        StorageTest.installMailApp();
        // The contract_id extra of 100 ends up as the contract of the posted order.
        Activity a = open(new Intent(RuntimeEnvironment.getApplication(), SparePartOrderActivity.class)
                .putExtra("contract_id", 100));
        ListView list = a.findViewById(R.id.list_view_spare_part);
        // The unfiltered catalogue shows five rows before any search.
        assertEquals(5, list.getAdapter().getCount());
        ((EditText) a.findViewById(R.id.searchbox)).setText("pump");
        waitFor(() -> rows(list).equals(asList("Circulation pump|(5.0)|E-1002 CP-20|fragile")));
        // With the camera permission granted, the scan button starts CaptureActivity for a result
        // rather than asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.searchbox_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Delivers CB-50 as if scanned. The list then narrows to the one part with that code.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CB-50"));
        waitFor(() -> rows(list).equals(asList("Control board|E-1005 CB-50|order only")));
        tap(list, "Control board");
        // Sets quantity 2 and a description in the part dialog. The row then shows 2.0.
        fill(a, "2", "for the boiler");
        assertEquals(asList("Control board|2.0|E-1005 CB-50|order only"), rows(list));
        a.findViewById(R.id.btn_send).performClick();
        Intent mail = started();
        assertEquals("mailto:orders@service-north.example", mail.getDataString());
        // The mail body is the user's full name, a blank line, then for each item its code, name,
        // quantity and description, one per line.
        assertEquals("Demo Technician\n\nCB-50\nControl board\n2.0\nfor the boiler\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        JsonArray orders = server.data().getAsJsonArray("orders");
        // The order is posted in the background, so the test waits for it to reach the server's
        // orders array.
        waitFor(() -> orders.size() == 1);
        // The expected order is parsed leniently with unquoted keys. The id of 1000 comes from the
        // server, and the quantity 2 is sent as 2.0.
        assertEquals(JsonParser.parseString("{id:1000,user:1,contract:100,items:"
                + "[{part:5,quantity:2.0,description:'for the boiler'}]}"), orders.get(0));
    }

    @Test
    public void cancelClosesThePartDialogAndAnEmptyOrderIsOnlyMailed() {
        // No contract_id extra is given here.
        Activity a = open(new Intent(RuntimeEnvironment.getApplication(), SparePartOrderActivity.class));
        tap((ListView) a.findViewById(R.id.list_view_spare_part), "Water filter");
        cancel(a);
        assertNull(dialog(a));
        a.findViewById(R.id.btn_send).performClick();
        idle();
        // For an empty order no downloader fragment is added, so nothing is sent. The mail still
        // starts, with just the name and a blank line.
        assertNull(a.getFragmentManager().findFragmentByTag(FragmentDownloader.class.getName() + 1));
        assertEquals("Demo Technician\n\n", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedCatalogueDownloadIsShown() throws Exception {
        server.stop();
        try {
            Activity a = Robolectric.buildActivity(SparePartOrderActivity.class).setup().get();
            // With the server down, the catalogue failure appears as the dialog tagged 25.
            waitFor(() -> a.getFragmentManager().findFragmentByTag("25") != null);
            DialogFragment error = (DialogFragment) a.getFragmentManager().findFragmentByTag("25");
            assertEquals("Loading the data failed.", shadowOf((AlertDialog) error.getDialog()).getMessage());
        } finally {
            startServer();
        }
    }

    @Test
    public void screenLeftWhileTheCatalogueLoadsTakesNoReply() {
        // AsyncTask's shared pool is a ThreadPoolExecutor. Its completed count taken beforehand
        // shows when the held request has finished.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        synchronized (server) { // the server answers once the screen is gone
            // The whole lifecycle runs down to destroy while the server is held, so the reply can
            // only come after the screen is gone.
            Robolectric.buildActivity(SparePartOrderActivity.class).setup().pause().stop().destroy();
        }
        waitFor(() -> pool.getCompletedTaskCount() > done);
        // Idling the main looper delivers the late reply. The test passes as long as that delivery
        // throws nothing.
        idle();
    }

    private static Activity open(Intent intent) {
        Activity a = Robolectric.buildActivity(SparePartOrderActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.list_view_spare_part);
        // Waits only for an adapter to be set, not for rows, so a catalogue that loads empty still
        // returns.
        waitFor(() -> list.getAdapter() != null);
        return a;
    }
}
