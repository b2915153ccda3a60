/*
 * Starts turn-by-turn navigation to a coordinate in Google Maps or Waze, chosen by the app's
 * package name; each URI builder appends latitude and longitude to that app's scheme.
 */
package cz.solledor.mobile.itinerary.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Navigation {
    public void runNavigation(final String i_type, final Context context, final float latitude, final float longitude){
        Uri uri = null;
        // Any other type leaves uri null, so the intent carries no data.
        if (i_type.equals("com.google.android.apps.maps")){
            uri = Uri.parse(getGoogleUri(latitude, longitude));
        } else if (i_type.equals("com.waze")){
            uri = Uri.parse(getWazeUri(latitude, longitude));
        }
        Intent navigation = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(navigation);
    }

    /**
     * Example: 50.08 and 14.42 give "google.navigation:q=50.08,14.42", with each float printed by
     * Float.toString.
     */
    public final String getGoogleUri(final float latitude, final float longitude) {
        String googleUri = "google.navigation:q=";
        googleUri += latitude;
        googleUri += "," + longitude;
        return googleUri;
    }

    /**
     * Same latitude,longitude pair as the Google form, followed by a flag asking Waze to start
     * navigating.
     */
    public final String getWazeUri(final float latitude, final float longitude) {
        String wazeUri = "https://waze.com/ul?ll=";
        wazeUri += latitude;
        wazeUri += "," + longitude;
        wazeUri += "&navigate=yes";
        return wazeUri;
    }
}
