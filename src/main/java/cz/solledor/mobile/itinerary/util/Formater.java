/*
 * Stores and reads date and time format patterns in Configuration under the keys held by its
 * constants; getFormat() returns an empty string for a key never set.
 */
package cz.solledor.mobile.itinerary.util;

import nil.util.Configuration;

public abstract class Formater extends nil.util.Formater {

    public static String DATE = "formater.date";
    public static String TIME = "formater.time";
    public static String TIME_SECOND = "formater.time_second";
    public static String DATE_TIME = "formater.date_time";
    public static String DATE_TIME_SECOND = "formater.date_time_second";

    public static String getFormat(String i_format) {
        return Configuration.getString(i_format, "");
    }

    public static void setFormat (String i_type, String i_format) {
        Configuration.set(i_type, i_format) ;
    }

}
