package com.ixrevel.glue.desktop.channels;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.desktop.windows.Window;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * The Channels interface corresponds to the Channels service.
 * It allows you to exchange data between applications in real time.
 * <p>
 * The exchanged data is organized in channels - similar to a chatroom. Each application can join or leave a
 * channel at any time without any limitations.
 */

public interface Channels {
    /**
     * Gets the list of all channels from the bus as a collection of {@link String}s.
     *
     * @return the list of all channels
     * @deprecated Please use {@link #all()} instead.
     */
    @Deprecated
    Collection<String> names();

    /**
     * Gets the list of all channels from the bus as a collection of {@link String}s.
     *
     * @return a promise that will be resolved when the operation is completed successfully or rejected otherwise.
     */
    CompletionStage<Collection<String>> all();

    /**
     * Convenience overload that types the context data as Map<String, Object> through
     * ReifiedType.OBJECT_MAP. Use the typed overload to get another data type T.
     */
    default ChannelContext<Map<String, Object>> create(Window window) {
        return create(window, ReifiedType.OBJECT_MAP);
    }

    <T> ChannelContext<T> create(Window window, ReifiedType<T> type);
}
