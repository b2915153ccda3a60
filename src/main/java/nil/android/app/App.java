/*
 * Application base that binds the exception logger before startup and exposes the application as a
 * static Context, which stays null until onCreate runs.
 */
package nil.android.app;

import android.app.Application;
import android.content.Context;

import nil.lang.Thread.ExceptionLogger;

public abstract class App extends Application {
    public static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    public abstract boolean isSendErrorToServer();


    @Override
    public void onCreate() {
        ExceptionLogger.bind(App.this);
        super.onCreate();
        mContext = this;
    }


}
