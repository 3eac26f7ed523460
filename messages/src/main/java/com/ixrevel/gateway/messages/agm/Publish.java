/*
 * Immutable agm publish message naming a stream, with optional sequence and snapshot and a map
 * payload; its type and domain come from PUBLISH, giving publish and agm.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

/**
 * Uses streamId where Post and Event use subscriptionId.
 */
public class Publish implements GatewayPeerMessage {
    private final String peerId;
    private final String streamId;
    /**
     * Boxed so a missing value stays null; the test's agm publish row omits both this and
     * snapshot.
     */
    private final Long sequence;
    private final Boolean snapshot;
    private final Map<String, Object> data;

    public Publish(String peerId, String streamId, Long sequence, Boolean snapshot, Map<String, Object> data) {
        this.peerId = peerId;
        this.streamId = streamId;
        this.sequence = sequence;
        this.snapshot = snapshot;
        this.data = data;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getStreamId() {
        return streamId;
    }

    public Long getSequence() {
        return sequence;
    }

    public Boolean getSnapshot() {
        return snapshot;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public GatewayMessageType getMessageType() {
        // PUBLISH is the agm entry; bus and metrics reuse the wire name publish with other
        // classes.
        return GatewayMessageType.PUBLISH;
    }
}
