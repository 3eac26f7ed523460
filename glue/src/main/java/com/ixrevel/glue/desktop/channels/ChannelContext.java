/*
 * A window's view of a channel: it exposes the joined channel if there is one, lets it be switched
 * or cleared with null, reads typed data, publishes map data and registers subscribers.
 */
package com.ixrevel.glue.desktop.channels;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

public interface ChannelContext<T> {
    Optional<String> channel();

    CompletionStage<?> changeChannel(@Nullable String channel);

    T getData();

    CompletionStage<?> publish(Map<String, Object> data);

    CompletionStage<AsynchronousCloseable> subscribe(ChannelContextSubscriber<T> subscriber);
}
