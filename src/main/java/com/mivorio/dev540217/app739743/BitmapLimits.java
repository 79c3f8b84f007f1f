/*
 * Holds two process-wide limits, volatile so that a value written on one thread is seen by readers
 * on others.
 */
package com.mivorio.dev540217.app739743;

/**
 * Largest bitmap the GPU accepts, written by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw. 2048 until measured.
 */
public final class BitmapLimits {
    public static volatile int maxWidth = 2048;
    public static volatile int maxHeight = 2048;

    private BitmapLimits() {
    }
}
