/*
 * Maps Event's getters and its builder's setters to snake_case JSON keys through Jackson
 * annotations on overrides that only delegate to the superclass. Serialization reads the annotated
 * getters, while deserialization fills the nested Builder key by key and then builds the event.
 */
package com.ixrevel.gateway.messages.json.bus;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.ixrevel.gateway.messages.bus.Event;

import java.util.Map;

/**
 * Jackson creates instances through Builder instead of through a constructor.
 */
@JsonDeserialize(builder = EventMixin.Builder.class)
public abstract class EventMixin<T> extends Event<T>
{
    /**
     * Package-private, so only code in this package can pass a builder up to Event.
     */
    EventMixin(Builder<T> builder)
    {
        super(builder);
    }

    @JsonProperty("subscription_id")
    @Override
    public String getSubscriptionId()
    {
        return super.getSubscriptionId();
    }

    @JsonProperty("peer_id")
    @Override
    public String getPeerId()
    {
        return super.getPeerId();
    }

    @JsonProperty("publisher_identity")
    @Override
    public Map<String, Object> getPublisherIdentity()
    {
        return super.getPublisherIdentity();
    }

    /**
     * Written even when null.
     */
    @JsonProperty("data")
    @JsonInclude
    @Override
    public T getData()
    {
        return super.getData();
    }

    /**
     * With Jackson's defaults, setters are found by the "with" prefix and the finished object
     * comes from a method named build.
     */
    @JsonPOJOBuilder
    static final class Builder<T> extends Event.Builder<Builder<T>, T>
    {
        @JsonProperty("peer_id")
        @Override
        public Builder<T> withPeerId(String peerId)
        {
            return super.withPeerId(peerId);
        }

        @JsonProperty("subscription_id")
        @Override
        public Builder<T> withSubscriptionId(String subscriptionId)
        {
            return super.withSubscriptionId(subscriptionId);
        }

        /**
         * Both this setter and the hyphenated one write the same publisher identity field.
         */
        @JsonProperty("publisher_identity")
        @Override
        public Builder<T> withPublisherIdentity(Map<String, Object> publisherIdentity)
        {
            return super.withPublisherIdentity(publisherIdentity);
        }

        // Also accepts the hyphenated key for the publisher identity
        @JsonProperty("publisher-identity")
        public Builder<T> withHyphenatedPublisherIdentity(Map<String, Object> publisherIdentity)
        {
            // If both keys appear, setters run in JSON order, so the later one wins.
            return super.withPublisherIdentity(publisherIdentity);
        }

        /**
         * The value is bound to the type parameter T that Jackson resolves for the event being
         * read.
         */
        @JsonProperty("data")
        @Override
        public Builder<T> withData(T data)
        {
            return super.withData(data);
        }
    }
}
