/*
 * Holds app-wide cached values, the current group and the server address, and routes activity
 * starts to a phone or tablet variant of the target class. Each start helper puts the cached group
 * into the intent's extras and checks the screen size class. It then swaps the target class by
 * adding or removing a Tablet suffix before starting it. Cached values are loaded from stored
 * configuration on first read and then kept in static fields.
 */
package cz.solledor.mobile.itinerary.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Group;

public abstract class AppState {

    /**
     * Built lazily by getActualGroup, which does not reread the stored id once this is non-null.
     */
    public static Group group;
    public static String serverAddresse;

    public static Group getActualGroup() {
        if(group == null) {
            group = new Group();
            String id = nil.util.Configuration.getString("set.groupId", "0");
            // parseInt throws NumberFormatException if the stored id is not numeric; an absent id
            // gives group 0.
            group.setId(Integer.parseInt(id));
        }

        return group;
    }

    public static Integer getScreenSize(Context context){
        // Masks screenLayout down to its size bits and maps them to one of four size constants, or
        // UNDEFINED for anything else.
        if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return Configuration.SCREENLAYOUT_SIZE_XLARGE;
        else if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            return Configuration.SCREENLAYOUT_SIZE_LARGE;
        else if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            return Configuration.SCREENLAYOUT_SIZE_NORMAL;
        else if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            return Configuration.SCREENLAYOUT_SIZE_SMALL;
        else
            return Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
    }

    public static String getServerAddress() {
        if (serverAddresse == null) {
            // A stored value wins over the built-in default; after the first call the stored
            // setting is not reread.
            serverAddresse = nil.util.Configuration.getString("server", "mobile.itinerary-server.example");

        }
        return serverAddresse;
    }

    public static boolean isTablet(Context context){
        Integer size = getScreenSize((context));
        // Large and extra-large screens count as tablets; normal, small and undefined do not.
        return (size.equals(Configuration.SCREENLAYOUT_SIZE_LARGE) || size.equals(Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }

    /**
     * Updates both the cache and the stored setting, so the value also holds after a restart.
     */
    public static void setServerAddresse(String serverName) {
        serverAddresse = serverName;
        nil.util.Configuration.set("server", serverName);
    }

    public static void startActivity(Activity activity, Intent intent){
        startActivity(activity, intent, true);
    }

    /**
     * The finish flag only decides whether the enter/leave transition is applied; the calling
     * activity is not finished here.
     */
    public static void startActivity(Activity activity, Intent intent, boolean finish){
        // The intent must name a component, as one built with a class does.
        String className = intent.getComponent().getClassName();
        Bundle bundle = intent.getExtras();
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putParcelable("group", getActualGroup());
        intent.putExtras(bundle);

        if(isTablet(activity)){
            // On a tablet, a target such as DetailActivity becomes DetailActivityTablet if that
            // class exists; if not, the intent starts its original class.
            if(!className.substring(className.length() - 6).equals("Tablet")){
                try {
                    activity.startActivity(intent.setClass(activity, Class.forName(className+"Tablet")));
                } catch (ClassNotFoundException e) {
                    activity.startActivity(intent);
                }
            }
            else{
                activity.startActivity(intent);
            }
        }
        else{
            // On a phone, a target ending in Tablet loses its last 6 characters; if that class is
            // missing, the trace is printed and no activity is started.
            if(className.substring(className.length() - 6).equals("Tablet")){
                try {
                    activity.startActivity(intent.setClass(activity, Class.forName(className.substring(0, className.length() - 6))));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else{
                activity.startActivity(intent);
            }
        }

        if(finish){
            activity.overridePendingTransition(R.anim.animation_enter,R.anim.animation_leave);

        }
    }

    /**
     * Same routing as the Activity version, started from the fragment; the transition is always
     * applied to the fragment's host activity.
     */
    public static void startActivity(Fragment fragment, Intent intent){
        String className = intent.getComponent().getClassName();
        Bundle bundle = intent.getExtras();
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putParcelable("group", getActualGroup());
        intent.putExtras(bundle);

        if(isTablet(fragment.getActivity())){
            if(!className.substring(className.length() - 6).equals("Tablet")){
                try {
                    fragment.startActivity(intent.setClass(fragment.getActivity(), Class.forName(className+"Tablet")));
                } catch (ClassNotFoundException e) {
                    fragment.startActivity(intent);
                }
            }
            else{
                fragment.startActivity(intent);
            }
        }
        else{
            if(className.substring(className.length() - 6).equals("Tablet")){
                try {
                    fragment.startActivity(intent.setClass(fragment.getActivity(), Class.forName(className.substring(0, className.length() - 6))));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else{
                fragment.startActivity(intent);
            }
        }
        fragment.getActivity().overridePendingTransition(R.anim.animation_enter,R.anim.animation_leave);
    }

    /**
     * Same routing again, through startActivityForResult, so the result returns to the fragment
     * under requestCode.
     */
    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode){
        String className = intent.getComponent().getClassName();
        Bundle bundle = intent.getExtras();
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putParcelable("group", getActualGroup());
        intent.putExtras(bundle);

        Activity activity = fragment.getActivity();
        if(isTablet((activity))){
            if(!className.substring(className.length() - 6).equals("Tablet")){
                try {
                    fragment.startActivityForResult(intent.setClass(activity, Class.forName(className+"Tablet")), requestCode);
                } catch (ClassNotFoundException e) {
                    fragment.startActivityForResult(intent, requestCode);
                }
            }
            else{
                fragment.startActivityForResult(intent, requestCode);
            }
        }
        else{
            if(className.substring(className.length() - 6).equals("Tablet")){
                try {
                    fragment.startActivityForResult(intent.setClass(activity, Class.forName(className.substring(0, className.length() - 6))), requestCode);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else{
                fragment.startActivityForResult(intent, requestCode);
            }
        }
        activity.overridePendingTransition(R.anim.animation_enter,R.anim.animation_leave);
    }

}
