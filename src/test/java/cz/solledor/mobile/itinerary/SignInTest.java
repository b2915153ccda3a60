/*
 * Drives the sign-in form, the conditions screen and the contract list with Robolectric against
 * the test server held in AppTest's server field. Each test checks the dialogs shown, the next
 * started activity and the values written to Configuration. The private helpers fill and press the
 * form, take the next started intent, reach the AlertDialog behind a tagged DialogFragment and
 * count loaded list rows. Each helper waits with waitFor before reading, because the replies
 * arrive off the main thread. Tests that stop the server or change its shared JSON data restore it
 * in a finally block, so later tests start from the same data.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import cz.solledor.mobile.itinerary.activity.ConditionActivity;
import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.LoginActivity;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.RequestData;

import nil.android.fragment.FragmentDownloader;
import nil.util.Configuration;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Signing in and out from the launcher against the stand-in server. */
public class SignInTest extends AppTest {

    @Test
    public void goodPairOpensContractListAndWrongPasswordIsRefused() {
        // The wrong password brings up the dialog tagged 5. Only the password field is then
        // corrected on the same activity, so the user name and the spinner choice made by login
        // are kept for the second press.
        LoginActivity login = login("demo", "wrong");
        assertEquals("Wrong user name or password.", message(login, "5"));
        ((TextView) login.findViewById(R.id.login_password)).setText("demo");
        login.findViewById(R.id.login_login).performClick();
        assertEquals(ContractActivity.class.getName(), started(login).getComponent().getClassName());
        // The server picked at spinner position 1 in login is what gets saved as the server
        // setting.
        assertEquals("api.servertwo.example", Configuration.getString("server", ""));
    }

    @Test
    public void emptyFieldNeedsNoServerAndUnreachableServerShowsConnectionError() throws Exception {
        // The server is stopped before anything is filled in. The empty password still gets the
        // dialog tagged 5, so that refusal needs no request. A filled-in form does reach the
        // network and gets the dialog tagged 7.
        server.stop();
        try {
            LoginActivity login = login("demo", "");
            assertEquals("Wrong user name or password.", message(login, "5"));
            ((TextView) login.findViewById(R.id.login_password)).setText("demo");
            login.findViewById(R.id.login_login).performClick();
            assertEquals("The server cannot be reached.", message(login, "7"));
        } finally {
            // Restarting in finally leaves the server running for the following tests even when an
            // assertion above fails.
            startServer();
        }
    }

    @Test
    public void startingAgainSignsInByItself() {
        started(login("svoboda", "svoboda"));
        // The stored password setting must not contain the password as typed.
        assertFalse(Configuration.getString("login.password", "").contains("svoboda"));
        // After freshProcess, a LoginActivity built with no input must open the contract list on
        // its own, so whatever was stored at the first sign-in is enough.
        freshProcess();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(ContractActivity.class.getName(), started(again).getComponent().getClassName());
        assertEquals("Eva Svobodova", Configuration.getString("user_full_name", ""));
    }

    @Test
    public void conditionsAreAgreedOrDeclined() {
        // This user is sent to the conditions screen first. One intent builds two separate
        // ConditionActivity instances, one to decline and one to agree.
        Intent conditions = started(login("novak", "novak"));
        assertEquals(ConditionActivity.class.getName(), conditions.getComponent().getClassName());
        ConditionActivity declined = Robolectric.buildActivity(ConditionActivity.class, conditions).setup().get();
        press(declined, R.string.disagree);
        assertTrue(declined.isFinishing());
        ConditionActivity agreed = Robolectric.buildActivity(ConditionActivity.class, conditions).setup().get();
        press(agreed, R.string.agree);
        assertEquals(ContractActivity.class.getName(), started(agreed).getComponent().getClassName());
        // Agreeing is recorded on the server: user id 2 in its data has an empty condition field
        // afterwards.
        assertEquals("", user(2).get("condition").getAsString());
    }

