package com.ixrevel.glue.core.interop.stream.receive;

import com.ixrevel.glue.core.AsynchronousCloseable;

/**
 * A publisher of events and data that is accessible over the interop.
 *
 * @param <T> the expected data type
 */
@FunctionalInterface
public interface StreamPublisher<T> {

    /**
     * Subscribes to the stream delivering all it's data (events, status and published values) to the
     * {@link StreamSubscriber} provided. Multiple subscriptions are possible
     * <p>
     * The returned {@link AsynchronousCloseable} can be used to unsubscribe - caution should be used when unsubscribing
     * as no guarantees are made in which order each {@link StreamSubscriber} will be notified of the unsubscription. It
     * is hence a good practice to ensure that the stream does not produce results and notifications immediately and that
     * an arbitrary delay passes before unsubscribing
     *
     * @param subscriber the data events consumer
     * @return a handle to the subscription that can be used to unsubscribe
     */
    AsynchronousCloseable subscribe(StreamSubscriber<T> subscriber);
}
