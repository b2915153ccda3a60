/*
 * Robolectric tests of background document synchronisation. Before each test, demo signs in and
 * two pending documents are added to the shared server data: one with a file in the app's
 * documents folder, one without. Each test starts a run in a different way: through the alarm set
 * at sign-in, the contracts menu, or broadcasts. assertSynchronized then polls until the local
 * file is deleted and the document without a file has status 2, and checks that the uploaded one
 * has status 0 and a non-empty file on the server.
 */
package cz.solledor.mobile.itinerary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.solledor.mobile.itinerary.activity.*;
import cz.solledor.mobile.itinerary.model.SynchronizeFileAndLocationAlarm;
import cz.solledor.mobile.itinerary.util.ESHttpClient;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class SyncTest extends AppTest {
    Application app;
    JsonObject upload;
    File local;
    JsonObject missing;

    /** Two documents saved but not yet sent: one still on the device, one whose file is gone. */
    @Before
    public void pendingFiles() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signIn("demo", "demo");
        upload = pending("report", "txt");
        // The file name matches the "_FILE_<id>.txt" end of the document's name. Only this
        // document gets a file, so the other has none on the device.
        local = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "_FILE_" + upload.get("id") + ".txt");
        Files.writeString(local.toPath(), "measured values");
        missing = pending("pump", "jpg");
    }

    /** A document saved by saveDocument: typed name + local "_FILE_..." name; ids unique on the shared server. */
    JsonObject pending(String name, String ext) {
        // The id is 900 plus the current number of documents. With 3 documents, the two calls give
        // 903 and then 904, so they never clash.
        int id = 900 + server.data().getAsJsonArray("documents").size();
        JsonObject doc = JsonParser.parseString(
                "{id:" + id + ",contract:100,user:1,status:1,name:'" + name + "_FILE_" + id + "." + ext + "'}").getAsJsonObject();
        server.data().getAsJsonArray("documents").add(doc);
        return doc;
    }

    void assertSynchronized() {
        // Upload and marking run in the background, so the result is polled.
        waitFor(() -> !local.exists() && missing.get("status").getAsInt() == 2);
        assertEquals(0, upload.get("status").getAsInt());
        // Looks up the uploaded bytes under the name the document's "file" field holds.
        assertTrue(server.file(upload.get("file").getAsString()).length > 0);
    }

    void wifiOnly() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(R.id.checkBoxWifi).performClick();
        settings.pause();
    }

    @Test
    public void alarmSetAtSignInUploadsLocalFilesAndMarksMissingOnes() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        // Fires the alarm's PendingIntent at once instead of waiting out the interval.
        alarm.operation.send();
        assertSynchronized();
    }

    @Test
    public void contractMenuSynchronizeUploadsEvenWhenOnlyOnWifi() {
        wifiOnly();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity contracts = Robolectric.buildActivity(ContractActivity.class).setup().get();
        shadowOf(contracts).clickMenuItem(R.id.synchronize);
        // The synchronize menu item starts no activity; the run happens from the contracts screen
        // itself.
        assertNull(shadowOf(contracts).getNextStartedActivity());
        assertSynchronized();
    }

    @Test
    public void onlyOnWifiUploadsNothingUntilWifiConnects() throws Exception {
        wifiOnly();
        // An explicit broadcast to the alarm receiver starts a run, with the Wi-Fi-only setting on
        // and no Wi-Fi connected.
        app.sendBroadcast(new Intent(app, SynchronizeFileAndLocationAlarm.class));
        // the run signs in, then stops without Wi-Fi
        waitFor(() -> ESHttpClient.instance != null && ESHttpClient.instance.getSessionId() != null);
        assertTrue(local.exists());
        // Nothing was uploaded: the file is still there and the status is still 1.
        assertEquals(1, upload.get("status").getAsInt());

        // A Wi-Fi connection with an address is set up, and the network-change broadcast then
        // starts the upload.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertSynchronized();
    }
}