    @Test
    public void newAppVersionIsAnnouncedAndNewProtocolCloses() {
        // A minimum app version of 79 leads to the dialog tagged 3. Its neutral button lets the
        // sign-in go on to the contracts.
        server.data().addProperty("minAppVersion", 79);
        try {
            LoginActivity login = login("svoboda", "svoboda");
            assertEquals("A new version is available.", message(login, "3"));
            ok(login, "3");
            assertEquals(ContractActivity.class.getName(), started(login).getComponent().getClassName());
        } finally {
            server.data().addProperty("minAppVersion", 0);
        }
        // A protocol value of 3 leads to the dialog tagged 4 instead. After it the activity
        // finishes and nothing is started. The finally blocks put back 0 and 2 because the server
        // data is shared.
        server.data().addProperty("protocol", 3);
        try {
            LoginActivity login = login("svoboda", "svoboda");
            assertEquals("A new version is required. Please update.", message(login, "4"));
            ok(login, "4");
            assertTrue(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            server.data().addProperty("protocol", 2);
        }
    }

    @Test
    public void expiredSessionSignsInAgain() {
        signIn("demo", "demo");
        HttpUrl url = HttpUrl.get("https://api.serverone.example/");
        // Overwrites the stored session cookie for the first server with another value. The ten
        // rows then appear only if the list screen signs in again by itself.
        RequestData.getInstance().cookieJar.saveFromResponse(url, List.of(Cookie.parse(url, "PHPSESSID=gone; Path=/")));
        assertEquals(10, contractRows(Robolectric.buildActivity(ContractActivity.class).setup().get()));
    }

    @Test
    public void signOutReturnsToSignInForm() {
        // The token is set before sign-in, so the user record with id 3 on the server receiving it
        // shows that sign-in sends it.
        Configuration.set("firebase_token", "token-3");
        signIn("svoboda", "svoboda");
        assertEquals("token-3", user(3).get("token").getAsString());
        ContractActivity contracts = Robolectric.buildActivity(ContractActivity.class).setup().get();
        shadowOf(contracts).clickMenuItem(R.id.logout);
        // Logout asks for confirmation in the dialog tagged 10. The positive button confirms.
        dialog(contracts, "10").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(contracts).getComponent().getClassName());
        // Sign-out reaches the server in the background. Waiting for the session id to become
        // empty comes before the server-side token and the local flags are checked.
        waitFor(() -> RequestData.getSessionId().isEmpty());
        assertEquals("", user(3).get("token").getAsString());
        assertFalse(Configuration.getBoolean("user.loged", true));
        assertEquals("", Configuration.getString("login.password", ""));
    }

    @Test
    public void demoModeSignsInAsDemoUser() {
        // Only the server address and the demo flag are set, with no sign-in. Opening the contract
        // list must still load ten rows and store the group id.
        AppState.setServerAddresse("api.serverone.example");
        Configuration.set("login.is_demo", true);
        assertEquals(10, contractRows(Robolectric.buildActivity(ContractActivity.class).setup().get()));
        assertEquals("433", Configuration.getString("set.groupId", ""));
    }

