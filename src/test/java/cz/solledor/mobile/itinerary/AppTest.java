package cz.solledor.mobile.itinerary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.model.SynchronizeFileAndLocationAlarm;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.ESHttpClient;
import cz.solledor.mobile.itinerary.util.LogIn;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import nil.json.JSONArray;
import nil.util.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Runs the app under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    /** Each test starts a fresh server with the seed data. */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start(new File("stubs/server/seed.json"), new File("target/stub-server.p12"),
                "changeit".toCharArray(), 443, 80);
    }

    @After
    public void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A new process: the app's static caches start empty, as after a restart of the app. */
    @Before
    public void freshProcess() {
        RequestData.instance = null;
        ESHttpClient.instance = null;
        AppState.group = null;
        AppState.serverAddresse = null;
        ContractUtil.avaibleStatusList = null;
        SynchronizeFileAndLocationAlarm.lasttime = 0;
        MenuDialog.lastId = -1;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    /** Signs in as the sign-in screen does (server from the spinner, stored credentials). */
    public static void signIn(String nick, String password) {
        AppState.setServerAddresse(BuildConfig.SERVERS[0].split(";")[1]);
        int result = new LogIn(RuntimeEnvironment.getApplication()).login(nick, password);
        if (result != 1) {
            throw new AssertionError("sign-in result " + result);
        }
        Configuration.set("user.loged", true);
        Configuration.set("login.usernick", nick);
        Configuration.set("login.password", cz.solledor.mobile.itinerary.util.Configuration.encryptPassword(password));
    }

    /** The user's itineraries as the app parses the server's itinerary list. */
    public static ArrayList<Itinerary> itineraries() throws Exception {
        List<RequestParam> params = Arrays.asList(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        String body = RequestData.getInstance().post(RequestData.prepareUrl("/cnt/mobilePlan/itineraryList", "https://"),
                params).body().string();
        return ParserUtil.parseItineraryListJSONArray(new JSONArray(body));
    }

    /** A contract as the itinerary list hands it to the serving screen. */
    public static Contract contract(int id) throws Exception {
        for (Itinerary it : itineraries()) {
            for (Object c : it.getContractArrayList()) {
                if (((Contract) c).getId() == id) return (Contract) c;
            }
        }
        throw new AssertionError("no contract " + id);
    }

    /** The serving screen of a contract. */
    public static ServingActivity serving(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServingActivity.class).putExtra("contract", contract(id));
        return Robolectric.buildActivity(ServingActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper until the condition holds: requests run on AsyncTask threads. A
     * condition that reads a value the server has not stored yet (null) does not hold yet.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (NullPointerException notYet) {
                // checked again below until the time is up
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
