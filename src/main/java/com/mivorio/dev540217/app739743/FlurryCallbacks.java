/*
 * Empty class with only a public no-argument constructor; its instances carry no state.
 */
package com.mivorio.dev540217.app739743;

/**
 * Listener object handed to the analytics stand-in; it has no behaviour.
 */
public final class FlurryCallbacks {
    public FlurryCallbacks() {
    }
}
