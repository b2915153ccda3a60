/*
 * Logs a user in by posting credentials, app version, current itinerary, push token and saved
 * group id, then turns the server's JSON array into a numeric result code. A successful reply is
 * checked against protocol and app versions, may name another server to retry against, and
 * otherwise fills the current group, date and time formats and several configuration values
 * through parseGroup() and parseOtherData(). The group id that parseGroup() saves is sent back as
 * "ag" on the next login. logout() posts the push token on a background thread and then clears
 * cookies.
 */
package cz.solledor.mobile.itinerary.util;

import android.content.Context;

import cz.solledor.mobile.itinerary.model.Group;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import nil.json.JSONArray;
import nil.json.JSONException;
import nil.util.Configuration;

import okhttp3.Response;

public class LogIn{

    /**
     * Text from element 5 of a successful reply; assigned only when the reply names no other
     * server, otherwise it keeps its earlier value or null.
     */
    public String condition;

    public final Context context;

    public LogIn(final Context i_context){
        context = i_context;
    }

    public String getCondition(){
        return condition;
    }

    /**
     * Returns 1 on success, 2 for empty credentials or a 302 or 401 reply, 3 for other statuses or
     * unparsable JSON, 4 on I/O failure, 5 when the app is older than the server's minimum, 6 when
     * the server protocol is newer than 2, and 8 when a condition text is present.
     */
    public Integer login(String i_name, String i_password){
        Response reponse = null;
        Integer result = 2;

        // Either credential being empty skips the request and keeps result 2.
        if (i_name.length() != 0 && i_password.length() != 0){
            String groupId = Configuration.getString("set.groupId", "");
            List<RequestParam> params =  new ArrayList<>();

            params.add( new RequestParam("aa", String.valueOf(1) ));
            params.add( new RequestParam("ab", String.valueOf(14) ));
            // application version
            params.add( new RequestParam("a_f", String.valueOf(Configuration.getAppVersionCode(context)) ));
            // login
            params.add( new RequestParam("ac", i_name ));
            // password
            params.add( new RequestParam("ad", i_password ));
            //GET actual itinerary
            int itineraryId = ContractUtil.getActualItineraryId();
            params.add( new RequestParam("ai", String.valueOf(itineraryId) ));
            //token

            if(Configuration.getBoolean("login.is_demo", false) == false) {
                // Demo logins omit the push token parameter.
                params.add(new RequestParam("ae", Configuration.getString("firebase_token", "")));
            }
            params.add( new RequestParam("ag", groupId ));

            RequestData requestData = RequestData.getInstance();
            try {
                reponse = requestData.login(RequestData.prepareUrl("/cnt/mobilePlan/login", "https://"), params);
                if(reponse.code() == HttpURLConnection.HTTP_OK){
                    result = 1;
                    String body = reponse.body().string();
                    JSONArray mainArray = new JSONArray(body);

                    // Reply layout: 0 protocol version, 1 minimal app version, 2 server name, 3
                    // and 4 group id and name, 5 condition, 10 the array handled by
                    // parseOtherData().
                    int serverProtocolVersion = mainArray.getInt(0);
                    int minimalAppVersion = mainArray.getInt(1);
                    // Example: protocol 3 gives 6 and skips all further parsing; protocol 2 with
                    // app version 10 and minimum 12 gives 5.
                    if(2 < serverProtocolVersion){
                        result = 6;
                    } else {
                        if(Configuration.getAppVersionCode(context) < minimalAppVersion){
                            result = 5;
                        }
                    }

                    // Result 5 still runs this block, so a server name can turn it into 7 and a
                    // condition text into 8.
                    if (result != 6){
                        String serverName = mainArray.getString(2);
                        if(serverName.length() > 0){
                            // The new server name is saved before the retry below.
                            Configuration.set("server", serverName);
                            result = 7;
                        } else {
                            parseGroup(mainArray);

                            JSONArray otherArray = mainArray.getJSONArray(10);
                            parseOtherData(otherArray);
                            condition = mainArray.getString(5);
                            if (condition.trim().length() > 0)
                                result = 8;
                        }
                    }

                } else {
                    reponse.close();
                    if(reponse.code() == HttpURLConnection.HTTP_MOVED_TEMP || reponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED){
                        result = 2;
                    } else {
                        result = 3;
                    }
                }
            } catch (IOException e) {
                // A network failure maps to 4, while bad JSON maps to 3 like an unexpected status.
                result = 4;
                e.printStackTrace();
            } catch (JSONException e) {
                result = 3;
                e.printStackTrace();
            }
        }

        // the server redirected to another host, log in again there
        if (result == 7){
            // The nested call's code is returned, and the same step repeats for as long as replies
            // keep naming a server.
            return login(i_name, i_password);
        }

        return result;
    }

    /**
     * Copies id and name from elements 3 and 4 into the current group and persists the id as
     * set.groupId, which login() sends as "ag".
     */
    public static void parseGroup(JSONArray i_mainArray) throws JSONException {
        Group actualGroup = AppState.getActualGroup();
        actualGroup.setId(i_mainArray.getInt(3));
        actualGroup.setName(i_mainArray.getString(4));
        Configuration.set("set.groupId", actualGroup.getId().toString());
    }

    /**
     * Elements 0 to 2 are date, time and time-with-seconds patterns; the combined ones join them
     * with a space, so "dd.MM.yyyy" and "HH:mm" give "dd.MM.yyyy HH:mm".
     */
    public static void parseOtherData(JSONArray i_otherArray) throws  JSONException{
        List<String> formats = new ArrayList<>();
        formats.add(i_otherArray.getString(0));
        formats.add(i_otherArray.getString(1));
        formats.add(i_otherArray.getString(2));
        formats.add(i_otherArray.getString(3));

        Formater.setFormat(Formater.DATE, formats.get(0));
        Formater.setFormat(Formater.TIME, formats.get(1));
        Formater.setFormat(Formater.TIME_SECOND, formats.get(2));
        Formater.setFormat(Formater.DATE_TIME, formats.get(0) + " " + formats.get(1));
        Formater.setFormat(Formater.DATE_TIME_SECOND, formats.get(0) + " " + formats.get(2));

        // Any value other than 1 in element 4 resets the actual itinerary to 0.
        Boolean actItineraryIsAllowed = ( i_otherArray.getInt(4) == 1);
        if ( ! actItineraryIsAllowed){
            ContractUtil.setActualItinerary(0);
        }

        // Elements 6, 7, 8 and 9 supply email, permission, allowed statuses and full name.
        Configuration.set("email", i_otherArray.getString(6));

        Configuration.set("permission", Integer.valueOf(i_otherArray.getInt(7)));

        JSONArray avaibleStatusJSONArray = i_otherArray.getJSONArray(8);
        ContractUtil.setAvaibleStatusList(avaibleStatusJSONArray);

        Configuration.set("user_full_name", i_otherArray.getString(9));
    }


    /**
     * Returns at once; the request runs on a new thread, and cookies are cleared only when the
     * post does not throw.
     */
    public static void logout(final Context m_context){
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    RequestData requestData = RequestData.getInstance();
                    List<RequestParam> params =  new ArrayList<>();
                    params.add( new RequestParam("ae", Configuration.getString("firebase_token", "")));
                    requestData.post(RequestData.prepareUrl("/cnt/mobilePlan/logout", "https://"), params);
                    RequestData.clearCookies();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static LogIn create(final Context i_context){
        return new LogIn(i_context);
    }
}
