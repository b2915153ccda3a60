/*
 * Declares an empty abstract class with no members or behaviour.
 */
package cz.solledor.mobile.itinerary.util;

public abstract /* synthetic */ class MyFirebaseMessagingService$$ExternalSyntheticApiModelOutline0 {
}
