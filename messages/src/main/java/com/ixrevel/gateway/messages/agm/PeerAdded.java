/*
 * Holds a PEER_ADDED message in final fields: two peer ids, peerId and newPeerId, plus identity
 * and meta maps. The constructor fixes all four values and the getters return them.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

public class PeerAdded  implements GatewayPeerMessage {
    private final String peerId;
    private final String newPeerId;
    /**
     * The identity and meta maps are stored uncopied and may be null.
     */
    private final Map<String, Object> identity;
    private final Map<String, Object> meta;


    /**
     * peerId and newPeerId are both Strings in adjacent positions. Passing them in swapped order
     * still compiles but swaps what getPeerId and getNewPeerId return.
     */
    public PeerAdded(String peerId, String newPeerId, Map<String, Object> identity, Map<String, Object> meta) {
        this.peerId = peerId;
        this.newPeerId = newPeerId;
        this.identity = identity;
        this.meta = meta;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getNewPeerId() {
        return newPeerId;
    }

    public Map<String, Object> getIdentity() {
        return identity;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.PEER_ADDED;
    }
}
