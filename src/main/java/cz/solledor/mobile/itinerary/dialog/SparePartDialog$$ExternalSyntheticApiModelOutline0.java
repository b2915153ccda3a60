/*
 * Declares an empty abstract class with no members.
 */
package cz.solledor.mobile.itinerary.dialog;

public abstract class SparePartDialog$$ExternalSyntheticApiModelOutline0 {}
