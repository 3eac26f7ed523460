package com.ixrevel.glue.core.interop.stream.receive;

/**
 * Wrapper of the data that the stream may produce, allowing to mark them as private and only intended for the subscriber
 * that they are sent to
 *
 * @param <T> the expected data type
 */
public interface StreamData<T> {
    /**
     * True when the data is meant only for the subscriber it was sent to, not for every subscriber
     * of the stream.
     */
    boolean isPrivate();

    T getData();
}
