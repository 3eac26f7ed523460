/*
 * Carries a new title for one window, sent with CHANGE_TITLE.
 */
package com.ixrevel.sticky.windows;

public class ChangeWindowTitleData extends WindowData {
    
    private final String title;

    public ChangeWindowTitleData(final String localId, final String applicationId, final String title) {
        super(localId, applicationId);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
