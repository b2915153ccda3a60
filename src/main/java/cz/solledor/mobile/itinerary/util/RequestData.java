/*
 * Provides one shared OkHttp client for the itinerary server, with cookies cached in memory and
 * persisted to shared preferences. Callers use getInstance, build URLs with prepareUrl, and send
 * through get or post. On a 401, get and post close the response, call relogin to obtain a fresh
 * session cookie, and repeat the request once. getSessionId and clearCookies work on the same
 * cookie store that the client uses.
 */
package cz.solledor.mobile.itinerary.util;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nil.android.app.App;
import nil.json.JSONArray;
import nil.json.JSONException;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestData {

    public static RequestData instance;
    /**
     * This cache also backs cookieJar, which is how getSessionId can read the cookies the client
     * has stored.
     */
    public SetCookieCache cookieCache;
    public PersistentCookieJar cookieJar;
    public final OkHttpClient httpClient;
        
    public RequestData() {
        
        cookieCache = new SetCookieCache();
        cookieJar = new PersistentCookieJar(cookieCache, new SharedPrefsCookiePersistor(App.getContext()));
    
        // Connections time out after 10 s, while reads and writes allow 120 s; every call sends
        // and stores cookies through cookieJar.
        httpClient = new OkHttpClient.Builder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .cookieJar(cookieJar)
                .build();
    }
    
    /**
     * Creates the shared instance on first use; it is synchronized so that two threads calling at
     * once cannot each build a client.
     */
    public static synchronized RequestData getInstance() {
        if (instance == null) {
            instance = new RequestData();
        }
        
        return instance;
    }
    
    /**
     * Debug builds always use the staging host; other builds use the configured "server" value, or
     * the default host when none is set.
     */
    public static String getServerHost() {
        if (nil.util.Configuration.isDebugBuild()) {
            return "staging.routeplan.example";
        }
        
        return nil.util.Configuration.getString("server", "api.routeplan.example");
    }

    
    public static String prepareUrl(String url, String protocol) {

        return protocol + getServerHost() + url;
    }
    
    /**
     * Unlike post, this never retries on 401, which keeps relogin from calling itself.
     */
    public Response login(String url, List<RequestParam> params) throws IOException {
        
        Request request = buildPostRequest(url, params);
        
        return httpClient.newCall(request).execute();
    }
    
    public Response get(String url) throws IOException {
        
        Request request = new Request.Builder().url(url).build();
        
        Response resp = httpClient.newCall(request).execute();
        
        // The 401 response is closed before the retry to release its connection. The retry's
        // response is returned whatever its code, so a second 401 reaches the caller.
        if(resp.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            
            resp.close();
            relogin();
            
            request = new Request.Builder().url(url).build();
            resp = httpClient.newCall(request).execute();
            
        }
        
        return resp;
    }
    
    public Response post(String url, List<RequestParam> params) throws IOException {
        
        Request request = buildPostRequest(url, params);
        
        Response resp = httpClient.newCall(request).execute();
        
        if(resp.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            
            resp.close();
            relogin();
            
            // The retry resends the same form fields, and the cookie jar now supplies the session
            // set by relogin.
            request = buildPostRequest(url, params);
            resp = httpClient.newCall(request).execute();
        }
        
        return resp;
    }
    
    public final Request buildPostRequest(String url, List<RequestParam> params) {
        
        Request request = null;
        
        // A null list yields a POST with an empty form body.
        if(params == null) {
            params = new ArrayList<RequestParam>();
        }
        
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        
        for(RequestParam p : params){
            formBodyBuilder.add(p.getName(), p.getValue());
        }
        
        FormBody formBody = formBodyBuilder.build();
        
        request = new Request.Builder().url(url).post(formBody).build();
        
        return request;
    }

    public static void clearCookies() {
        getInstance().cookieJar.clear();
    }

    /**
     * Returns the value of the first cached cookie whose name matches PHPSESSID ignoring case, or
     * an empty string when there is none.
     */
    public static String getSessionId() {
        
        String sessionId = "";
        
        SetCookieCache cookies = RequestData.getInstance().cookieCache;
        
        Iterator<Cookie> iterator = cookies.iterator();
        
        while (iterator.hasNext()) {
            Cookie c = iterator.next();
            if (c.name().equalsIgnoreCase("PHPSESSID")) {
                return c.value();
            }
        }
        
        return sessionId;
    }
    
    /**
     * Demo logins take their credentials from the demo settings, and other logins from the stored
     * nick and password. Only a 200 response body is parsed and passed to LogIn.parseGroup; a
     * JSONException there is printed and then ignored.
     */
    public void relogin() throws IOException {

        Context context = App.getContext();
        List<RequestParam> requestParams = new ArrayList<RequestParam>();
        
        boolean is_demo = nil.util.Configuration.getBoolean("login.is_demo", false);
        
        if(is_demo) {            
            requestParams.add(new RequestParam("ac",Configuration.getDemoNick(context)));
            requestParams.add(new RequestParam("ad",Configuration.getDemoPass(context)));
        }
        else {
            requestParams.add(new RequestParam("ac",nil.util.Configuration.getString("login.usernick", "")));
            requestParams.add(new RequestParam("ad",Configuration.getPassword()));
        }
        
        requestParams.add(new RequestParam("ag",nil.util.Configuration.getString("set.groupId", "")));
        requestParams.add(new RequestParam("aa","1"));
        requestParams.add(new RequestParam("ab","14"));
        requestParams.add(new RequestParam("ae",nil.util.Configuration.getString("firebase_token", "")));

        Response response = login(prepareUrl("/cnt/mobilePlan/login","https://"), requestParams);

        if(response.code() == HttpURLConnection.HTTP_OK) {
            try {
                JSONArray jsonArray = new JSONArray(response.body().string());
                LogIn.parseGroup(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Closed whatever the response code, so the connection is always released.
        response.close();

    }
    
}
