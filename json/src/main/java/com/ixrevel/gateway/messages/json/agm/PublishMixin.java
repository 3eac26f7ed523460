/*
 * Maps Publish to JSON: peer_id and stream_id are strings, sequence and snapshot are nullable
 * wrappers, and data is a free-form map.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Publish;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

public abstract class PublishMixin extends Publish implements GatewayMessageMixin {
    /**
     * Same shape as Post, but keyed by stream_id instead of subscription_id. A missing sequence or
     * snapshot arrives as null.
     */
    @JsonCreator
    public PublishMixin(@JsonProperty("peer_id") String peerId,
                        @JsonProperty("stream_id") String streamId,
                        @JsonProperty("sequence") Long sequence,
                        @JsonProperty("snapshot") Boolean snapshot,
                        @JsonProperty("data") Map<String, Object> data) {
        super(peerId, streamId, sequence, snapshot, data);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("stream_id")
    public abstract String getStreamId();

    /**
     * Long holds any JSON integer up to 64 bits; a larger sequence value does not fit and fails on
     * reading.
     */
    @Override
    @JsonProperty("sequence")
    public abstract Long getSequence();

    /**
     * Boolean rather than boolean, so an unset snapshot is written as null rather than false.
     */
    @Override
    @JsonProperty("snapshot")
    public abstract Boolean getSnapshot();

    /**
     * data is always written, as null when unset, so readers see the key on every Publish.
     */
    @Override
    @JsonProperty("data")
    @JsonInclude()
    public abstract Map<String, Object> getData();
}
