/*
 * Wraps the injected a and d, and makes two g.v objects from a, registered under the names
 * "StartupTime" and "FrameTime". Methods a/b call a() and b() on the first object, and c/d call
 * them on the second. Method e calls d.b() and then a.a().
 */
package com.google.android.m4b.maps.bn;

public final class et
{
    private final com.google.android.m4b.maps.g.h a;
    private final com.google.android.m4b.maps.j.q d;
    // startup and frame timers
    private final com.google.android.m4b.maps.g.v b;
    private final com.google.android.m4b.maps.g.v c;
    
    public et(final com.google.android.m4b.maps.g.h a, final com.google.android.m4b.maps.j.q d) {
        this.a = a;
        this.d = d;
        // Built once in the constructor, so every call to a() or b() on this instance reaches the
        // same object.
        this.b = a.a("StartupTime", com.google.android.m4b.maps.g.h.b).a();
        this.c = a.a("FrameTime", eu.a).a();
    }
    
    public final void a() {
        this.b.a();
    }
    
    public final void b() {
        this.b.b();
    }
    
    public final void c() {
        this.c.a();
    }
    
    public final void d() {
        this.c.b();
    }
    
    public final void e() {
        // Calls d first, then a.
        this.d.b();
        this.a.a();
    }
}
