/*
 * Robolectric tests for the contract list screen, which shows itineraries as header rows, each
 * followed by its contracts. They also cover the per-contract menu, drag-and-drop reordering, the
 * options menu and the settings that reshape the list. Each test first calls open(), which signs
 * in, starts the activity and waits for the fragment's adapter; the helpers then read that same
 * act and frag. Rows are compared as string keys built by rows(), and each change is checked both
 * on screen and in the JSON that server.data() holds. Actions that reload the list go through
 * reload(), which waits for a new adapter object.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobeta.android.dslv.DragSortListView;

import cz.solledor.mobile.itinerary.activity.CalendarActivity;
import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.ContractMapActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryMapActivity;
import cz.solledor.mobile.itinerary.activity.LoginActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.activity.SettingActivity;
import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;
import cz.solledor.mobile.itinerary.activity.StorageActivity;
import cz.solledor.mobile.itinerary.fragment.ContractFragment;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.model.SynchronizeFileAndLocationAlarm;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import nil.util.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ContractListTest extends AppTest {
    /**
     * Set by open(); every helper below dereferences act or frag, so each one must run after
     * open().
     */
    ContractActivity act;
    ContractFragment frag;

    /**
     * Scans the named array of server.data() for the first object whose "id" equals id and returns
     * it, or null when none matches. Gson hands back the element itself, so properties added to it
     * change that array; tests do this before open() to shape what the list loads.
     */
    static JsonObject item(String list, int id) {
        for (JsonElement e : server.data().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so clicks that post work, such as dialogs or
        // fragment transactions, take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as demo and opens the screen sign-in opens, with its list loaded. */
    void open() {
        signIn("demo", "demo");
        // Granted before the activity is built, so setup() already sees the location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() drives the activity through create, start, resume and visible.
        act = Robolectric.buildActivity(ContractActivity.class).setup().get();
        frag = (ContractFragment) act.getFragmentManager().findFragmentByTag(ContractFragment.class.getName());
        // The adapter is assigned only once the list has loaded, so the helper polls instead of
        // reading it right away.
        waitFor(() -> frag.adapter != null);
    }

    /** Runs the action and waits for the list it reloads. */
    void reload(Runnable action) {
        // Waiting for a different object, rather than a changed count, works because each load
        // installs a fresh adapter; a reload that reused the old adapter would never satisfy the
        // condition.
        Object old = frag.adapter;
        action.run();
        waitFor(() -> frag.adapter != old);
    }

    /** The rows: "I<id>" for an itinerary header, the id for a contract. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < frag.adapter.getCount(); i++) {
            Object o = frag.adapter.getItem(i);
            // Anything that is not an Itinerary is cast to Contract; itinerary 10 gives the key
            // "I10" and contract 100 gives "100".
            out.add(o instanceof Itinerary ? "I" + ((Itinerary) o).getId() : "" + ((Contract) o).getId());
        }
        return out;
    }

    DragSortListView list() {
        return act.findViewById(R.id.list_view_contract);
    }

    View view(String row) {
        // Inflates a fresh row with no recycled view; the row key must be present, since indexOf
        // gives -1 otherwise.
        return frag.adapter.getView(rows().indexOf(row), null, list());
    }

    String text(View v, int id) {
        // Yields null for a hidden field (GONE or INVISIBLE), so a test can use assertNull to show
        // that a field is not displayed, as for a missing contract number.
        return v.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) v.findViewById(id)).getText().toString() : null;
    }

    void tap(int contract) {
        // The list position doubles as the item id passed to the click listener.
        int pos = rows().indexOf("" + contract);
        list().performItemClick(view("" + contract), pos, pos);
        idle();
    }

    DialogFragment dialog(String tag) {
        return (DialogFragment) act.getFragmentManager().findFragmentByTag(tag);
    }

    /** The button of the open contract menu with this item value, or null. */
    View menuItem(int value) {
        // The contract menu is the dialog fragment tagged "17", whose view is a ListView; each of
        // its rows is inflated afresh and searched for a child tagged with the boxed value.
        ListView menu = (ListView) dialog("17").getView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View v = menu.getAdapter().getView(i, null, menu).findViewWithTag(value);
            if (v != null) return v;
        }
        // Returning null lets a test prove that an item is absent, as for the ride toggle without
        // permission.
        return null;
    }

    void choose(int value) {
        // Throws when the item is absent, since menuItem then returns null.
        menuItem(value).performClick();
        idle();
    }

    void confirm(String tag) {
        ((AlertDialog) dialog(tag).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's action, and any screen change it posts, run.
        idle();
    }

    /** The options menu as the activity and its fragment build it. */
    Menu optionsMenu() {
        Menu menu = new RoboMenu(act);
        // Passing FEATURE_OPTIONS_PANEL makes the activity dispatch to the fragment's menu
        // callbacks as well; a new RoboMenu on each call means visibility reflects the state at
        // the time of the call.
        act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    Intent started(Class<?> screen) {
        // Pops the next started intent; if nothing was started, intent is null and the next line
        // throws instead of failing an assert.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static long day(int plusDays, int hour) {
        // Epoch seconds, not milliseconds, at the given hour of today plus plusDays in the device
        // zone; day(1, 8) + 1800 is tomorrow at 8:30.
        return LocalDate.now().plusDays(plusDays).atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void listShowsEachItineraryHeaderWithItsContracts() {
        open();
        assertEquals(List.of("I13", "106", "I10", "100", "101", "102", "105", "I11", "103", "104"), rows());
        View header = view("I13");
        assertEquals("Unassigned", text(header, R.id.date));
        assertEquals("(1)", text(header, R.id.item_itinerary_contract_count));
        header = view("I10");
        assertEquals("Prague centre", text(header, R.id.itiTitle));
        assertEquals("3", text(header, R.id.item_itinerary_remaining_contract_count));
        View row = view("100");
        assertEquals("8:30", text(row, R.id.item_contract_time));
        assertEquals("C-2024-100", text(row, R.id.item_contract_contract));
        assertEquals("Boiler service", text(row, R.id.item_contract_name));
        assertEquals("In progress", text(row, R.id.item_contract_status));
        assertEquals("Priority: 1", text(row, R.id.item_contract_priority));
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.item_contract_phone_number)).getChildCount());
        assertEquals("Karlova 12, Praha 1", text(row, R.id.item_contract_client_address));
        assertEquals("Ring twice.", text(row, R.id.item_contract_note));
        // The header's map button starts the itinerary map with that header's Itinerary parcelled
        // under "itinerary".
        header.findViewById(R.id.show_on_map).performClick();
        assertEquals(10, ((Itinerary) started(ItineraryMapActivity.class).getParcelableExtra("itinerary")).getId());
    }

    @Test
    public void hideSettingsAreSentAndHonoured() {
        open();
        // The settings are stored before the refresh, so the reload picks them up.
        Configuration.set("hide_finished_contracts", true);
        Configuration.set("hide_postponed_contracts", true);
        reload(() -> shadowOf(act).clickMenuItem(R.id.refresh));
        // Compared with the full list, 106 and 102 disappear while every header remains, including
        // I13 with no contracts left.
        assertEquals(List.of("I13", "I10", "100", "101", "105", "I11", "103", "104"), rows());
    }

    @Test
    public void nameShowsWithoutContractNumber() {
        // An empty contract number hides the number field, while the name stays visible.
        item("contracts", 104).addProperty("contract", "");
        open();
        View row = view("104");
        assertNull(text(row, R.id.item_contract_contract));
        assertEquals("Inspection", text(row, R.id.item_contract_name));
    }

    @Test
    public void recycledRowDropsThePreviousContractsColor() {
        Configuration.set("color_background_color", true);
        open();
        View row = view("100");
        View wrapper = row.findViewById(R.id.contract_wrapper);
        // wrapper is kept from the first binding; rebinding the same row to 101 must reset the
        // background that 100's colour set, or the stale colour would remain.
        assertEquals(Color.parseColor("#FFF3E0"), ((ColorDrawable) wrapper.getBackground()).getColor());
        frag.adapter.getView(rows().indexOf("101"), row, list());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) wrapper.getBackground()).getColor());
    }

    @Test
    public void editOpensServingScreen() {
        open();
        tap(100);
        // Menu value 1 is the edit item.
        choose(1);
        assertEquals(100, ((Contract) started(ServingActivity.class).getParcelableExtra("contract")).getId());
    }

    @Test
    public void navigateFollowsNavigationSetting() {
        open();
        tap(100);
        // Value 4 is navigate; with pref_navigation unset the intent uses the google.navigation
        // scheme, and with 1 it uses a Waze link to the same coordinates.
        choose(4);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("google.navigation:q=50.087,14.421", intent.getDataString());
        Configuration.set("pref_navigation", 1);
        tap(100);
        choose(4);
        assertEquals("https://waze.com/ul?ll=50.087,14.421&navigate=yes", shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test
    public void changeDateMovesContractToThatDay() {
        open();
        tap(101);
        choose(2);
        // Value 2 opens the date-and-time dialog tagged "23".
        View picker = dialog("23").getView();
        // DatePicker months count from 0, hence getMonthValue() - 1 below.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((DatePicker) picker.findViewById(R.id.dialog_time_date_picker_date))
                .updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        ((TimePicker) picker.findViewById(R.id.dialog_time_date_picker_time)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.dialog_time_date_picker_time)).setMinute(0);
        // Save both writes the new time and reloads the list, so the click runs inside reload().
        reload(() -> picker.findViewById(R.id.btn_save).performClick());
        assertEquals(day(1, 10), item("contracts", 101).get("plannedTime").getAsLong());
        // 101, now set for tomorrow at 10:00, sits under I11 after I11's own contracts; the drop
        // test shows that I11 is the next-day itinerary.
        assertEquals(List.of("I13", "106", "I10", "100", "102", "105", "I11", "103", "104", "101"), rows());
    }

    @Test
    public void showOnMapOpensContractMap() {
        open();
        tap(100);
        choose(0);
        assertEquals(100, ((Contract) started(ContractMapActivity.class).getParcelableExtra("contract")).getId());
    }

    @Test
    public void postponeAsksThenClearsDate() {
        open();
        tap(103);
        // Value 5 postpones after the confirmation dialog tagged "30"; a planned time of 0 puts
        // 103 under Unassigned, right after 106.
        choose(5);
        reload(() -> confirm("30"));
        assertEquals(0, item("contracts", 103).get("plannedTime").getAsLong());
        assertEquals(List.of("I13", "106", "103", "I10", "100", "101", "102", "105", "I11", "104"), rows());
    }

    @Test
    public void rideToggleAssignsContract() {
        open();
        tap(100);
        // Before assignment the item reads "Assign ride"; the first wait also allows onRide to be
        // absent from the JSON beforehand.
        assertEquals("Assign ride", ((TextView) menuItem(6).findViewById(R.id.title)).getText().toString());
        choose(6);
        waitFor(() -> item("contracts", 100).get("onRide") != null && item("contracts", 100).get("onRide").getAsInt() == 1);
        tap(100);
        choose(6);
        waitFor(() -> item("contracts", 100).get("onRide").getAsInt() == 0);
    }

    @Test
    public void dropMovesContractToAnotherItinerary() {
        open();
        // The drop listener is read by reflection, so a drag can be simulated with adapter
        // positions instead of touch events.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list(), "mDropListener");
        // Dropping onto a header's position puts the contract first in that itinerary.
        drop.drop(rows().indexOf("100"), rows().indexOf("I11"));
        // The list changes at once, before the server write, which the wait then checks: tomorrow
        // at 8:30, that is, day(1, 8) plus 1800 seconds.
        assertEquals(List.of("I13", "106", "I10", "101", "102", "105", "I11", "100", "103", "104"), rows());
        waitFor(() -> item("contracts", 100).get("plannedTime").getAsLong() == day(1, 8) + 1800);
        // Refreshing shows the same order, proving the move was stored and not only drawn.
        reload(() -> shadowOf(act).clickMenuItem(R.id.refresh));
        assertEquals(List.of("I13", "106", "I10", "101", "102", "105", "I11", "100", "103", "104"), rows());
    }

    /** Unassigned clears the planned time; within one itinerary only the order changes; a foreign contract stays. */
    @Test
    public void dropRules() {
        open();
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list(), "mDropListener");
        // Position 1 is the row just below the I13 header, so 101 goes first under Unassigned,
        // before 106.
        drop.drop(rows().indexOf("101"), 1);
        waitFor(() -> item("contracts", 101).get("plannedTime").getAsLong() == 0);
        assertEquals("[101,106]", item("itineraries", 13).get("contracts").toString());
        // With 101 gone, I10 holds 100, 102 and 105; dropping 102 on 100's position moves it ahead
        // of 100.
        drop.drop(rows().indexOf("102"), rows().indexOf("100"));
        waitFor(() -> item("itineraries", 10).get("contracts").toString().equals("[102,100,105]"));
        // day(0, 13) + 1800 is today at 13:30.
        assertEquals(day(0, 13) + 1800, item("contracts", 102).get("plannedTime").getAsLong());
        List<String> before = rows();
        // 104 is not owned by the signed-in user, so the rows stay unchanged and a toast explains
        // why.
        drop.drop(rows().indexOf("104"), rows().indexOf("I11"));
        assertEquals(before, rows());
        assertEquals("You are not the owner of this contract", ShadowToast.getTextOfLatestToast());
    }

    /** An itinerary header is no contract: a tap on it opens no menu, and a drag of it moves nothing. */
    @Test
    public void headerRowsOpenNoMenuAndStayInPlace() {
        open();
        int header = rows().indexOf("I10");
        list().performItemClick(view("I10"), header, header);
        idle();
        // A header click must open no contract menu, so the dialog tagged "17" never appears.
        assertNull(dialog("17"));
        List<String> before = rows();
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list(), "mDropListener");
        drop.drop(rows().indexOf("I11"), rows().indexOf("100"));
        assertEquals(before, rows());
    }

    @Test
    public void optionsMenuOpensScreens() {
        open();
        ShadowActivity screen = shadowOf(act);
        // Both items show for the demo user with the permissions it starts with.
        assertTrue(optionsMenu().findItem(R.id.spare_parts_storage).isVisible());
        assertTrue(optionsMenu().findItem(R.id.order_spare_parts).isVisible());
        screen.clickMenuItem(R.id.synchronize);
        // The synchronize item sends a broadcast whose action is the alarm class name, with force
        // set, and starts no screen; get(0) takes the first broadcast the application recorded.
        Intent sync = shadowOf(act.getApplication()).getBroadcastIntents().get(0);
        assertEquals(SynchronizeFileAndLocationAlarm.class.getName(), sync.getAction());
        assertTrue(sync.getBooleanExtra("force", false));
        assertNull(screen.getNextStartedActivity());
        // Each remaining item starts the screen named in the check that follows it.
        screen.clickMenuItem(R.id.calendar);
        started(CalendarActivity.class);
        screen.clickMenuItem(R.id.spare_parts_storage);
        started(StorageActivity.class);
        screen.clickMenuItem(R.id.order_spare_parts);
        started(SparePartOrderActivity.class);
        screen.clickMenuItem(R.id.setting);
        started(SettingActivity.class);
    }

    @Test
    public void logoutAndBackAskFirst() {
        open();
        // Back only opens a confirmation dialog tagged "8"; the activity finishes after the
        // positive button.
        act.onBackPressed();
        idle();
        assertFalse(act.isFinishing());
        confirm("8");
        assertTrue(act.isFinishing());
        // Logout likewise asks first, in the dialog tagged "10"; confirming starts the login
        // screen and stores user.loged as false, which shows because getBoolean is given a default
        // of true.
        shadowOf(act).clickMenuItem(R.id.logout);
        idle();
        assertNull(shadowOf(act).getNextStartedActivity());
        confirm("10");
        started(LoginActivity.class);
        assertFalse(Configuration.getBoolean("user.loged", true));
    }

    /** Without permissions 1, 2, 8 and 16: no storage, orders or ride toggle, no date change of a finished contract. */
    @Test
    public void permissionBoundItems() {
        // The permission value is overwritten before open(), so the menus built afterwards use it.
        item("users", 1).addProperty("permission", 100);
        open();
        assertFalse(optionsMenu().findItem(R.id.spare_parts_storage).isVisible());
        assertFalse(optionsMenu().findItem(R.id.order_spare_parts).isVisible());
        tap(102);
        // No ride toggle item is built; choosing the date change on finished contract 102 then
        // opens the dialog tagged "27" instead of the picker tagged "23".
        assertNull(menuItem(6));
        choose(2);
        assertNotNull(dialog("27"));
        assertNull(dialog("23"));
    }

    @Test
    public void settingsAreKeptShownAgainAndReloadTheList() {
        open();
        shadowOf(act).clickMenuItem(R.id.setting);
        // The settings screen is started for a result; its request intent is reused to build the
        // screen and later to deliver the result.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, request.intent).setup();
        int[] boxes = {R.id.checkBoxWifi, R.id.checkBoxSaveToGallery, R.id.checkBoxHideFinishedContracts,
                R.id.checkBoxHidePosponedContracts, R.id.checkBoxColorContracts};
        // Each click flips one checkbox from its stored state.
        for (int id : boxes) settings.get().findViewById(id).performClick();
        settings.get().findViewById(R.id.radioNavWaze).performClick();
        // The values are asserted only after back and the full teardown, so they hold whichever of
        // these steps stores them.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        assertTrue(Configuration.getBoolean("only_on_wifi", false));
        assertEquals(1, (int) Configuration.getInt("when_synchronize", 0));
        assertFalse(Configuration.getBoolean("delete_after_synchronization", true));
        assertTrue(Configuration.getBoolean("color_background_color", false));
        assertEquals(1, (int) Configuration.getInt("pref_navigation", 0));
        // Delivering RESULT_OK to the list reloads it with the hide settings now on, giving the
        // same rows as the hide test.
        reload(() -> shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, null));
        assertEquals(List.of("I13", "I10", "100", "101", "105", "I11", "103", "104"), rows());
        // A new settings screen reads the stored values back into its checkboxes and radio
        // buttons.
        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxWifi)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxSaveToGallery)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxHidePosponedContracts)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioNavWaze)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.radioNavGoogle)).isChecked());
    }
}
