/*
 * JOIN request that asks for the given peer to be added to a destination domain. It can be built
 * directly from raw strings or through a builder that takes the destination from a Domain object.
 */
package com.ixrevel.gateway.messages.global;

import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

public class JoinRequest implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String destination;

    /**
     * The public constructor accepts any destination string, while the builder path always uses a
     * Domain's name.
     */
    public JoinRequest(final String requestId, final String peerId, final String destination) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.destination = destination;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.JOIN;
    }

    public static JoinRequest.Builder builder(String requestId, String peerId) {
        return new JoinRequest.Builder(requestId, peerId);
    }

    /**
     * Builds on the shared request-response builder, which holds the request id that join reads,
     * and adds the peer id.
     */
    public static class Builder extends GatewayRequestResponse.Builder<JoinRequest.Builder> {
        private final String peerId;

        private Builder(String requestId, String peerId) {
            super(requestId);
            this.peerId = peerId;
        }

        /**
         * Terminal step that returns a finished request instead of the builder. For example,
         * builder("r1", "p1").join(d) gives requestId r1, peerId p1 and d.getDomainName() as the
         * destination.
         */
        public JoinRequest join(Domain domain) {
            return new JoinRequest(this.requestId, this.peerId, domain.getDomainName());
        }
    }
}
