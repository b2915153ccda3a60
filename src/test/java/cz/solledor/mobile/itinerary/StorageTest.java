/*
 * Robolectric tests of the storage screens, each run signed in as demo. They cover the two pages
 * of StorageActivity, the part menu and quantity dialog, ordering by mail, finding who else holds
 * parts, and sending and confirming transfers. Tests drive the UI through helpers that tap list
 * rows by their text, pick menu entries by the Integer tag on their views and fill the part
 * dialog, idling the main looper after each action. Rows are compared as their visible texts
 * joined by "|", and the shared server data is read back to check what was sent. Activities that
 * the app starts are built by hand from the recorded intent, which ParcelledStarts makes a
 * parcelled copy.
 */
package cz.solledor.mobile.itinerary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import cz.solledor.mobile.itinerary.activity.SparePartFindResultActivity;
import cz.solledor.mobile.itinerary.activity.StorageActivity;
import cz.solledor.mobile.itinerary.activity.TransferActivity;
import cz.solledor.mobile.itinerary.activity.TransferConfirmActivity;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.fragment.StorageSparePartFragment;
import cz.solledor.mobile.itinerary.model.SparePart;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs the ParcelledStarts shadow for every test in this class.
 */
@Config(shadows = StorageTest.ParcelledStarts.class)
public class StorageTest extends AppTest {

