/*
 * Describes how an application should shut down: restart or exit, whether to auto-save and whether
 * to show a dialog. Callers pick restart() or exit() to get a builder, chain the optional setters
 * and call build(), which turns the builder's current values into a request.
 */
package com.ixrevel.glue.desktop.applications;

/**
 * Immutable once built. restart is fixed by the factory used, restart() or exit(). autoSave and
 * showDialog stay false unless they are set on the builder.
 */
public final class ShutdownRequest {
    private final boolean restart;
    private final boolean autoSave;
    private final boolean showDialog;

    /**
     * Takes the builder's values at the moment of build(), so later setter calls on the same
     * builder do not change requests already built.
     */
    private ShutdownRequest(Builder builder) {
        restart = builder.restart;
        autoSave = builder.autoSave;
        showDialog = builder.showDialog;
    }

    public boolean isRestart() {
        return restart;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public static Builder restart() {
        return new Builder(true);
    }

    public static Builder exit() {
        return new Builder(false);
    }

    public static final class Builder {
        private final boolean restart;
        private boolean autoSave;
        private boolean showDialog;

        /**
         * Package-private, so code outside this package can only get a builder through restart()
         * or exit().
         */
        Builder(boolean restart) {
            this.restart = restart;
        }

        public Builder withAutoSave(boolean autoSave) {
            this.autoSave = autoSave;
            return this;
        }

        public Builder withShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public ShutdownRequest build() {
            return new ShutdownRequest(this);
        }
    }
}
