package com.ixrevel.glue.core.bus;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.concurrent.CompletionStage;

/**
 * Bus subcomponent.
 */
public interface Bus {


    /**
     * Publishes a message.
     * Message is sent asynchronously.
     */
    <T> CompletionStage<Void> publish(String topic, @Nullable T data, @Nullable MessageOptions options);


    default <T> CompletionStage<Void> publish(String topic, T data) {
        // Passes EMPTY rather than null: no routing key and a null target.
        return publish(topic, data, MessageOptions.EMPTY);
    }


    /**
     * Subscribes to a message.
     *
     * @param topic of message that will be handled
     */
    <T> CompletionStage<Subscription> subscribe(String topic, BusMessageHandler<T> handler, @Nullable MessageOptions options);


    default <T> CompletionStage<Subscription> subscribe(String topic, BusMessageHandler<T> handler) {
        // Same as the overload, with EMPTY options: no routing key, no target.
        return subscribe(topic, handler, MessageOptions.EMPTY);
    }

}
