package com.ixrevel.glue.core;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.bus.Bus;
import com.ixrevel.glue.core.connection.Connection;
import com.ixrevel.glue.core.contexts.SharedContexts;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.metrics.Metrics;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Generic Glue42 application.
 *
 * @see Glue
 */
public interface GlueApplication extends GlueEvent.Monitor, AsynchronousCloseable {

    /**
     * Connection subcomponent.
     *
     * @see Connection
     */
    Connection connection();


    /**
     * Interop subcomponent.
     *
     * @see Interop
     */
    Interop interop();


    /**
     * Shared-contexts subcomponent.
     *
     * @see SharedContexts
     */
    SharedContexts contexts();


    /**
     * Bus subcomponent.
     *
     * @see Bus
     */
    Bus bus();


    Metrics metrics();


    /**
     * Generic Glue42 application builder.
     *
     * @param <B> Fluent-API builder type
     * @param <A> Glue42 application type
     */
    interface Builder<B extends Builder<B, A>, A extends GlueApplication> {


        /**
         * Sets configuration loader.
         */
        B withConfigLoader(Supplier<GlueConfig> configLoader);


        /**
         * Sets application name.
         */
        B withApplicationName(String applicationName);


        /**
         * Sets shutdown listener.
         */
        @Deprecated
        B withShutdownRequestListener(Consumer<Glue> listener);

        /**
         * Sets up click-stream metrics.
         *
         * @param nameFunction metric name function, may be {@code null}
         */
        <C, D> Glue.Builder withClickStreamMetrics(@Nullable BiFunction<C, D, String> nameFunction);

        /**
         * Builds new instance asynchronously.
         *
         * @see #build()
         */
        CompletionStage<? extends A> buildAsync();


        /**
         * Builds new instance <b>synchronously</b>.
         * Non-blocking threads shall <b>not</b> use this method. Runtime exception will be thrown otherwise.
         *
         * @see #buildAsync()
         */
        default A build() {
            // Runs before buildAsync, so a non-blocking thread fails at once instead of blocking
            // until the build completes.
            Check.notInNonBlockingThread("GlueApplication.Builder#build()");
            return CompletableFutures.getUninterruptibly(buildAsync());
        }

    }

}
