/*
 * Tracks the server instances that pass a predicate, subscribing to the interop server feed when
 * built and handing each add and remove event to process. Because the timeout is zero, all() and
 * any() with nothing stored fail with TimeoutException unless a match is processed first. Closing
 * is delegated to the subscription once it exists.
 */
package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.Scheduler;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A {@link Search} specialization for {@link Instance}.
 * <p>
 * It tracks the {@link Instance servers} that match the search criteria as they appear and disappear.
 * <p>
 * You can create a {@link ServerSearch} using the {@link Search#server() server} query builder.
 */
public final class ServerSearch extends SearchSupport<Instance, Instance> implements Search<Instance> {

    private final Interop interop;
    private final CompletionStage<? extends AsynchronousCloseable> serversSubscription;
    private final CompletionStage<Void> close;

    ServerSearch(Interop interop, Scheduler scheduler, @Nullable BiConsumer<Instance, Boolean> listener, Predicate<Instance> instance) {
        // The identity key makes each Instance its own map key, so instances equal by equals and
        // hashCode share one entry.
        super(scheduler, Duration.ZERO, listener, instance, Function.identity());
        this.interop = Check.notNull(interop, "interop");

        this.serversSubscription = interop.servers(new Interop.InstanceSubscriber() {

            @Override
            public void onAdded(Instance server) {
                onServerEvent(server, true);
            }

            @Override
            public void onRemoved(Instance server) {
                onServerEvent(server, false);
            }
        });

        // Completes when the subscription's own close completes, which can only be observed after
        // the subscription is established.
        close = serversSubscription.thenCompose(AsynchronousCloseable::onClose);
    }

    @Override
    public CompletionStage<Void> onClose() {
        return close;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // Close is requested once the subscription is established; the returned stage is the
        // subscription's onClose, not the stage its closeAsync returns.
        serversSubscription.thenAccept(AsynchronousCloseable::closeAsync);
        return close;
    }

    private void onServerEvent(Instance instance, boolean added) {
        process(instance, added);
    }

}
