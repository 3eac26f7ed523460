package com.ixrevel.glue.core;

import java.util.EventListener;
import java.util.EventObject;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Base Glue42 event.
 *
 * @param <T> event-source type
 */
public abstract class GlueEvent<T> extends EventObject {

    /**
     * EventObject rejects a null source with IllegalArgumentException.
     */
    protected GlueEvent(T source) {
        super(source);
    }

    @Override
    public T getSource() {
        // The only constructor takes a T, so the stored source is a T unless a subclass replaces
        // it.
        @SuppressWarnings("unchecked") final T source = (T) super.getSource();
        return source;
    }


    /**
     * Glue event monitor.
     */
    public interface Monitor {

        /**
         * Installs event listener and gets subscription for it.
         *
         * @param listener to install
         * @param <E>      event type
         */
        <E extends GlueEvent<?>> CompletionStage<Subscription<E>> on(Listener<? extends E> listener);

    }


    /**
     * Event subscription.
     * Shall be closed to release listener.
     *
     * @param <E> event type
     */
    public interface Subscription<E> extends AsynchronousCloseable {

        ReifiedType<E> getEventType();

    }


    /**
     * Event listener.
     *
     * @param <E> event type
     */
    @FunctionalInterface
    public interface Listener<E extends GlueEvent<?>> extends EventListener, Consumer<E> {

        /**
         * Bridges Consumer to onGlueEvent, so a listener can be passed wherever a Consumer is
         * expected.
         */
        @Override
        default void accept(E event) {
            onGlueEvent(event);
        }


        /**
         * Notifies on an event.
         */
        void onGlueEvent(E event);

    }

}
