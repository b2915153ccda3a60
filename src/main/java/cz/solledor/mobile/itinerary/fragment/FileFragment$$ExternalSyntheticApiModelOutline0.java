/*
 * Declares an empty abstract class in the fragment package, with no members.
 */
package cz.solledor.mobile.itinerary.fragment;

public abstract class FileFragment$$ExternalSyntheticApiModelOutline0 {}
