/*
 * Carries what the agent needs to add a window: the native handle, the citrix id and the Options,
 * alongside the local and application ids held by WindowData. All fields are final.
 */
package com.ixrevel.sticky.windows;

import com.ixrevel.sticky.config.Options;

public class AddWindowData extends WindowData {
    
    private final long handle;
    private final Options options;
    private final String citrixId;

    public AddWindowData(final String localId, final String applicationId,
                         final long handle, final String citrixId, final Options options) {
        super(localId, applicationId);
        this.handle = handle;
        this.citrixId = citrixId;
        this.options = options;
    }

    public long getHandle() {
        return handle;
    }

    public String getCitrixId() {
        return citrixId;
    }

    public Options getOptions() {
        return options;
    }
}
