/*
 * Options sent with shutdown and restart requests; showDialog defaults to true, while autoSave
 * stays null until setAutoSave is called.
 */
package com.ixrevel.glue.internal.acs;

final class ExitOpts {
    private boolean showDialog = true;
    private Boolean autoSave;

    public Boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
