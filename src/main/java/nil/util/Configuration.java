/*
 * Static helpers that read and write typed values in the app's default SharedPreferences, which
 * they reach through App.getContext(), plus small queries for the installed package's version
 * code, its debuggable flag and the default locale's language. Each getter opens the preferences
 * again and returns the caller's default when the key is absent. Each setter, and remove, builds
 * an editor and commits it before returning. The class keeps no state of its own, so the methods
 * may be called in any order, but every preference call needs App.getContext() to return a usable
 * context.
 */
package nil.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Locale;

import nil.android.app.App;

/**
 * Uložení a získání nastavení aplikace
 */
public abstract class Configuration {
   /**
    * Získá z PreferenceManager string
    */
   public static String getString(String key, String def) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      return preferences.getString(key, def);
   }

   /**
    * Získá z PreferenceManager integer
    */
   public static Integer getInt(String key, Integer def) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      // The Integer default is unboxed for getInt, so a null default throws NullPointerException;
      // the int that is read is boxed again on return.
      return preferences.getInt(key, def);
   }

   /**
    * Získá z PreferenceManager boolean
    */
   public static Boolean getBoolean(String key, Boolean def) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      // As with getInt, a null Boolean default fails on unboxing.
      return preferences.getBoolean(key, def);
   }

   /**
    * Nastaví do PreferenceManager integer
    */
   public static void set(String key, Integer value) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      SharedPreferences.Editor editor = preferences.edit();
      // The Integer value is unboxed, so passing null throws NullPointerException before anything
      // is written.
      editor.putInt(key, value);
      // commit() writes synchronously, so the value is stored once this method returns; its
      // boolean result is not used.
      editor.commit();
   }

   /**
    * Nastaví do PreferenceManager string
    */
   public static void set(String key, String value) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(key, value);
      editor.commit();
   }

   /**
    * Nastavý do PreferenceManager boolean
    */
   public static void set(String key, Boolean value) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(key, value);
      editor.commit();
   }

   /**
    * Odstraní z PrefenreceManager hodnotu
    */
   public static void remove(String key) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      SharedPreferences.Editor editor = preferences.edit();
      // Removing a key that does not exist leaves the stored preferences as they were.
      editor.remove(key);
      editor.commit();
   }

   /**
    * Získá aktuální aplikační verzi
    */
   public static int getAppVersionCode(Context context) {
      // Stays 0 when the package lookup throws, so callers get 0 as the fallback version code.
      int appVersion = 0;
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         appVersion = packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return appVersion;
   }

   /**
    * Vrací 2-letý kódu aktuálního jazyka
    */
   public static String getLocaleLanguage() {
      // Returns only the language part of the default locale; for a locale such as cs_CZ this
      // gives "cs".
      return Locale.getDefault().getLanguage();
   }

   /**
    * Je apka ve vývojářském sestavení?
    * @return výsledek
    */
   public static boolean isDebugBuild() {
      Context context = App.getContext();
      PackageManager pm = context.getPackageManager();
      PackageInfo appInfo = null;
      try {
         appInfo = pm.getPackageInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      // True only when the lookup succeeded and FLAG_DEBUGGABLE is set; a failed lookup leaves
      // appInfo null and the result is false.
      if (appInfo != null && (appInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
         return true;
      return false;
   }
}
