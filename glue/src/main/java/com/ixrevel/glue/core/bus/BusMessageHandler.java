package com.ixrevel.glue.core.bus;

/**
 * Push event handler.
 */
@FunctionalInterface
public interface BusMessageHandler<T> {


    /**
     * These identity helpers select the lambda shape. event(e -> ...) receives the whole BusEvent,
     * while data(d -> ...) receives only its payload.
     */
    static <T> BusMessageHandler<T> event(Event<T> handler) {
        return handler;
    }


    static <T> BusMessageHandler<T> data(Data<T> handler) {
        return handler;
    }


    /** Handles bus event. */
    void onMessage(BusEvent<T> event, String topic);


    /**
     * Event handler.
     *
     * @param <T> data type
     */
    @FunctionalInterface
    interface Event<T> extends BusMessageHandler<T> {


        @Override
        default void onMessage(BusEvent<T> event, String topic) {
            onEvent(event);
        }


        /** Handles bus event. */
        void onEvent(BusEvent<T> event);

    }


    /**
     * Data-handler is simplified event-handler.
     *
     * @param <T> data type
     */
    @FunctionalInterface
    interface Data<T> extends BusMessageHandler.Event<T> {


        @Override
        default void onEvent(BusEvent<T> event) {
            // getData may return null, so onData can receive null.
            onData(event.getData());
        }


        /** Handles bus message data. */
        void onData(T data);

    }


}