    /**
     * The platform parcels the intent of a started activity, so the started screen gets a snapshot (the storage
     * hands on its live selection and clears it right after).
     */
    @Implements(Instrumentation.class)
    public static class ParcelledStarts extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                String target, Intent intent, int requestCode, Bundle options) {
            // Writes the intent into a Parcel and reads it back to get a separate copy, so later
            // changes to the original's extras don't reach the started screen.
            Parcel p = Parcel.obtain();
            intent.writeToParcel(p, 0);
            // The read must begin at position 0; without the reset, createFromParcel would read
            // from the end of what was just written.
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            p.recycle();
            // Lets the SparePart objects in the copy's extras be rebuilt when the started activity
            // reads them.
            copy.setExtrasClassLoader(SparePart.class.getClassLoader());
            // The copy, not the original, goes on, so started() and
            // getNextStartedActivityForResult return the snapshot.
            return super.execStartActivity(who, thread, token, target, copy, requestCode, options);
        }
    }

    @Before
    public void signInDemo() {
        signIn("demo", "demo");
    }

    // ---- jobs ----

    @Test
    public void storageShowsTwoPagesWithTabsAndSearch() {
        // Adds an open order of one of part 5 for user 1. It is expected on the own page only, as
        // the "On the way" Control board row marked "order only".
        server.data().getAsJsonArray("orders").add(JsonParser.parseString(
                "{id:900,user:1,contract:0,items:[{part:5,quantity:1}]}"));
        StorageActivity a = open();
        ActionBar bar = a.getActionBar();
        assertEquals("My storage", bar.getTabAt(0).getText());
        assertEquals("Central storage", bar.getTabAt(1).getText());
        // The expected order puts the row waiting for transfer confirmation, then the one on the
        // way, ahead of the stocked parts listed by name.
        assertEquals(asList("Waiting for transfer confirmation|Pressure valve|(2.0)|E-1003 PV-30",
                "On the way|Control board|(1.0)|E-1005 CB-50|order only", "Gasket set|(10.0)|GS-40",
                "Pressure valve|(2.0)|E-1003 PV-30", "Water filter|(4.0)|E-1001 WF-10"), rows(mine()));
        assertEquals(asList("Circulation pump|(5.0)|E-1002 CP-20|fragile", "Gasket set|(100.0)|GS-40",
                "Pressure valve|(12.0)|E-1003 PV-30", "Water filter|(40.0)|E-1001 WF-10"), rows(central()));
        // Tab selection and pager position are checked in both directions: a tab moves the pager,
        // and the pager moves the selected tab.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, a.mViewPager.getCurrentItem());
        a.mViewPager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
        ((EditText) central().getView().findViewById(R.id.searchbox)).setText("valve");
        // The filtered list is polled with waitFor instead of being asserted at once.
        waitFor(() -> rows(central()).equals(asList("Pressure valve|(12.0)|E-1003 PV-30")));
    }

    @Test
    public void orderFromStorageSendsOrderAndMailsIt() throws Exception {
        // Without the mail app, the mailto start would throw, because installMailApp turns on
        // checking that started activities resolve.
        installMailApp();
        StorageActivity a = open();
        tap(mine(), "Water filter");
        choose(a, 1);
        fill(a, "3", "urgent");
        // Once the page is in this mode, tapping another part opens the dialog at once, without
        // the menu.
        tap(mine(), "Gasket set");
        fill(a, "12", "");
        // A picked quantity appears as its own column, "3.0", before the stock "(4.0)".
        assertTrue(rows(mine()).contains("Water filter|3.0|(4.0)|E-1001 WF-10"));
        click(mine(), R.id.btn_complete);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:orders@service-north.example", mail.getDataString());
        // The text is the user name and a blank line, then for each part its code, name, quantity
        // and description, each on its own line. Gasket set's empty description gives the empty
        // line before the final newline.
        assertEquals("Demo Technician\n\nWF-10\nWater filter\n3.0\nurgent\nGS-40\nGasket set\n12.0\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // The cover over the mode's buttons is gone again once the order is sent.
        assertEquals(View.GONE, mine().getView().findViewById(R.id.buttonCover).getVisibility());
        JsonArray orders = server.data().getAsJsonArray("orders");
        // The order reaches the server data only later, so its count is polled. Water filter and
        // Gasket set go out as parts 1 and 4, with quantities as doubles.
        waitFor(() -> orders.size() == 1);
        assertEquals(JsonParser.parseString("[{part:1,quantity:3.0,description:'urgent'},"
                + "{part:4,quantity:12.0,description:''}]"), orders.get(0).getAsJsonObject().get("items"));
        waitFor(() -> rows(mine()).containsAll(asList("On the way|Gasket set|(12.0)|GS-40",
                "On the way|Water filter|(3.0)|E-1001 WF-10")));
    }

    @Test
    public void findListsHoldersByNumberOfPartsWithDialablePhones() {
        StorageActivity a = open();
        tap(mine(), "Water filter");
        // In this mode, the next taps pick Gasket set and Pressure valve without a dialog.
        choose(a, 2);
        tap(mine(), "Gasket set");
        tap(mine(), "Pressure valve");
        click(mine(), R.id.btn_complete);
        // The result screen is built from the intent the storage started, which carries the picked
        // parts.
        Activity r = Robolectric.buildActivity(SparePartFindResultActivity.class, started()).setup().get();
        ListView list = r.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Eva, who holds two of the picked parts, comes before Jan with one. Each row gives the
        // phone number, then pairs of part name and quantity.
        assertEquals(asList("Eva Svobodova|+420 600 100 003|Gasket set|3.0|Pressure valve|5.0",
                "Jan Novak|+420 600 100 002|Water filter|2.0"), rows(list));
        assertEquals(View.GONE, r.findViewById(R.id.nobodyHaveIt).getVisibility());
        // getView builds a fresh row for position 0, and the click goes to its phone-number view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_spare_part_phone_number).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the number exactly as shown, spaces included.
        assertEquals("tel:+420 600 100 003", dial.getDataString());
    }

    @Test
    public void transferGoesToThePickedUserAfterConfirmation() {
        StorageActivity a = open();
        Activity t = transferWaterFilters(a);
        // The transfer screen finishes only after the confirmation result has been handed back to
        // it.
        waitFor(t::isFinishing);
        assertEquals("Transfer sent", ShadowToast.getTextOfLatestToast());
        JsonArray transfers = server.data().getAsJsonArray("transfers");
        // The newest transfer goes from user 1 to user 3, the picked Eva, carrying three of part 1
        // with status 1.
        assertEquals(JsonParser.parseString("{id:1000,from:1,to:3,status:1,items:[{part:1,quantity:3.0}]}"),
                transfers.get(transfers.size() - 1));
    }

    @Test
    public void confirmingAnIncomingTransferMovesItIntoStock() {
        StorageActivity a = open();
        tap(mine(), "Waiting for transfer confirmation");
        choose(a, 5);
        // The waiting row disappears, and Pressure valve rises from 2.0 to 4.0 with the two
        // transferred units.
        waitFor(() -> rows(mine()).equals(asList("Gasket set|(10.0)|GS-40", "Pressure valve|(4.0)|E-1003 PV-30",
                "Water filter|(4.0)|E-1001 WF-10")));
        assertEquals(2, server.data().getAsJsonArray("transfers").get(0).getAsJsonObject().get("status").getAsInt());
    }

    // ---- rules ----

    @Test
    public void refusedTransferShowsTheServersMessageAndStays() {
        StorageActivity a = open();
        // Cuts the server stock of part 1 for user 1 to 1 after the page has loaded. The page
        // still shows 4, so the dialog accepts 3 and only the server refuses.
        server.data().getAsJsonObject("stock").getAsJsonObject("1").addProperty("1", 1);
        Activity t = transferWaterFilters(a);
        waitFor(() -> "Not enough Water filter in stock".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the transfer screen stays open.
        assertFalse(t.isFinishing());
    }

    @Test
    public void findShowsNobodyWhenNoOneElseHoldsTheParts() {
        ArrayList<SparePart> parts = new ArrayList<>(asList(new SparePart(5, 0, "Control board", "", 0, 0, "CB-50",
                "", 1, 0, "", 0)));
        // The intent is built directly under the "spare_parts" key, so no storage screen is
        // needed. Nobody listed holds part 5, so the empty message shows.
        Activity r = Robolectric.buildActivity(SparePartFindResultActivity.class,
                new Intent().putParcelableArrayListExtra("spare_parts", parts)).setup().get();
        waitFor(() -> ((ListView) r.findViewById(R.id.list)).getAdapter() != null);
        assertEquals(View.VISIBLE, r.findViewById(R.id.nobodyHaveIt).getVisibility());
    }

    @Test
    public void partMenuFollowsPageTypeAndMode() {
        StorageActivity a = open();
        tap(mine(), "Water filter");
        // On the own page, a stocked part offers tags 1, 2 and 3, while the waiting row offers 1,
        // 2, 5 and 6.
        assertEquals(asList(1, 2, 3), menu(a));
        closeMenu(a);
        tap(mine(), "Waiting for transfer confirmation");
        assertEquals(asList(1, 2, 5, 6), menu(a));
        closeMenu(a);
        a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
        tap(central(), "Water filter");
        // On the central page, only tags 1 and 2 are offered.
        assertEquals(asList(1, 2), menu(a));
        choose(a, 2);
        assertEquals("Search: pick spare parts", ((TextView) central().getView().findViewById(R.id.modeTitle)).getText());
        tap(central(), "Water filter");
        // Once the central page is in the mode chosen with tag 2, its part menu offers only tag 4,
        // and choosing it hides the button cover.
        assertEquals(asList(4), menu(a));
        choose(a, 4);
        assertEquals(View.GONE, central().getView().findViewById(R.id.buttonCover).getVisibility());
    }

    @Test
    public void transferModeTakesOnlyStockUpToItsQuantity() {
        StorageActivity a = open();
        tap(mine(), "Water filter");
        choose(a, 3);
        View dialog = dialog(a).getView();
        // In transfer mode the dialog hides the description field, so fill is called with null.
        assertEquals(View.GONE, dialog.findViewById(R.id.description).getVisibility());
        // A quantity of 5 exceeds the stock of 4, so the dialog shows an error and stays open. A
        // quantity of 4, equal to the stock, is saved and the dialog closes.
        fill(a, "5", null);
        assertEquals("The quantity is higher than the stock.",
                ((TextView) dialog.findViewById(R.id.errors)).getText().toString());
        fill(a, "4", null);
        assertNull(dialog(a));
        // The waiting row has no stock to transfer, so tapping it gives a toast and no dialog.
        tap(mine(), "Waiting for transfer confirmation");
        assertEquals("Not in storage", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(a));
    }

    @Test
    public void cancellingLeavesTheModeOnlyWhenNothingIsPicked() {
        StorageActivity a = open();
        View cover = mine().getView().findViewById(R.id.buttonCover);
        tap(mine(), "Water filter");
        choose(a, 1);
        // Cancelling the dialog with nothing picked leaves the mode.
        cancel(a);
        assertEquals(View.GONE, cover.getVisibility());
        tap(mine(), "Water filter");
        choose(a, 1);
        fill(a, "1", "");
        tap(mine(), "Gasket set");
        // With one part already picked, cancelling the second dialog keeps the mode.
        cancel(a);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The page's cancel button leaves the mode and drops the pick, so the Water filter row
        // loses its "1.0" column.
        click(mine(), R.id.btn_cancel);
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(rows(mine()).contains("Water filter|(4.0)|E-1001 WF-10"));
    }

    @Test
    public void storageRestoredAfterItWasDestroyedHandsRepliesAndDialogsToItsPages() {
        ActivityController<StorageActivity> destroyed = Robolectric.buildActivity(StorageActivity.class).setup();
        // The first activity is waited for, so the saved state holds loaded pages.
        loaded(destroyed.get());
        Bundle state = new Bundle();
        destroyed.saveInstanceState(state).pause().stop().destroy();
        // The new activity gets the saved state and must take the pages back before the dialog
        // result can reach them.
        StorageActivity a = loaded(Robolectric.buildActivity(StorageActivity.class).setup(state).get());
        tap(mine(), "Water filter");
        choose(a, 1);
        fill(a, "3", "");
        assertTrue(rows(mine()).contains("Water filter|3.0|(4.0)|E-1001 WF-10"));
    }

    // ---- helpers ----

    /** Three water filters to Eva: part menu Transfer, user list with search, confirm screen, result back. */
    private Activity transferWaterFilters(StorageActivity a) {
        tap(mine(), "Water filter");
        choose(a, 3);
        fill(a, "3", null);
        click(mine(), R.id.btn_complete);
        Activity t = Robolectric.buildActivity(TransferActivity.class, started()).setup().get();
        ListView users = t.findViewById(R.id.list_view_users);
        waitFor(() -> users.getAdapter() != null);
        // Before the search, both other users are listed, in the server's order.
        assertEquals(asList("Jan Novak", "Eva Svobodova"), rows(users));
        ((EditText) t.findViewById(R.id.searchbox)).setText("svob");
        waitFor(() -> rows(users).equals(asList("Eva Svobodova")));
        users.performItemClick(null, 0, 0);
        // Picking a user starts the confirm screen for a result.
        ShadowActivity.IntentForResult pick = shadowOf(t).getNextStartedActivityForResult();
        Activity c = Robolectric.buildActivity(TransferConfirmActivity.class, pick.intent).setup().get();
        assertEquals("Eva Svobodova", ((TextView) c.findViewById(R.id.title)).getText().toString());
        assertEquals(asList("Water filter|3.0|E-1001 WF-10"), rows((ListView) c.findViewById(R.id.list)));
        c.findViewById(R.id.btn_confirm).performClick();
        // The confirm screen was built on its own, so its result code and intent are handed to the
        // transfer screen by hand.
        shadowOf(t).receiveResult(pick.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        return t;
    }

    private static StorageActivity open() {
        return loaded(Robolectric.buildActivity(StorageActivity.class).setup().get());
    }

    /** The screen once both pages of this activity show their lists. */
    private static StorageActivity loaded(StorageActivity a) {
        // The pages are static fields of StorageActivity and can still point at an earlier
        // activity's fragments. So this waits until both belong to this activity and have
        // adapters.
        waitFor(() -> mine() != null && mine().getActivity() == a && mine().adapter != null
                && central().getActivity() == a && central().adapter != null);
        return a;
    }

    private static StorageSparePartFragment mine() {
        return StorageActivity.myStorageSparePartFragment;
    }

    private static StorageSparePartFragment central() {
        return StorageActivity.centralStorageSparePartFragment;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so work posted by a click finishes before the
        // test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started last. */
    static Intent started() {
        // Robolectric removes the intent it returns. A second call gives the one started before
        // it, or null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A mail app that takes ACTION_SENDTO mailto:, as mail apps declare it; unresolvable starts then throw. */
    static void installMailApp() throws Exception {
        // A made-up component under which the filter below is registered.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void click(StorageSparePartFragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    private static void tap(StorageSparePartFragment f, String row) {
        tap((ListView) f.getView().findViewById(R.id.list_view_spare_part), row);
    }

    /** Taps the first row whose text starts with row. */
    static void tap(ListView list, String row) {
        // Each row is built fresh with getView(i, null, list) and matched by prefix. For example,
        // "Pressure valve" skips the row "Waiting for transfer confirmation|Pressure valve|..."
        // and hits the stocked row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v).startsWith(row)) {
                // Position and id are both passed as i.
                list.performItemClick(v, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row starts with the text.
        throw new AssertionError("no row " + row);
    }

    static DialogFragment dialog(Activity a) {
        // Gives null when the part dialog is not shown, which the tests check for after a save.
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("18");
    }

    static void cancel(Activity a) {
        dialog(a).getView().findViewById(R.id.btn_cancel).performClick();
        idle();
    }

    /** Fills the part dialog and saves it. */
    static void fill(Activity a, String quantity, String description) {
        View v = dialog(a).getView();
        ((TextView) v.findViewById(R.id.quantity)).setText(quantity);
        // A null description leaves the field untouched, for the mode that hides it.
        if (description != null) ((TextView) v.findViewById(R.id.description)).setText(description);
        v.findViewById(R.id.btn_save).performClick();
        idle();
    }

    /** The items of the open part menu. */
    private static List<View> menuItems(Activity a) {
        List<View> out = new ArrayList<>();
        // The menu dialog's view is its ListView, and every row is built fresh and searched.
        ListView list = (ListView) ((MenuDialog) a.getFragmentManager().findFragmentByTag("19")).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    private static void items(View v, List<View> out) {
        // Only views with an Integer tag count as menu items. The walk goes on into their children
        // as well.
        if (v.getTag() instanceof Integer) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            items(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<Object> menu(Activity a) {
        return menuItems(a).stream().map(View::getTag).collect(Collectors.toList());
    }

    private static void choose(Activity a, int tag) {
        // The int is boxed, so equals matches Integer tags only. If no item has the tag, get()
        // throws NoSuchElementException.
        menuItems(a).stream().filter(v -> v.getTag().equals(tag)).findFirst().get().performClick();
        idle();
    }

    private static void closeMenu(Activity a) {
        ((MenuDialog) a.getFragmentManager().findFragmentByTag("19")).getDialog().cancel();
        idle();
    }

    /** What each row shows: its visible texts joined by "|". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(list.getAdapter().getView(i, null, list)));
        return out;
    }

    private static List<String> rows(StorageSparePartFragment f) {
        return rows((ListView) f.getView().findViewById(R.id.list_view_spare_part));
    }

    static String text(View v) {
        // A view that is not visible gives "" and its children are not read, so hidden columns
        // drop out of a row.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        StringBuilder out = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            // Empty texts are skipped, so a row of "Water filter", an empty quantity and "(4.0)"
            // gives "Water filter|(4.0)" with no doubled separator.
            if (!t.isEmpty()) out.append(out.length() > 0 ? "|" : "").append(t);
        }
        return out.toString();
    }
}
