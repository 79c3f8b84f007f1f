package com.mivorio.dev540217.app739743;

/**
 * Styleable arrays read with literal indices by the custom views.
 */
public final class AttrResources {
    private AttrResources() {
    }

    public static final class Styleable {
        // Index 0 adjust flags, 1 target view, 2 width ratio, 3 height ratio (see attrs.xml).
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
