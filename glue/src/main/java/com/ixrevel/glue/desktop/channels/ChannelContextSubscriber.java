/*
 * Both callbacks default to doing nothing, so implementers override only the events they need.
 * onChanged may receive a null channel.
 */
package com.ixrevel.glue.desktop.channels;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

public interface ChannelContextSubscriber<T> {

    default void onChanged(@Nullable String channel) {
    }

    default void onUpdated(String channel, Map<String, String> meta, T data) {
    }
}
