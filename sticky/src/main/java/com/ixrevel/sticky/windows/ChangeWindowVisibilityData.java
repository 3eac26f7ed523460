/*
 * Carries a window's new visible flag, sent with CHANGE_IS_VISIBLE.
 */
package com.ixrevel.sticky.windows;

public class ChangeWindowVisibilityData extends WindowData {
    
    private final boolean visible;

    public ChangeWindowVisibilityData(final String localId, final String applicationId, final boolean visible) {
        super(localId, applicationId);
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
