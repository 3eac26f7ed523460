/*
 * Carries a new link id for one window, sent with CHANGE_LINK_ID.
 */
package com.ixrevel.sticky.windows;

public class ChangeWindowLinkIdData extends WindowData {
    
    private final String linkId;

    public ChangeWindowLinkIdData(final String localId, final String applicationId, final String linkId) {
        super(localId, applicationId);
        this.linkId = linkId;
    }

    public String getLinkId() {
        return linkId;
    }
}
