/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. A message with a data
 * payload becomes a system notification that opens ContractActivity, and when the payload carries
 * both an itinerary id and a contract id these are stored first; a notification payload alone is
 * only logged. A refreshed token is posted to the server together with the previous one and then
 * saved as firebase_token, which LogIn sends on login and logout.
 */
package cz.solledor.mobile.itinerary.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ContractActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nil.util.Configuration;

import okhttp3.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Only data payloads produce a notification.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());

            sendNotification(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    //samotný token
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    public final void sendNotification(Map i_data) {
        // A missing title or msg key leaves that notification text null.
        String txt_itinerary_id = (String) i_data.get("itineraryId");
        String txt_contract_id = (String) i_data.get("contractId");
        String title = (String) i_data.get("title");
        String messageBody = (String) i_data.get("msg");

        // Both ids must be present; Integer.parseInt throws NumberFormatException on non-numeric
        // text.
        if ( txt_itinerary_id != null && txt_contract_id != null ) {
            ContractUtil.setActualItinerary(Integer.parseInt(txt_itinerary_id));
            Configuration.set("push_contract_id", Integer.valueOf(txt_contract_id));
        }

        Intent intent = new Intent(getApplicationContext(), ContractActivity.class);

        int requestCode = -1;

        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require an explicit mutability flag on a PendingIntent;
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code
            // before making this one.
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "" here must match the channel created below, or the notification has no
        // channel on Android 8 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this /* Context */, "" /* channel */)
                .setContentTitle(title)
                .setAutoCancel(true) // cancel after notification
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.app_launcher)
                .setContentIntent(pendingIntent) // on notification click
                .setWhen(System.currentTimeMillis())
                .setContentText(messageBody);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channels exist from Android 8; creating one with an id already registered
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name) + " channel";
            String channelDescription = getString(R.string.firebase_channel_description);
            NotificationChannel mChannel = new NotificationChannel("", channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A fixed id makes each new message replace the previous notification instead of stacking.
        int notificationId = 1;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Sends the new token to the server together with the previous one and stores it.
     *
     * @param token The new token.
     */
    public final void sendRegistrationToServer(String token) {
        // The stored token is read before being overwritten, so the server receives old ("af") and
        // new ("ae") together.
        String oldToken = Configuration.getString("firebase_token", "");
        String url = RequestData.prepareUrl("/cnt/mobilePlan/pushNotification", "https://");
        List<RequestParam> params =  new ArrayList<>();
        params.add( new RequestParam("af", oldToken));
        params.add( new RequestParam("ae", token ));
        params.add( new RequestParam("aa", String.valueOf(1) ));
        params.add( new RequestParam("ab", String.valueOf(14) ));
        params.add( new RequestParam("a_f", String.valueOf(78) ));
        RequestData requestData = RequestData.getInstance();
        try {
            Response reponse = requestData.post(url, params);
            Log.e("REQUEST", url);
            Log.e("RESPONSE", reponse.toString());

            // Saved whenever the post returns without an IOException, whatever its HTTP status;
            // after an exception the old token stays stored.
            Configuration.set("firebase_token", token);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
