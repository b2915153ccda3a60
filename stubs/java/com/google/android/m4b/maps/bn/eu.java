// Stand-in for an internal type of the Google Maps SDK, with only the members bn/et.java calls.
package com.google.android.m4b.maps.bn;

public final class eu {
    public static final Object a = new Object();
}