    @Test
    public void uncaughtErrorIsReportedOrKeptInFile() throws Exception {
        // With a known server configured, an uncaught exception on any thread is posted to the
        // server's errors array and read back as the last entry. An Error such as
        // StackOverflowError is reported as well as a RuntimeException.
        Configuration.set("server", "api.serverone.example");
        crash(new IllegalStateException("reported"));
        assertTrue(lastError().contains("reported"));
        crash(new StackOverflowError("too deep"));
        assertTrue(lastError().contains("StackOverflowError: too deep"));

        // With mounted external storage and a server name the test server does not serve, the
        // report is instead written to a file somewhere under the package-named directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Configuration.set("server", "unmapped.example");
        crash(new IllegalStateException("kept"));
        File dir = new File(Environment.getExternalStorageDirectory(), "cz.solledor.mobile.itinerary");
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            assertTrue(files.filter(Files::isRegularFile).anyMatch(f -> read(f).contains("IllegalStateException: kept")));
        }
    }

    @Test
    public void tryAgainLoadsAgain() throws Exception {
        signIn("demo", "demo");
        server.stop();
        ContractActivity contracts;
        try {
            // contracts is assigned inside try so that it is still usable after the finally block
            // has restarted the server.
            contracts = Robolectric.buildActivity(ContractActivity.class).setup().get();
            assertEquals("Error", shadowOf(dialog(contracts, "2")).getTitle());
        } finally {
            startServer();
        }
        // The positive button of the error dialog tagged 2 starts a new load, which now succeeds.
        dialog(contracts, "2").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(10, contractRows(contracts));
    }

    @Test
    public void pauseWhileLoadingKeepsTheOneRequest() {
        signIn("demo", "demo");
        ActivityController<ContractActivity> c;
        synchronized (server) { // the stand-in server answers nothing meanwhile, as on a slow network
            c = Robolectric.buildActivity(ContractActivity.class).setup();
            // The downloader fragment's tag is the FragmentDownloader class name followed by 1.
            // Its task field is the request in flight.
            FragmentDownloader d = (FragmentDownloader) c.get().getFragmentManager().findFragmentByTag(FragmentDownloader.class.getName() + 1);
            FragmentDownloader.Task task = d.task;
            // Pausing and resuming while the server is held must keep the same Task object, not
            // start a second request.
            c.pause().resume();
            assertSame(task, d.task);
        }
        // Once the monitor is released, the single request completes and fills the list.
        assertEquals(10, contractRows(c.get()));
    }

    /** The sign-in form filled in with the second server of the spinner, Login pressed. */
    private static LoginActivity login(String nick, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Spinner) login.findViewById(R.id.serverSpinner)).setSelection(1);
        ((TextView) login.findViewById(R.id.login_user_name)).setText(nick);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        // The click only starts the sign-in. Callers wait for its outcome through started, dialog
        // or message.
        login.findViewById(R.id.login_login).performClick();
        return login;
    }

    private static Intent started(Activity activity) {
        // peek is used in the wait so the intent is not consumed. getNextStartedActivity then
        // removes it, so each call returns the next start in order.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        // Dialogs are shown as DialogFragments under a string tag. The fragment may appear only
        // after a background reply, hence the wait before the cast.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(Activity activity, String tag) {
        return shadowOf(dialog(activity, tag)).getMessage().toString();
    }

    private static void ok(Activity activity, String tag) {
        // The neutral button closes the informational dialogs tagged 3 and 4.
        dialog(activity, tag).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
    }

    private static void press(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Looks the button up by the text of a string resource. Exactly one match is required, so
        // a second view with the same text fails the test instead of getting clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        waitFor(() -> true);
    }

    /** Rows of the contract list once loaded: itinerary headers and their contracts. */
    private static int contractRows(Activity activity) {
        ListView list = activity.findViewById(R.id.list_view_contract);
        // An adapter may be set before the data arrives, so the wait also requires at least one
        // row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list.getAdapter().getCount();
    }

    private static JsonObject user(int id) {
        // Linear search of the server's users array by numeric id. It returns null when no user
        // has that id, and callers then fail on the get that follows.
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** A thread that dies of e, an Error or a RuntimeException. */
    private static void crash(Throwable e) throws InterruptedException {
        Thread thread = new Thread(() -> {
            // Rethrows unchecked, so a checked exception passed in would fail with
            // ClassCastException inside the thread.
            if (e instanceof Error) throw (Error) e;
            throw (RuntimeException) e;
        });
        thread.start();
        // join returns only after the dying thread has run its uncaught-exception handler, so the
        // report exists before the assertions read it.
        thread.join();
    }

    private static String lastError() {
        JsonArray errors = server.data().getAsJsonArray("errors");
        // Takes the exception_type of the newest error entry. An empty errors array makes get
        // throw.
        return errors.get(errors.size() - 1).getAsJsonObject().get("exception_type").getAsString();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // Wrapping in AssertionError lets read be used inside the stream lambda, which cannot
            // throw IOException.
            throw new AssertionError(e);
        }
    }
}
