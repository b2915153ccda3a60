/*
 * Records a throwable together with app and device details, either by posting it to a server or by
 * writing a text report to external storage. log() takes the current time in whole seconds and
 * tries writeToServer only when the App reports that server sending is enabled and isOnline holds.
 * That call builds request parameters, posts them on a separate LogThread and blocks until the
 * thread ends, returning whether the server answered 202. If the server path was skipped or did
 * not succeed, writeToFile writes the report under a per-package, per-day folder, provided
 * external storage is writable. Both report forms take their device details from the
 * addInformation overloads.
 */
package nil.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nil.android.app.App;
import okhttp3.Response;

/**
 * Zápis chybového stavu do souboru
 */
public class Debug extends Thread {
   /**
    * Supplies the server-sending switch read in log() and the package name used in the report's
    * folder path.
    */
   public final App app;

   public Debug(App app) {
      this.app = app;
   }

   /**
    * Zalogovat exception
    */
   public void log(Throwable e) {
      // Milliseconds divided by 1000 give whole seconds, cast to int; for example 12345678 ms
      // becomes 12345. The same value names the report file and is sent as the time parameter.
      Integer time = (int) (Long.valueOf(Calendar.getInstance().getTimeInMillis()) / 1000);

      // Short-circuit order matters: the network check runs only when sending is enabled, and the
      // blocking upload only when online, so writed is false whenever any step is skipped or the
      // server did not accept the report.
      Boolean writed = app.isSendErrorToServer() && isOnline() && writeToServer(time, e);
      if (!writed) {
         // The file is written only when external storage is mounted writable; otherwise the error
         // goes only to logcat and the report is not kept.
         if (isExternalStoragePresent()) writeToFile(time, e);
         else Log.e("Debug write to file", "Can not write to storage");
      }
   }

   /**
    * Přidat základní informace k debugu do listu (POST)
    *
    * @param list List s daty
    */
   public void addInformation(List list) {
      // Locale
      try {
         // A NullPointerException while reading the locale is swallowed and the locale parameter
         // is then left out.
         list.add(new RequestParam("locale", Configuration.getLocaleLanguage()));
      } catch (NullPointerException ignored) {
      }

      // Aplikace
      if (App.getContext() != null) {
         // Any failure of the package lookup is ignored, so the version and package parameters are
         // simply left out.
         try {
            PackageInfo packageInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            list.add(new RequestParam("version", packageInfo.versionName));
            list.add(new RequestParam("package", packageInfo.packageName));
         } catch (Exception ignored) {
         }
      }

      // Další informace
      list.add(new RequestParam("board", Build.BOARD));
      list.add(new RequestParam("brand", Build.BRAND));
      list.add(new RequestParam("cpu_abi", Build.CPU_ABI));
      list.add(new RequestParam("device", Build.DEVICE));
      list.add(new RequestParam("display", Build.DISPLAY));
      // The display size needs a context for the window service, so it is added only when a
      // context exists.
      if (App.getContext() != null) {
         list.add(new RequestParam("display_width", String.valueOf(getDisplayWidth())));
         list.add(new RequestParam("display_height", String.valueOf(getDisplayHeight())));
      }
      list.add(new RequestParam("fingerprint", Build.FINGERPRINT));
      list.add(new RequestParam("host", Build.HOST));
      list.add(new RequestParam("device_id", Build.ID));
      list.add(new RequestParam("manufacturer", Build.MANUFACTURER));
      list.add(new RequestParam("model", Build.MODEL));
      list.add(new RequestParam("product", Build.PRODUCT));
      list.add(new RequestParam("android_version", Build.VERSION.RELEASE));
      list.add(new RequestParam("type", Build.TYPE));
      // A single StatFs of the data directory serves both memory figures.
      StatFs statFs = getStatFs();
      list.add(new RequestParam("total_internal_memory", String.valueOf(getTotalInternalMemorySize(statFs))));
      list.add(new RequestParam("available_internal_memory", String.valueOf(getAvailableInternalMemorySize(statFs))));
   }

   /**
    * Přidat k chybovým datům základní informace
    *
    * @param info StringBuilder se základními info
    */
   public void addInformation(StringBuilder info) {
      Context context = App.getContext();

      // Locale
      try {
         // Same details as the list overload, but as "Name: value" lines for the file report.
         info.append("Locale: ").append(Configuration.getLocaleLanguage()).append('\n');
      } catch (NullPointerException ignored) {
         info.append("Could not get Locale information");
      }

      // Aplikace
      if (context != null) {
         try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.append("Version: ").append(packageInfo.versionName).append('\n');
            info.append("Package: ").append(packageInfo.packageName).append('\n');
         } catch (Exception ex) {
            // On failure the error is logged and a fallback line naming the package replaces the
            // version and package lines.
            Log.e("Version and package", Thread.currentThread().getStackTrace()[1].getClassName());
            info.append("Could not get Version information for ").append(context.getPackageName());
         }
      }

