package com.ixrevel.glue.desktop.windows;

/**
 * A closing handler's answer: whether closing is prevented and whether the platform shows its
 * dialog.
 */
public final class PreventClosingOptions {
    private final boolean prevented;
    private final boolean showDialog;

    public PreventClosingOptions(boolean prevented, boolean showDialog) {
        this.prevented = prevented;
        this.showDialog = showDialog;
    }

    public boolean isPrevented() {
        return prevented;
    }

    public boolean shouldShowDialog() {
        return showDialog;
    }
}
