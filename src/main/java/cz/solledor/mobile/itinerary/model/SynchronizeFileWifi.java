/*
 * Adds nothing to its parent and handles broadcasts exactly as it does.
 */
package cz.solledor.mobile.itinerary.model;

public class SynchronizeFileWifi extends SynchronizeFileAndLocationAlarm  {
}
