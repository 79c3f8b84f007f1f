package com.mivorio.dev540217.app739743;

/**
 * Stand-in startup component: created once, on the first read of Holder.INSTANCE.
 */
public final class LateStartupComponent {
    private LateStartupComponent() {
    }

    public static final class Holder {
        public static final LateStartupComponent INSTANCE = new LateStartupComponent();
    }
}
