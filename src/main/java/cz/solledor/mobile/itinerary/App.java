/*
 * Application subclass that returns true from isSendErrorToServer; onCreate adds nothing beyond
 * the base class.
 */
package cz.solledor.mobile.itinerary;

public class App extends nil.android.app.App
{
    @Override
    public boolean isSendErrorToServer() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
