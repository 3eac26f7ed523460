package com.ixrevel.glue.core.interop.stream.receive;

import com.ixrevel.glue.core.interop.ServerMethod;

/**
 * Incoming data and events from a stream subscriptions will be delivered using a subscriber
 *
 * @param <T> the expected data type
 */
public interface StreamSubscriber<T> {

    /**
     * Notifies the subscriber that the subscription has been established and the data and events can be processed.
     *
     * @param subscription the subscription details
     */
    default void onSubscribe(StreamSubscription subscription) {
    }

    /**
     * Delivers arbitrary data published by the stream
     *
     * @param method the {@link ServerMethod method} of the stream that produced the data
     * @param data   arbitrary data produced by the stream
     */
    default void onData(ServerMethod method, T data) {
    }

    /**
     * Delivers arbitrary data published by the stream, wrapped as {@link StreamData}
     * <p>
     * By default this method unwraps the {@link StreamData data} and delivers it to the {@link #onData(ServerMethod, T)}
     * delivery handler method
     *
     * @param method the {@link ServerMethod method} of the stream that produced the data
     * @param data   arbitrary data produced by the stream
     */
    default void onData(ServerMethod method, StreamData<T> data) {
        // The default passes on only the payload and drops the private flag. A subscriber that
        // needs to tell private data from shared data must override this overload. Overriding only
        // onData(ServerMethod, T) receives both kinds alike.
        onData(method, data.getData());
    }


    /**
     * Called if the subscription fails
     *
     * @param method the {@link ServerMethod method} of the stream the subscription was made to
     * @param reason the failure message that will inform why the subscription has failed
     */
    default void onFailed(ServerMethod method, String reason) {
    }

}
