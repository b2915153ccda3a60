package cz.solledor.mobile.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {
    @Test
    public void launcherShowsSignInForm() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.login_user_name) instanceof TextView);
        assertTrue(activity.findViewById(R.id.login_password) instanceof TextView);
        Spinner servers = activity.findViewById(R.id.serverSpinner);
        assertEquals(BuildConfig.SERVERS.length, servers.getAdapter().getCount());
        assertEquals("servertwo.example", servers.getAdapter().getItem(1));
    }
}
