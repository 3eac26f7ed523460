/*
 * Carries only the local and application ids, sent with WINDOW_REMOVED.
 */
package com.ixrevel.sticky.windows;

public class RemoveWindowData extends WindowData {
    
    public RemoveWindowData(final String localId, final String applicationId) {
        super(localId, applicationId);
    }
}
