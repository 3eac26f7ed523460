/*
 * Carries new Bounds for one window. MessageFactory serializes it for a CHANGE_BOUNDS event.
 */
package com.ixrevel.sticky.windows;

import com.ixrevel.sticky.config.Bounds;

public class ChangeWindowBoundsData extends WindowData {
    
    private final Bounds bounds;

    public ChangeWindowBoundsData(final String localId, final String applicationId, final Bounds bounds) {
        super(localId, applicationId);
        this.bounds = bounds;
    }

    public Bounds getBounds() {
        return bounds;
    }
}
