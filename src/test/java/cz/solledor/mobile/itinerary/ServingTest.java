/*
 * Robolectric tests of the contract serving screen against the test server. `open` parcels a
 * contract into an intent, builds ServingActivity and waits until its fragment reports its data
 * loaded. Helpers then click views, answer dialogs found by tag, pick spinner entries and read
 * texts, while `sc` reads the server's JSON record to check what the screen posted. The fields `a`
 * and `screen` hold the most recently opened activity and its controller, so each `open` replaces
 * them and every helper acts on that screen. `signIn(int)` rewrites the first user's permission
 * value before signing in, letting tests compare the screen under different permission values.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;

import cz.solledor.mobile.itinerary.activity.AddFileActivity;
import cz.solledor.mobile.itinerary.activity.LoginActivity;
import cz.solledor.mobile.itinerary.activity.OperationActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.activity.SparePartActivity;
import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;
import cz.solledor.mobile.itinerary.activity.StorageActivity;
import cz.solledor.mobile.itinerary.dialog.BarCodeDialog;
import cz.solledor.mobile.itinerary.dialog.NoteDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.util.RequestData;

import nil.android.fragment.FragmentDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ServingTest extends AppTest {
    /**
     * Set by each call to open; helpers and assertions read this activity.
     */
    ServingActivity a;
    /**
     * Kept so a test can drive the lifecycle further, as leavingTheScreenStopsLocationReading does
     * with pause, stop and destroy.
     */
    ActivityController<ServingActivity> screen;

    /** Signs in as demo with the given permission bits. */
    static void signIn(int permission) {
        // The permission must be written before signIn, since the login reply carries the value
        // the screen later checks.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("permission", permission);
        signIn("demo", "demo");
    }

    /** The server's record of the contract. */
    static JsonObject sc(int id) {
        // Linear search over the live server data, so changes made through the returned object
        // affect later replies.
        for (com.google.gson.JsonElement e : server.data().getAsJsonArray("contracts")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        // An unknown id fails the test at once.
        throw new AssertionError();
    }
    /** The serving screen started with the contract extra, parcelled as an intent is. */
    ServingActivity open(int itinerary, int id) throws Exception {
        Intent intent = new Intent().putExtra("contract", contract(id));
        // Writing the intent to a Parcel and reading it back makes the activity receive an
        // unmarshalled copy of the contract, as a launch from another screen would deliver it, not
        // the test's own instance.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(p);
        intent.setClassName(RuntimeEnvironment.getApplication(), ServingActivity.class.getName());
        screen = Robolectric.buildActivity(ServingActivity.class, intent);
        a = screen.setup().get();
        // until the history reply (getLastInfo) is in
        waitFor(() -> ((nil.android.fragment.BaseFragment) a.getFragmentManager()
                .findFragmentByTag("cz.solledor.mobile.itinerary.fragment.ServingFragment")).dataLoaded);
        return a;
    }

    <T> T dialog(String tag) {
        // Dialogs appear only after posted work or server replies, so the lookup polls until the
        // tag exists.
        waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
        return (T) a.getFragmentManager().findFragmentByTag(tag);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, such as dialog transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * `which` is a DialogInterface button constant, for example BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    void answer(String tag, int which) {
        DialogFragment d = dialog(tag);
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String status() {
        return ((Spinner) a.findViewById(R.id.serving_status)).getSelectedItem().toString();
    }

    void select(String label) {
        Spinner s = a.findViewById(R.id.serving_status);
        // Every entry is compared, so with duplicate labels the last match is selected.
        for (int i = 0; i < s.getCount(); i++) {
            // as the drop-down's pick lays the spinner out (Robolectric's one-argument setSelection also calls the listener)
            if (s.getItemAtPosition(i).toString().equals(label)) s.setSelection(i, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Other menu, then the item with this tag. */
    void other(int item) {
        click(R.id.serving_button_other);
        // The menu dialog's view is a ListView; its rows are built from the adapter because they
        // may not be attached yet.
        DialogFragment menu = dialog("21");
        ListView list = (ListView) menu.getView();
        View row = null;
        // Rows are built one by one until one contains a child carrying the requested tag, which
        // is then clicked.
        for (int i = 0; row == null; i++) {
            row = list.getAdapter().getView(i, null, list).findViewWithTag(item);
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started, past the location permission request. */
    Intent started() {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Started intents whose action ends in REQUEST_PERMISSIONS are skipped recursively; null
        // comes back when nothing else was started.
        return i != null && i.getAction() != null && i.getAction().endsWith("REQUEST_PERMISSIONS") ? started() : i;
    }

    @Test
    public void showsEveryFieldAndHistory() throws Exception {
        signIn(127);
        open(10, 100);
        assertEquals("Boiler service - C-2024-100", text(R.id.serving_contract_name));
        assertEquals("Josef Novotny", text(R.id.serving_client_name));
        assertEquals("Karlova 12, Praha 1", text(R.id.serving_address));
        assertEquals("1", text(R.id.serving_priority));
        assertEquals("Gate code 1234", text(R.id.serving_info));
        assertEquals("Petr Dvorak", text(R.id.serving_responsible_person_name));
        assertEquals("Gas boiler", text(R.id.serving_device_type));
        assertEquals("SC-100", text(R.id.serving_iti_contract_service_id));
        assertEquals("P-100", text(R.id.serving_iti_contract_place_id));
        assertEquals("SN-88812", text(R.id.serving_serial_number));
        // The budget field joins two amounts, "2000 | 1200,-".
        assertEquals("2000 | 1200,-", text(R.id.serving_budget));
        // One child view per phone number of the client.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.serving_phone_number)).getChildCount());
        Spinner statuses = a.findViewById(R.id.serving_status);
        assertEquals("In progress", statuses.getSelectedItem().toString());
        assertEquals(8, statuses.getCount()); // six statuses of the login reply, two sub-statuses
        // Drop-down entry 4 is a sub-status, drawn indented with an arrow prefix.
        assertEquals("   ->  Customer absent", dump(statuses.getAdapter().getDropDownView(4, null, statuses)));
        // With no bar code and no technician note on contract 100, both rows stay hidden.
        assertFalse(shown(R.id.serving_bar_code_row));
        assertFalse(shown(R.id.serving_technician_note_row));
        assertEquals("Replaced the pressure valve last year.", text(R.id.serving_technician_history_note));
        String table = dump(a.findViewById(R.id.tableLayout));
        for (String s : new String[] {"Floor", "Therm 24", "Diagnostics", "Boiler repair", "Water filter"}) {
            assertTrue(s, table.contains(s));
        }
    }

    /**
     * A TextView yields its text; a group yields each child's dump followed by '|', so a group of
     * two texts "a" and "b" gives "a|b|" and a nested group adds its own trailing '|'.
     */
    static String dump(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return b.toString();
    }

    @Test
    public void statusChanges() throws Exception {
        signIn(127);
        open(10, 101);
        select("In progress");
        // Picking "In progress" posts status 3 without a dialog.
        waitFor(() -> sc(101).get("status").getAsInt() == 3);
        select("Finished");
        // "Finished" asks first; confirming dialog 24 posts status 4.
        answer("24", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> sc(101).get("status").getAsInt() == 4);
        select("Postponed");
        // "Postponed" opens dialog 30; confirming it posts status 9 with planned time 0.
        answer("30", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> sc(101).get("status").getAsInt() == 9 && sc(101).get("plannedTime").getAsLong() == 0);
        // Each accepted change also updates the result intent, so the caller gets the new status
        // back.
        Contract back = shadowOf(a).getResultIntent().getParcelableExtra("contract");
        assertEquals(9, back.getStatus());
    }

    @Test
    public void technicianNote() throws Exception {
        signIn(123);
        open(11, 104);
        other(2);
        // Other-menu item 2 opens the note dialog under tag 22.
        NoteDialog note = dialog("22");
        ((TextView) note.rootView.findViewById(R.id.editText)).setText("Valve replaced");
        note.rootView.findViewById(R.id.btn_save).performClick();
        waitFor(() -> sc(104).get("techComment").getAsString().equals("Valve replaced"));
        // After the post the note is shown on the screen and its row becomes visible.
        assertEquals("Valve replaced", text(R.id.serving_technician_note));
        assertTrue(shown(R.id.serving_technician_note_row));
    }

    @Test
    public void barCodeTypedAndScanned() throws Exception {
        signIn(123);
        open(13, 106);
        other(3);
        BarCodeDialog d = dialog("28");
        ((TextView) d.rootView.findViewById(R.id.barcode)).setText("BC-1");
        d.rootView.findViewById(R.id.btn_save).performClick();
        // Both the server record and the on-screen field must show the typed code.
        waitFor(() -> sc(106).get("barCode").getAsString().equals("BC-1"));
        waitFor(() -> text(R.id.serving_bar_code).equals("BC-1"));

        // Granting the camera permission lets the reader button start a scan instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        other(3);
        d = dialog("28");
        d.rootView.findViewById(R.id.btn_barcode_reader).performClick();
        // The scan intent is started only after a delay, so the clock is advanced 600 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanner's result is fed back as a zxing SCAN reply with the code and its format.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BC-2").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog 31 follows the scan and must be confirmed before the bar-code dialog reopens with
        // the scanned value.
        answer("31", DialogInterface.BUTTON_POSITIVE);
        d = dialog("28");
        assertEquals("BC-2", ((TextView) d.rootView.findViewById(R.id.barcode)).getText().toString());
        d.rootView.findViewById(R.id.btn_save).performClick();
        waitFor(() -> sc(106).get("barCode").getAsString().equals("BC-2"));
    }

    @Test
    public void phonesOpenDialer() throws Exception {
        // Free-text fields holding phone numbers are set on the server record before sign-in, so
        // the screen loads them.
        sc(105).addProperty("comment", "Call +420 605 111 222 or 603 999 888");
        sc(105).addProperty("responsibleContact", "+420 777 999 000");
        sc(105).addProperty("techComment", "Ring 601 222 333");
        signIn(123);
        open(10, 105);
        ((ViewGroup) a.findViewById(R.id.serving_phone_number)).getChildAt(0).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:420777111555", dial.getDataString());
        click(R.id.serving_responsible_person_contact);
        // A single responsible contact dials without a chooser and keeps its formatting.
        assertEquals("tel:+420 777 999 000", started().getDataString());
        click(R.id.serving_comment);
        DialogFragment d = dialog("DialPhoneDialog");
        // A comment holding two numbers opens a chooser with two items.
        assertEquals(2, ((AlertDialog) d.getDialog()).getListView().getCount());
        shadowOf((AlertDialog) d.getDialog()).clickOnItem(1);
        // Choosing item 1 dials the second number with spaces removed: "603 999 888" becomes
        // "tel:603999888".
        assertEquals("tel:603999888", started().getDataString());
        other(2);
        NoteDialog note = dialog("22");
        ((TextView) note.rootView.findViewById(R.id.editText)).setText("call back 777 888 999");
        note.rootView.findViewById(R.id.btn_save).performClick();
        // A newly saved technician note is scanned for numbers too; its only number is item 0 of
        // the chooser.
        click(R.id.serving_technician_note);
        shadowOf((AlertDialog) ((DialogFragment) dialog("DialPhoneDialog")).getDialog()).clickOnItem(0);
        assertEquals("tel:777888999", started().getDataString());
    }

    @Test
    public void locationSentWithEdit() throws Exception {
        signIn(127);
        open(11, 103);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 167 with grant result 0 (PERMISSION_GRANTED) simulates the user allowing
        // location.
        a.onRequestPermissionsResult(167, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        LocationManager lm = (LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Play services cannot connect here: smartlocation falls back to the LocationManager
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
        });
        // Two fixes are sent; only the later one at latitude 50.1 should be posted.
        for (double lat : new double[] {50.0, 50.1}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(14.5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the provider's 2.5 s interval
            // The elapsed-realtime stamp is taken after the clock has advanced, so the fix counts
            // as current.
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A status change carries the last fix, stored on the server as [latitude, longitude].
        select("In progress");
        waitFor(() -> sc(103).has("location"));
        assertEquals(50.1, sc(103).getAsJsonArray("location").get(0).getAsDouble(), 1e-6);
        assertEquals(14.5, sc(103).getAsJsonArray("location").get(1).getAsDouble(), 1e-6);
    }

    @Test
    public void leavingTheScreenStopsLocationReading() throws Exception {
        signIn(127);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(10, 100);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
        });
        // Destroying the screen must remove its GPS location request.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void signatureNotSavedIsReported() throws Exception {
        signIn(127);
        open(10, 100);
        // Other-menu item 1 starts the signature screen.
        other(1);
        Intent sign = started();
        File png = File.createTempFile("signature", ".png");
        // With the server stopped, uploading the returned signature file fails.
        server.stop();
        try {
            shadowOf(a).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("signature_gesture", png).putExtra("description", ""));
            // The failure is reported to the user as a toast.
            waitFor(() -> "Saving the file failed".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startServer();
        }
    }

    @Test
    public void buttonsOpenScreensAndResultCarriesContract() throws Exception {
        signIn(123);
        open(10, 101);
        // Spare parts and files screens are started directly, not for a result.
        click(R.id.serving_button_spare_part);
        assertEquals(SparePartActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.serving_button_files);
        assertEquals(AddFileActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.serving_button_operation);
        // The operation screen is started for a result, carrying the contract.
        ShadowActivity.IntentForResult op = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OperationActivity.class.getName(), op.intent.getComponent().getClassName());
        Contract edited = op.intent.getParcelableExtra("contract");
        edited.setTechnicianComment("after operations");
        // The edited contract is returned as the operation screen would return it.
        shadowOf(a).receiveResult(op.intent, Activity.RESULT_OK, new Intent().putExtra("contract", edited));
        // The serving screen posts the returned contract, so the edited comment reaches the
        // server.
        waitFor(() -> sc(101).get("techComment").getAsString().equals("after operations"));
        // The returned contract is passed on as this screen's own result.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Contract back = shadowOf(a).getResultIntent().getParcelableExtra("contract");
        assertEquals("after operations", back.getTechnicianComment());
    }

    @Test
    public void guardsShowDialogs() throws Exception {
        signIn(127);
        open(10, 102);
        click(R.id.serving_button_operation);
        // Under permission 127, the operation button on contract 102 shows dialog 29 instead of
        // opening the screen.
        dialog("29");
        // Signing in again with 122 and reopening replaces `a`, so the later checks see only the
        // new screen.
        signIn(122);
        open(10, 102);
        click(R.id.serving_button_spare_part);
        dialog("27");
        // The spare-parts guard shows dialog 27 and starts nothing.
        assertEquals(null, started());
    }

    @Test
    public void optionsMenu() throws Exception {
        signIn(111);
        open(10, 100);
        // With permission 111 the storage item is hidden.
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.spare_parts_storage).isVisible());
        signIn(127);
        open(10, 100);
        shadowOf(a).clickMenuItem(R.id.order_spare_parts);
        Intent order = started();
        assertEquals(SparePartOrderActivity.class.getName(), order.getComponent().getClassName());
        // The order screen receives the contract id as an int extra.
        assertEquals(100, order.getIntExtra("contract_id", 0));
        shadowOf(a).clickMenuItem(R.id.spare_parts_storage);
        assertEquals(StorageActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.logout);
        // Logout first asks for confirmation, so no screen is started yet.
        assertEquals(null, started());
        // Confirming dialog 10 starts the login screen, finishes this one and clears the session
        // id.
        answer("10", DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(a.isFinishing());
        waitFor(() -> RequestData.getSessionId().isEmpty());
    }

    @Test
    public void finishedAsksAndRefusalRestoresStatus() throws Exception {
        signIn(127);
        open(10, 100);
        select("Finished");
        // Refusing the finish confirmation puts the spinner back to the previous status.
        answer("24", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("In progress", status());
        // With the sixth status entry removed, the server's status list no longer contains status
        // 12.
        com.google.gson.JsonElement last = server.data().getAsJsonArray("statuses").remove(5);
        try {
            select("Postponed by customer");
            answer("30", DialogInterface.BUTTON_NEGATIVE);
            // After the negative answer on dialog 30, the reply's status is unknown, so the
            // warning appears.
            waitFor(() -> shown(R.id.serving_warning));
        } finally {
            // The removed status is restored in finally so later tests see the full list.
            server.data().getAsJsonArray("statuses").add(last);
        }
        assertEquals("Unknown status 12", text(R.id.serving_warning));
        // The spinner and the server both keep "In progress" (status 3).
        assertEquals("In progress", status());
        assertEquals(3, sc(100).get("status").getAsInt());
    }

    @Test
    public void refusedNoteKeepsTheAcceptedStatus() throws Exception {
        signIn(127);
        open(10, 101);
        select("In progress");
        // Also waits until the first downloader fragment is gone, so the status post has finished
        // before the status list changes.
        waitFor(() -> sc(101).get("status").getAsInt() == 3
                && a.getFragmentManager().findFragmentByTag(FragmentDownloader.class.getName() + 0) == null);
        // Removing the second entry makes status 3 unknown for later replies.
        server.data().getAsJsonArray("statuses").remove(1);
        other(2);
        NoteDialog note = dialog("22");
        ((TextView) note.rootView.findViewById(R.id.editText)).setText("refused");
        note.rootView.findViewById(R.id.btn_save).performClick();
        // The note save reply reports the status as unknown; the spinner keeps the accepted "In
        // progress".
        waitFor(() -> shown(R.id.serving_warning));
        assertEquals("Unknown status 3", text(R.id.serving_warning));
        assertEquals("In progress", status());
    }

    @Test
    public void spinnerLockedByFlagAndPermissions() throws Exception {
        signIn(63);
        open(11, 104);
        // With permission 63 the spinner on contract 104 is disabled.
        assertFalse(a.findViewById(R.id.serving_status).isEnabled());
        signIn(126);
        open(10, 102);
        // With 126, contract 102 keeps the spinner disabled while contract 101 enables it.
        assertFalse(a.findViewById(R.id.serving_status).isEnabled());
        open(10, 101);
        assertTrue(a.findViewById(R.id.serving_status).isEnabled());
    }

    @Test
    public void subStatusSentPlus1000() throws Exception {
        signIn(127);
        open(10, 105);
        select("Spare part missing");
        // Picking a sub-status posts parent status 5 with subStatus 2.
        waitFor(() -> sc(105).get("subStatus").getAsInt() == 2);
        assertEquals(5, sc(105).get("status").getAsInt());
        select("Assigned");
        waitFor(() -> sc(105).get("status").getAsInt() == 2);
        // Picking a plain status afterwards resets subStatus to 0.
        assertEquals(0, sc(105).get("subStatus").getAsInt());
    }

    /** A note edit sends status and planned time only for a contract with flag 1 or with permission 64. */
    @Test
    public void statusAndPlannedTimeSentOnlyWithFlagOrPermission64() throws Exception {
        signIn(123);
        // 123 includes bit 64 (123 = 64 + 59), so the note edit sends status and planned time.
        assertTrue(sent(11, 104));
        signIn(59);
        // 59 lacks bit 64, so contract 104 gets neither.
        assertFalse(sent(11, 104));
        // Contract 103 still gets both under 59, as the method comment attributes to its flag.
        assertTrue(sent(11, 103));
    }

    /** Saves a note after a change of status and planned time on the server: did the edit send them? */
    boolean sent(int itinerary, int id) throws Exception {
        open(itinerary, id);
        // The server's status and planned time are changed behind the screen's back, so a sent
        // edit overwrites them with the screen's values.
        sc(id).addProperty("status", 12);
        sc(id).addProperty("plannedTime", 5);
        other(2);
        NoteDialog note = dialog("22");
        ((TextView) note.rootView.findViewById(R.id.editText)).setText("note " + id);
        note.rootView.findViewById(R.id.btn_save).performClick();
        waitFor(() -> sc(id).get("techComment").getAsString().equals("note " + id));
        // A status no longer 12 means the edit sent it; planned time must have been sent or kept
        // together with it.
        boolean status = sc(id).get("status").getAsInt() != 12;
        assertEquals(status, sc(id).get("plannedTime").getAsLong() != 5);
        return status;
    }
}
