/*
 * Lets a lambda receive channel updates: the metadata map is dropped, and the channel and data go
 * to the single abstract method.
 */
package com.ixrevel.glue.desktop.channels;

import java.util.Map;

@FunctionalInterface
public interface ChannelContextDataSubscriber<T> extends ChannelContextSubscriber<T> {
    @Override
    default void onUpdated(String channel, Map<String, String> meta, T data) {
        onUpdated(channel, data);
    }

    void onUpdated(String channel, T data);
}
