package nil.util;

import android.content.res.Resources;

import cz.solledor.mobile.itinerary.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nil.android.app.App;

/**
 * Formátování řetězců
 */
public abstract class Formater {

   /**
    * Vypíše UNIX timestamp do čitelného formátu
    */
   public static String time(Integer unix, String format) {
      // The cast to long comes before multiplying. 1,700,000,000 × 1000 would overflow int.
      return time((long) unix * 1000, format);
   }

   /**
    * Vypíše UNIX timestamp do čitelného formátu
    */
   public static String time(Long unix, String format) {
      // Uses the default locale and time zone.
      DateFormat sdf = new SimpleDateFormat(format);
      Date resultdate = new Date();
      resultdate.setTime(unix);
      return sdf.format(resultdate);

   }

   /**
    * Formátuje zadaný počet sekund na řetězec ve tvaru [dd] hh:mm
    *
    * @param value počet sekund
    * @param type  typ výstupu, při 2 se čas vypíše vždy, jinak jen při nulovém počtu dnů
    * @return formátovaný řetězec
    */
   public static String interval(Integer value, int type) {

      // Worked example: 90061 s gives 1 day, 1 hour and 1 minute. Leftover seconds are dropped, so
      // 59 s formats as "00:00".
      int days = value / 86400;
      value = value % 86400;
      int hours = value / 3600;
      value = value % 3600;
      int minutes = value / 60;

      String result = "";

      // Počet dnů
      if (days > 0) {
         Resources res = App.getContext().getResources();
         result = days + res.getQuantityString(R.plurals.interval_day, days);
         result += " ";
      }

      // Type 2 prints "1<day plural> 01:01" for that example; any other type prints only the day
      // part once days > 0.
      if (days == 0 || type == 2) {
         String strHours = String.format("%02d", hours);
         String strMinutes = String.format("%02d", minutes);
         result += strHours + ":" + strMinutes;
      }

      return result;
   }
}
