/*
 * Covers signing in and the HTTP session that follows: the login form and its server list, and the
 * values a login reply leaves in Configuration. It also covers how RequestData signs in again when
 * a request comes back unauthorised, and how the session cookie is kept by RequestData and by the
 * ESHttpClient cookie jar. withSession sends a bare request carrying nothing but a PHPSESSID
 * cookie, so the server's answer shows whether that id alone is still accepted.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.activity.LoginActivity;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.ESHttpClient;
import cz.solledor.mobile.itinerary.util.Formater;
import cz.solledor.mobile.itinerary.util.LogIn;
import cz.solledor.mobile.itinerary.util.RequestData;

import java.util.List;

import nil.util.Configuration;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
    /**
     * An endpoint that needs a signed-in session. Its reply is the user list checked below.
     */
    private static final String USERS = "/cnt/mobilePlan/getUserList";

    @Test
    public void launcherShowsSignInForm() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.login_user_name) instanceof TextView);
        assertTrue(activity.findViewById(R.id.login_password) instanceof TextView);
        Spinner servers = activity.findViewById(R.id.serverSpinner);
        // The spinner has one entry per configured server, in BuildConfig order.
        assertEquals(BuildConfig.SERVERS.length, servers.getAdapter().getCount());
        assertEquals("servertwo.example", servers.getAdapter().getItem(1));
    }

    @Test
    public void loginReplyIsStoredInPreferences() {
        // Set before sign-in to check whether a login keeps or drops the current itinerary.
        ContractUtil.setActualItinerary(10);
        signIn("demo", "demo");
        assertEquals("433", Configuration.getString("set.groupId", ""));
        assertEquals("d.M.yyyy H:mm", Formater.getFormat(Formater.DATE_TIME));
        assertEquals("d.M.yyyy H:mm:ss", Formater.getFormat(Formater.DATE_TIME_SECOND));
        assertEquals(127, (int) Configuration.getInt("permission", 0));
        assertEquals("orders@service-north.example", Configuration.getString("email", ""));
        assertEquals("Demo Technician", Configuration.getString("user_full_name", ""));
        assertEquals(6, ContractUtil.getAvaibleStatusList().size());
        assertEquals(10, ContractUtil.getActualItineraryId());
        // another user's itinerary is no longer the current one
        signIn("svoboda", "svoboda");
        assertEquals(0, ContractUtil.getActualItineraryId());
        assertEquals(31, (int) Configuration.getInt("permission", 0));
    }

    @Test
    public void unauthorizedRequestSignsInAgainOnce() throws Exception {
        signIn("svoboda", "svoboda");
        // Without cookies the GET is unauthorised at first. RequestData signs in again with the
        // stored credentials, and the repeated request returns the user list.
        RequestData.clearCookies();
        Response get = RequestData.getInstance().get(RequestData.prepareUrl(USERS, "https://"));
        assertEquals("[[1,\"Demo Technician\"],[2,\"Jan Novak\"]]", get.body().string());
        // a stored password the server refuses: one more try only, and its 401 is returned
        RequestData.clearCookies();
        // The fully qualified name picks the app's own Configuration, which encrypts passwords,
        // over the imported nil.util one. The stored password then no longer matches the server's.
        Configuration.set("login.password", cz.solledor.mobile.itinerary.util.Configuration.encryptPassword("changed"));
        assertEquals(401, RequestData.getInstance().post(RequestData.prepareUrl(USERS, "https://"), null).code());
    }

    @Test
    public void sessionCookieHoldsTheSignInUntilLogout() throws Exception {
        signIn("svoboda", "svoboda");
        String session = RequestData.getSessionId();
        assertFalse(session.isEmpty());
        assertEquals(200, withSession(session));
        LogIn.logout(RuntimeEnvironment.getApplication());
        // The test waits because the stored session id is not emptied at once.
        waitFor(() -> RequestData.getSessionId().isEmpty());
        // The old id is refused afterwards, so logout ended the session on the server and not only
        // in the app.
        assertEquals(401, withSession(session));
    }

    @Test
    public void syncClientKeepsTheNewestSessionCookie() throws Exception {
        signIn("svoboda", "svoboda");
        HttpUrl url = HttpUrl.get(RequestData.prepareUrl("/", "https://"));
        // An outdated session cookie is stored first. The newer one, saved under the same name and
        // path, must replace it.
        ESHttpClient.getInstance().cookieJar.saveFromResponse(url, List.of(Cookie.parse(url, "PHPSESSID=gone; Path=/")));
        // a later reply sets a new session: the uploads send it alone
        String session = RequestData.getSessionId();
        ESHttpClient.cookieJar.saveFromResponse(url, List.of(Cookie.parse(url, "PHPSESSID=" + session + "; Path=/")));
        assertEquals(session, ESHttpClient.getInstance().getSessionId());
        // Only one cookie remains for the URL, so uploads cannot send the stale id alongside the
        // new one.
        assertEquals(1, ESHttpClient.cookieJar.loadForRequest(url).size());
        assertEquals(200, withSession(ESHttpClient.getInstance().getSessionId()));
    }

    /** A request carrying only the session id, as the app's DownloadManager requests do. */
    private static int withSession(String session) throws Exception {
        Request request = new Request.Builder().url(RequestData.prepareUrl(USERS, "https://"))
                .header("Cookie", "PHPSESSID=" + session).build();
        // A new OkHttpClient keeps no cookies by default, so the header set above is the only
        // session the server sees. try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }
}
