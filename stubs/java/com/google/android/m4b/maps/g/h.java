// Stand-in for an internal type of the Google Maps SDK, with only the members bn/et.java calls.
package com.google.android.m4b.maps.g;

public class h {
    public static final Object b = new Object();

    public v a(String name, Object kind) {
        return new v();
    }

    public void a() {
    }
}
