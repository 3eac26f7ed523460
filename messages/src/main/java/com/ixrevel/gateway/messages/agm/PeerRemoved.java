/*
 * Holds a PEER_REMOVED message in final fields: a peer id, the removed id, a reason URI and reason
 * text, all set once by the constructor.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

public class PeerRemoved implements GatewayPeerMessage {

    private final String peerId;
    private final String removedId;
    private final String reasonUri;
    private final String reason;

    /**
     * The layout mirrors DropSubscription, with removedId in place of subscriptionId. No argument
     * is validated, so any of them can be null.
     */
    public PeerRemoved(String peerId, String removedId, String reasonUri, String reason) {
        this.peerId = peerId;
        this.removedId = removedId;
        this.reasonUri = reasonUri;
        this.reason = reason;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getRemovedId() {
        return removedId;
    }

    public String getReasonUri() {
        return reasonUri;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.PEER_REMOVED;
    }
}
