package com.ixrevel.sticky.windows;

/**
 * Immutable pair of a window's local id and application id. Neither value is checked for null.
 */
public class WindowData {

    /**
     * The window Id
     */
    private final String localId;

    /**
     * The application Id that this window belongs to
     */
    private final String applicationId;

    public WindowData(final String localId, final String applicationId) {
        this.localId = localId;
        this.applicationId = applicationId;
    }

    public String getLocalId() {
        return localId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
