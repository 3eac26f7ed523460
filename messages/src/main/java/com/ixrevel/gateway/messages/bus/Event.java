/*
 * Immutable topic-update message that carries a typed payload together with the subscription id,
 * peer id and publisher identity map it relates to. Instances are made only through the nested
 * builder, whose generic self type lets subclass builders chain setters and keep their own type.
 * The message type is fixed to TOPIC_EVENT.
 */
package com.ixrevel.gateway.messages.bus;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

/**
 * An Event is sent by the gateway when an update on a topic is received. These messages are not request-response.
 *
 * @param <T> The type of data that the event carries.
 */
public class Event<T> implements GatewayPeerMessage {
    private final String subscriptionId;
    private final String peerId;
    private final Map<String, Object> publisherIdentity;
    private final T data;

    /**
     * Copies each builder field as it is, with no checks, so any field left unset stays null. The
     * identity map reference is shared with whoever passed it to the builder.
     */
    protected Event(Builder<?, T> builder) {
        this.subscriptionId = builder.subscriptionId;
        this.peerId = builder.peerId;
        this.publisherIdentity = builder.publisherIdentity;
        this.data = builder.data;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public Map<String, Object> getPublisherIdentity() {
        return publisherIdentity;
    }

    public T getData() {
        return data;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.TOPIC_EVENT;
    }

    public static <T> Builder<?, T> builder() {
        return new Builder<>();
    }

    /**
     * B is the concrete builder type, so each with-method returns that subclass and chaining keeps
     * subclass-only setters available.
     */
    public static class Builder<B extends Builder<B, T>, T> {
        private String peerId;
        private String subscriptionId;
        private Map<String, Object> publisherIdentity;
        private T data;

        protected B self() {
            // Unchecked cast that holds only when B is the actual runtime class of this builder;
            // the raw builder() factory returns Builder<?, T>.
            return (B) this;
        }

        public B withSubscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this.self();
        }

        public B withPeerId(String peerId) {
            this.peerId = peerId;
            return this.self();
        }

        public B withPublisherIdentity(Map<String, Object> publisherIdentity) {
            this.publisherIdentity = publisherIdentity;
            return this.self();
        }

        public B withData(T data) {
            this.data = data;
            return this.self();
        }

        public Event<T> build() {
            // This base build always creates a plain Event, so a subclass builder has to supply
            // its own build to get its own message type.
            return new Event<T>(this);
        }
    }
}
