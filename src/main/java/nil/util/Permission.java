/*
 * Collects runtime permissions with readable reasons and drives the request flow for the
 * listener's activity. check() first calls checkPermission, which rebuilds the list of permissions
 * not yet granted and their combined reasons, and reports whether any of them needs a rationale.
 * With nothing missing, the listener's success callback runs at once. With a rationale, the
 * reasons are shown in a toast and the app's settings screen is opened. Otherwise the listener is
 * handed to a BaseFragmentActivity and a system request is made.
 */
package nil.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import nil.android.activity.BaseFragmentActivity;

/**
 * Kontrola oprávnění aplikace
 */
public class Permission {
   public PermissionCallback listener;
   /**
    * Maps each permission name to its reason text; insertion order sets the order of the request
    * and of the reasons.
    */
   public LinkedHashMap permissionsList;
   /**
    * Rebuilt by every checkPermission call with only the permissions not yet granted.
    */
   public ArrayList permissionsNeeded;
   /**
    * The reasons of the missing permissions, appended one after another with no separator between
    * them.
    */
   public StringBuilder reason;
   /**
    * When false, the settings screen is not opened; the toast is still shown.
    */
   public boolean required = true;

   /**
    * listener.getActivity() must already return an activity, because the reason resource is
    * resolved while adding the permission.
    */
   public Permission(PermissionCallback listener, String permission, int reason) {
      this.permissionsList = new LinkedHashMap<>();
      this.permissionsNeeded = new ArrayList<>();
      this.reason = new StringBuilder();

      this.listener = listener;

      addPermission(permission, reason);
   }

   public Permission(PermissionCallback listener) {
      this.permissionsList = new LinkedHashMap<>();
      this.permissionsNeeded = new ArrayList<>();
      this.reason = new StringBuilder();

      this.listener = listener;
   }

   public void addPermission(String permission, int reason) {
      Activity activity = listener.getActivity();
      String reasonString = activity.getString(reason);
      // Adding a permission again replaces its reason but keeps its first position in the map.
      this.permissionsList.put(permission, reasonString);
   }

   public void check() {
      boolean explain = checkPermission();

      int size = permissionsNeeded.size();
      if (size > 0) {
         Activity activity = listener.getActivity();

         // explain is true only when some missing permission should show a rationale; then the
         // user is sent to the settings screen instead of a new request.
         if (explain) {
            Toast.makeText(activity, this.reason, Toast.LENGTH_LONG).show();
            startApplicationDetailsActivity();
         } else {
            // The listener is stored only on a BaseFragmentActivity; other activity types are not
            // given it.
            if (activity instanceof BaseFragmentActivity) {
               ((BaseFragmentActivity) activity).setPermissionCallback(listener);
            }

            String[] permissions = new String[size];
            permissionsNeeded.toArray(permissions);

            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    // Konstanta, jejíž hodnota je uvnitř onRequestPermissionsResult předána.
                    // Používá se pro rozlišení udělených práv
                    167
            );
         }
      } else {
         // Nothing is missing, so success is reported synchronously and no request is made.
         listener.permissionCallback();
      }
   }

   public final boolean checkPermission() {
      boolean needExplain = false;
      // Both are cleared first so repeated checks do not keep results from earlier calls.
      permissionsNeeded.clear();
      reason.setLength(0);

      if (permissionsList.size() > 0) {
         Activity activity = listener.getActivity();

         for (Object item : permissionsList.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String permission = (String) entry.getKey();

            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
               permissionsNeeded.add(permission);

               reason.append(entry.getValue());
               // The rationale is queried only until one permission needs it; from then on
               // needExplain stays true.
               if (!needExplain && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                  needExplain = true;
               }
            }
         }
      }

      return needExplain;
   }

   public final void startApplicationDetailsActivity() {
      if (required) {
         Activity activity = listener.getActivity();
         Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
         // The package: URI opens the settings page of this app rather than the general settings
         // list.
         Uri uri = Uri.parse("package:" + activity.getPackageName());
         intent.setData(uri);
         activity.startActivity(intent);
      }
   }

   /**
    * Nastaví jestli je vyžadováno pouze zjistění oprávnění, nebo dojde i k udělení
    *
    * @param required true/false
    */
   public void setRequired(boolean required) {
      this.required = required;
   }
}
