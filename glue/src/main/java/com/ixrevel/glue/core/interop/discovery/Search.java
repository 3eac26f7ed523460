package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.ReifiedType;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

/**
 * An {@link AsynchronousCloseable} that can react to discovery of {@link Instance} and {@link ServerMethod}.
 * <p>
 * A {@link Search} instance is created by one of the <code>Search.</code><b><code>method</code></b> or
 * <code>Search.</code><b><code>server</code></b> family of factory methods.
 * They offer a flexible search mechanism that allows callbacks when matching entities are
 * {@link Interop#methods(Interop.ServerMethodSubscriber) discovered} or
 * {@link Interop#servers(Interop.InstanceSubscriber) disappear}.
 * <p>
 * To start scanning for matching criteria you just create, configure and materialize the search by providing
 * the desired {@link Interop} instance.
 */
public interface Search<T> extends AsynchronousCloseable {

    /**
     * Instantiates a {@link ServerQuery} for the purposes of querying for {@link Instance}.
     *
     * @return the {@link ServerQuery} for further query matching configuration
     */
    static ServerQuery server() {
        return new ServerQuery();
    }

    /**
     * Instantiates a {@link InstanceMatch.Builder} for the purposes of matching {@link Instance}.
     *
     * @return the {@link InstanceMatch.Builder} for further matching configuration
     */
    static InstanceMatch.Builder<?> instance() {
        // A fresh ServerQuery used only as a builder. Like any default builder, it matches only
        // local instances.
        return server();
    }

    /**
     * Instantiates a {@link MethodQuery} for the purposes of querying for remote {@link ServerMethod} that support streaming.
     *
     * @param eventType the type of the anticipated {@link ServerMethod} events
     * @param <E>       the event type
     * @return the {@link MethodQuery} for further query matching configuration
     */
    static <E> MethodQuery<E> stream(ReifiedType<E> eventType) {
        // Only the streaming flag is set. localOnly keeps its default of true.
        return new MethodQuery<>(eventType).supportsStreaming(true);
    }

    /**
     * Instantiates a {@link MethodQuery} for the purposes of querying for remote {@link ServerMethod}.
     *
     * @param returnType the anticipated return type
     * @param <R>        the result return type
     * @return the {@link MethodQuery} for further query matching configuration
     */
    static <R> MethodQuery<R> method(ReifiedType<R> returnType) {
        // No criteria beyond the defaults: any name, any server, local methods only.
        return new MethodQuery<>(returnType);
    }

    /**
     * @return all results matching the search criteria.
     */
    CompletionStage<Collection<T>> all();

    /**
     * @return any result matching the search criteria.
     */
    CompletionStage<T> any();

}
