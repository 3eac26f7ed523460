/*
 * Records which of five standard frame buttons are shown; instances come only from the Builder,
 * since both constructors are private. builder() starts with every flag false and
 * defaultButtonOptions sets all five to true, and build copies the flags, so later changes to the
 * builder do not affect built instances.
 */
package com.ixrevel.glue.desktop.windows;

/**
 * Which standard buttons a window frame shows. Immutable once built.
 */
public final class WindowButtons {
    private final boolean close;
    private final boolean collapse;
    private final boolean lockUnlock;
    private final boolean maximize;
    private final boolean minimize;

    private WindowButtons(Builder builder) {
        close = builder.close;
        collapse = builder.collapse;
        lockUnlock = builder.lockUnlock;
        maximize = builder.maximize;
        minimize = builder.minimize;
    }

    /**
     * Every standard button shown.
     */
    public static WindowButtons defaultButtonOptions() {
        // Same as calling every allow method with true; leaving one out would hide that button.
        return builder().allowClose(true).allowCollapse(true).allowLockUnlock(true)
                .allowMaximize(true).allowMinimize(true).build();
    }

    /**
     * A builder with every button hidden.
     */
    public static Builder builder() {
        return new Builder();
    }

    public boolean showCloseButton() {
        return close;
    }

    public boolean showCollapseButton() {
        return collapse;
    }

    public boolean showLockUnlockButton() {
        return lockUnlock;
    }

    public boolean showMaximizeButton() {
        return maximize;
    }

    public boolean showMinimizeButton() {
        return minimize;
    }

    public static final class Builder {
        private boolean close;
        private boolean collapse;
        private boolean lockUnlock;
        private boolean maximize;
        private boolean minimize;

        private Builder() {
        }

        /**
         * Each allow method overwrites its flag, so the last call wins, e.g.
         * allowClose(true).allowClose(false) hides the close button.
         */
        public Builder allowClose(boolean allow) {
            close = allow;
            return this;
        }

        public Builder allowCollapse(boolean allow) {
            collapse = allow;
            return this;
        }

        public Builder allowLockUnlock(boolean allow) {
            lockUnlock = allow;
            return this;
        }

        public Builder allowMaximize(boolean allow) {
            maximize = allow;
            return this;
        }

        public Builder allowMinimize(boolean allow) {
            minimize = allow;
            return this;
        }

        /**
         * A builder can be reused; each build takes the flags as they are at that moment.
         */
        public WindowButtons build() {
            return new WindowButtons(this);
        }
    }
}
