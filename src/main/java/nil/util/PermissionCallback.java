package nil.util;

import android.app.Activity;

/**
 * Callback pro dokončení zjištění oprávnění
 */
public interface PermissionCallback {
   /**
    * Called when every listed permission is already granted.
    */
   void permissionCallback();

   void permissionCallbackFail();

   /**
    * Supplies the activity used for strings, checks and requests.
    */
   Activity getActivity();
}
