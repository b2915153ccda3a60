// Stand-in for an internal type of the Google Maps SDK, with only the members bn/et.java calls.
package com.google.android.m4b.maps.g;

public class v {
    public v a() {
        return this;
    }

    public void b() {
    }
}