      // Další informace
      info.append("Board: ").append(Build.BOARD).append('\n');
      info.append("Brand: ").append(Build.BRAND).append('\n');
      info.append("CPU abi: ").append(Build.CPU_ABI).append('\n');
      info.append("Device: ").append(Build.DEVICE).append('\n');
      info.append("Display: ").append(Build.DISPLAY).append('\n');
      if (App.getContext() != null) {
         info.append("Display width: ").append(getDisplayWidth()).append('\n');
         info.append("Display height: ").append(getDisplayHeight()).append('\n');
      }
      info.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
      info.append("Host: ").append(Build.HOST).append('\n');
      info.append("ID: ").append(Build.ID).append('\n');
      info.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
      info.append("Model: ").append(Build.MODEL).append('\n');
      info.append("Product: ").append(Build.PRODUCT).append('\n');
      info.append("Android Version: ").append(Build.VERSION.RELEASE).append('\n');
      info.append("Type: ").append(Build.TYPE).append('\n');
      StatFs statFs = getStatFs();
      info.append("Total Internal memory: ").append(getTotalInternalMemorySize(statFs)).append('\n');
      info.append("Available Internal memory: ").append(getAvailableInternalMemorySize(statFs)).append('\n');
   }

   /**
    * @return Využitelná volná paměť
    */
   public final long getAvailableInternalMemorySize(StatFs statFs) {
      // Available bytes are available blocks times block size; for example 1000 blocks of 4096
      // bytes give 4096000.
      long availableBlocks = statFs.getAvailableBlocksLong();
      return availableBlocks * statFs.getBlockSizeLong();
   }

   /**
    * @return Paměť v telefonu(pro kořenový adresář)
    */
   public static long getTotalInternalMemorySize(StatFs statFs) {
      // Total bytes are block count times block size, computed in long so that large volumes do
      // not overflow int.
      long totalBlocks = statFs.getBlockCountLong();
      return totalBlocks * statFs.getBlockSizeLong();
   }

   /**
    * @return Šířka displeje
    */
   public final int getDisplayWidth() {
      WindowManager windowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      // The default display's size in pixels, read into a Point; getDisplayHeight takes y from the
      // same call.
      return size.x;
   }

   /**
    * @return Výška displeje
    */
   public final int getDisplayHeight() {
      WindowManager windowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      return size.y;
   }

   /**
    * @return Vrátí StatFs paměti v telefonu
    */
   public final StatFs getStatFs() {
      // Environment.getDataDirectory() is the internal data partition, so both memory figures
      // describe internal storage, not the external storage the report is written to.
      return new StatFs(Environment.getDataDirectory().getPath());
   }

   /**
    * @return Je připojena external storaga?
    */
   public final boolean isExternalStoragePresent() {
      String ext = Environment.getExternalStorageState();
      boolean mExternalStorageAvailable;
      boolean mExternalStorageWriteable;

      if (Environment.MEDIA_MOUNTED.equals(ext)) {
         // We can read and write the media
         mExternalStorageAvailable = mExternalStorageWriteable = true;
      } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext)) {
         // We can only read the media
         mExternalStorageAvailable = true;
         mExternalStorageWriteable = false;
      } else {
         // Something else is wrong. It is may be one of many other states, but all we need
         //  to know is we can neither read nor write
         mExternalStorageAvailable = mExternalStorageWriteable = false;
      }

      // Only MEDIA_MOUNTED gives true; a read-only mount counts as available but not writable, so
      // it also gives false.
      return mExternalStorageAvailable && mExternalStorageWriteable;
   }

   /**
    * Zapsat do souboru
    *
    * @param time Čas kdy nastala chyba
    * @param e    Exception
    */
   public final void writeToFile(Integer time, Throwable e) {

      final Writer result = new StringWriter();
      final PrintWriter printWriter = new PrintWriter(result);
      // Stack trace
      final StackTraceElement[] stackArray = new Throwable().getStackTrace();

      // Formater.time multiplies the seconds back to milliseconds and formats them in the device's
      // default time zone.
      String timed = Formater.time(time, "dd.MM.yyyy HH:mm:ss z");

      StringBuilder data = new StringBuilder();
      data.append("Error Report collected on : ").append(timed).append('\n');
      data.append('\n');

      // stackArray comes from a Throwable created in this method, so index 0 is writeToFile and
      // index 1 is its caller. Class and method are added only when that caller is not Debug, so a
      // call through log() adds neither.
      if (!stackArray[1].getClassName().equals(Debug.class.getName())) {
         data.append("Class: ").append(stackArray[1].getClassName()).append("\n");
         data.append("Method: ").append(stackArray[1].getMethodName()).append("\n");
      }
      data.append("Exception type: ").append(e.toString()).append("\n");

      data.append("Informations :").append('\n');
      // The device details are appended into the same builder, between the header and the stack
      // trace.
      addInformation(data);
      data.append('\n').append('\n').append("Stack:\n");

      // printStackTrace writes through printWriter into the StringWriter, so result then holds the
      // full trace, including any causes.
      e.printStackTrace(printWriter);
      data.append(result.toString());

      printWriter.close();
      data.append('\n').append("****  End of current Report ***");

      try {
         // The folder is the external storage root, then the package name, then the day as
         // yyyy-MM-dd, so reports are grouped per day; mkdirs creates any missing folders.
         String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/" +
                 Formater.time(time, "yyyy-MM-dd");
         File file = new File(path);
         file.mkdirs();

         // The file is named after the seconds value, for example 12345.txt; a second report in
         // the same second gets the same name, and FileWriter truncates the existing file.
         String filename = file.getAbsolutePath() + "/" + time + ".txt";
         // try-with-resources closes the writer even when write throws.
         try (BufferedWriter out = new BufferedWriter(new FileWriter(filename))) {
            out.write(data.toString());
            out.flush();
         }
      } catch (Exception ex) {
         // Any path or I/O failure is only printed, and log() gives the caller no sign that the
         // report was lost.
         ex.printStackTrace();
      }
   }

   /**
    * Zapsat na server
    *
    * @param time Čas chyby
    * @param e    Exception
    */
   public final boolean writeToServer(Integer time, Throwable e) {
      List nameValuePairs = new ArrayList<>();
      nameValuePairs.add(new RequestParam("time", time.toString()));

      StackTraceElement[] stackArray = new Throwable().getStackTrace();
      // Same frame rule as in writeToFile: index 1 is the caller, and class and method are sent
      // only when that caller is outside Debug.
      if (!stackArray[1].getClassName().equals(Debug.class.getName())) {
         nameValuePairs.add(new RequestParam("class", stackArray[1].getClassName()));
         nameValuePairs.add(new RequestParam("method", stackArray[1].getMethodName()));
      }

      nameValuePairs.add(new RequestParam("exception_type", e.toString()));

      Writer result = new StringWriter();
      PrintWriter printWriter = new PrintWriter(result);
      // The full printed stack trace, causes included, is sent as a single parameter.
      e.printStackTrace(printWriter);

      nameValuePairs.add(new RequestParam("stack_trace", result.toString()));
      // Device details are added after the error fields.
      addInformation(nameValuePairs);

      // Spustíme vlákno s odesláním na server
      LogThread logThread = new LogThread(nameValuePairs);
      // The post runs on its own thread, but join() below makes the caller wait for it, so this
      // method still returns the upload's outcome.
      Thread t = new Thread(logThread);
      t.start();
      // Wait for a finish
      try {
         // A normal return from join() makes the writes done in run() visible, so success is read
         // reliably; if the wait is interrupted, success may still be false.
         t.join();
      } catch (InterruptedException e1) {
         e1.printStackTrace();
      }
      // True only when the server replied 202 Accepted.
      return logThread.getSuccess();
   }

   public final boolean isOnline() {
      // Online means there is an active network that is connected or connecting and the INTERNET
      // permission is granted; any exception counts as offline.
      boolean status = false;
      try {
         ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            status = (App.getContext().getPackageManager().checkPermission(Manifest.permission.INTERNET,
                    App.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
      return status;
   }

   // Odeslání na server
   public class LogThread implements Runnable {
      public final List nameValuePairs;
      /**
       * Written only by run() and read by writeToServer after join().
       */
      public boolean success = false;

      public LogThread(List nameValuePairs) {
         this.nameValuePairs = nameValuePairs;
      }

      public final boolean getSuccess() {
         return success;
      }

      @Override
      public void run() {
         // An IOException from building the URL or posting is ignored and leaves success false.
         try {
            String url = RequestData.prepareUrl("/cnt/mobile/androidError", "https://");
            Response response = RequestData.getInstance().post(url, nameValuePairs);
            // Only 202 counts; any other status, 200 included, leaves success false.
            if (response.code() == HttpURLConnection.HTTP_ACCEPTED) {
               success = true;
            }
            // Closing the response releases its connection; it is skipped when the post throws.
            response.close();
         } catch (IOException ignored) {
         }
      }
   }
}
