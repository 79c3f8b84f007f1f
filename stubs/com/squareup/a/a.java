package com.squareup.a;

/**
 * Stand-in for the library singleton that MivorioApplication keeps a reference to; it has no
 * behaviour.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
