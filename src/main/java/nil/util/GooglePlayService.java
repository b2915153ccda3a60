/*
 * Checks whether Google Play services can be used and, for the missing, outdated or disabled
 * statuses, shows the library's error dialog before returning.
 */
package nil.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public abstract class GooglePlayService {
   /**
    * Je dostupná Google Play Services platforma?
    *
    * @param context Kontext
    * @return Výsledek
    */
   public static boolean isAvailable(Context context) {
      int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

      // Pokud je něco v nepořádku
      if (status == ConnectionResult.SERVICE_MISSING ||
              status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
              status == ConnectionResult.SERVICE_DISABLED) {
         // The context is cast to Activity here, so these statuses need an Activity context or the
         // cast throws; 1 is the request code the dialog uses.
         Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, (Activity) context, 1);
         dialog.show();
      }

      // The dialog is only shown, not waited for, so those statuses still return false now.
      return status == ConnectionResult.SUCCESS;
   }
}
