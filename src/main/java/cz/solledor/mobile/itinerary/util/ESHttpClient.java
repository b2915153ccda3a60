/*
 * Wraps one shared OkHttp client for blocking GET and form-encoded POST calls that keep session
 * cookies between requests. The constructor builds the client with a custom cookie jar and stores
 * both in static fields, and getInstance() creates that object on first use. The jar files every
 * cookie under one fixed key, so each later request sends all cookies received so far, and
 * getSessionId() reads the PHPSESSID value from them. POST parameters arrive either as Param pairs
 * or as a map, which mapConverteParams() turns into pairs before buildPostRequest() writes them
 * into the form body.
 */
package cz.solledor.mobile.itinerary.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ESHttpClient {
    public static OkHttpClient mOkHttpClient;
    public static EsCookieJar cookieJar;
    public static ESHttpClient instance;
    public Handler mHandler;

    public static class Param {
        public String key;
        public String value;
        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public class EsCookieJar implements CookieJar {
        /**
         * Maps one fixed key to the cookie list last stored for it; no other key is ever written
         * or read below.
         */
        public final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        /**
         * Scans every stored cookie and returns the value of the first one named PHPSESSID in any
         * letter case, or null when none has arrived yet.
         */
        public String getSessionId(){
            Iterator it = this.cookieStore.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                List<Cookie> lst = (List<Cookie>)pair.getValue();
                for(Cookie cookie : lst){
                    String name = cookie.name();
                    if(name.equalsIgnoreCase("PHPSESSID")){
                        return cookie.value();
                    }
                }

            }
            return null;
        }

        /**
         * Appends new cookies and drops older ones of the same name, so a renewed session replaces
         * the stale one. Saves after the first build a new list, so a list already stored is never
         * modified.
         */
        @Override
        public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {
            // The url argument is not consulted, so cookies from every response share one key.
            // Example: stored [PHPSESSID=a, lang=cs] plus incoming [PHPSESSID=b] gives [lang=cs,
            // PHPSESSID=b].
            List<Cookie> tmpList = this.cookieStore.get("online.tracker.example");
            if(tmpList == null){
                cookieStore.put("online.tracker.example", cookies);
            } else {
                List<Cookie> newList = new ArrayList<>();
                newList.addAll(tmpList);
                for (Cookie cookie : cookies) {
                    for (Iterator<Cookie> old = newList.iterator(); old.hasNext(); ) {
                        if (old.next().name().equals(cookie.name())) old.remove();
                    }
                }
                newList.addAll(cookies);
                cookieStore.put("online.tracker.example", newList);
            }
        }

        @NonNull
        @Override
        public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
            // The url is ignored here too, so every request carries all stored cookies; before the
            // first response an empty list is returned.
            List<Cookie> cookies = this.cookieStore.get("online.tracker.example");
            if(cookies == null){
                return new ArrayList<Cookie>();
            }
            return cookies;
        }
    }

    /**
     * Each construction replaces the static client and jar, so cookies held by an earlier jar stop
     * being sent.
     */
    public ESHttpClient() {

        mOkHttpClient = new OkHttpClient();
        // Settings go onto a builder whose result replaces the plain client below; connect, read
        // and write time out after 10, 30 and 60 seconds.
        OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
        cookieJar = new EsCookieJar();
        builder.cookieJar(cookieJar);


        builder.followRedirects(true);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        mOkHttpClient = builder.build();

        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ESHttpClient getInstance(){
        if(instance == null)
            instance = new ESHttpClient();
        return instance;
    }

    public String getSessionId(){
        return cookieJar.getSessionId();
    }

    /**
     * execute() blocks, and Android rejects network I/O on the main thread, so call this from a
     * worker. The caller must close the Response. tag only labels the request.
     */
    public final Response _getSynchronous(String url, String tag) throws IOException {
        final Request request = new Request.Builder()
                .tag(tag)
                .url(url)
                .build();
        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * Same blocking and closing rules as the GET; params may be omitted, giving an empty form.
     */
    public final Response _postSynchronous(String url, String tag, Param... params) throws IOException {
        final Request request = buildPostRequest(url, tag, params);
        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * A null array becomes an empty form body; otherwise pairs are added in array order.
     */
    public final Request buildPostRequest(String url, String tag, Param[] params) {
        if(params == null){
            params = new Param[0];
        }

        FormBody.Builder builder = new FormBody.Builder();
        for (Param param : params) {
            builder.add(param.key, param.value);
        }
        RequestBody requestBody = builder.build();
        return new Request.Builder()
                .tag(tag)
                .url(url)
                .post(requestBody)
                .build();
    }

    /**
     * Goes through getInstance(), so the call also creates the shared instance if none exists yet.
     */
    public Response getSynchronous(String url, String tag) throws IOException {
        return getInstance()._getSynchronous(url, tag);
    }

    /**
     * A null map gives an empty array; otherwise the array length equals map.size() and entries
     * follow the map's own iteration order, so a two-entry map gives two Params.
     */
    public final Param[] mapConverteParams(Map<String, String> map){
        Param params[] = null;
        int i = 0;
        if(map == null){
            params = new Param[0];
        } else {
            params = new Param[map.size()];
            for (Map.Entry<String, String> item : map.entrySet()){
                params[i] = new Param(item.getKey(), item.getValue());
                i++;
            }
        }
        return params;
    }

    public Response postSynchronous(String url, String tag, Map<String, String> map) throws IOException {
        Param params[] = mapConverteParams(map);
        return _postSynchronous(url, tag, params);
    }
}
