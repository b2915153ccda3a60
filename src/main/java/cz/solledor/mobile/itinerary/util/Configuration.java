package cz.solledor.mobile.itinerary.util;

import android.content.Context;

import cz.solledor.mobile.itinerary.R;

import nil.util.AppConfiguration;

public abstract class Configuration extends AppConfiguration {

    public static String getDemoNick(Context context) {
        return context.getString(R.string.setting_demo_nick);
    }

    public static String getDemoPass(Context context) {
        return context.getString(R.string.setting_demo_pass);
    }

    /**
     * True when any bit of permissionId is set in the stored mask. With no stored mask it is
     * always false.
     */
    public static boolean hasPermission(int permissionId) {
        int p = nil.util.Configuration.getInt("permission", 0);
        return (p & permissionId) > 0;
    }

}
