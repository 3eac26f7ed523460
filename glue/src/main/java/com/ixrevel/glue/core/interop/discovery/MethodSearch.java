package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.Scheduler;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.core.interop.stream.receive.StreamPublisher;
import com.ixrevel.glue.internal.core.Check;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * A {@link Search} specialization for {@link ServerMethod}.
 * <p>
 * It provides all operations available to {@link ServerMethod} searches, e.g.
 * {@link #invoke(Object, InvocationOptions) invoking} or {@link #stream(Object) opening streams} towards
 * {@link ServerMethod ServerMethods} found by the search.
 * <p>
 * You can create a {@link MethodSearch} using one of the {@link Search#method(ReifiedType)} or
 * {@link Search#stream(ReifiedType)} families of method query builders.
 *
 * @param <R> the expected {@link ServerMethod}'s return type
 */
public final class MethodSearch<R> extends SearchSupport<String, ServerMethod> implements Search<ServerMethod> {

    /**
     * Prefixing the instance id keeps equal method ids on different instances apart. For example,
     * instance id "a" and method id 3 give the key "a:3".
     */
    private static String serverMethodKey(ServerMethod serverMethod) {
        return serverMethod.getInstance().get("id") + ":" + serverMethod.getId();
    }

    private final Interop interop;
    private final ReifiedType<R> returnType;
    private final CompletionStage<? extends AsynchronousCloseable> eventSubscription;
    private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();

    MethodSearch(Interop interop, Scheduler scheduler, Duration timeout, BiConsumer<ServerMethod, Boolean> listener, ReifiedType<R> returnType, Predicate<ServerMethod> method) {
        // The superclass state and both fields are set before subscribing, because events may call
        // process as soon as the subscription exists.
        super(scheduler, timeout, listener, method, MethodSearch::serverMethodKey);
        this.interop = Check.notNull(interop, "interop");
        this.returnType = Check.notNull(returnType, "returnType");

        eventSubscription = interop.methods(new Interop.ServerMethodSubscriber() {
            @Override
            public void onAdded(ServerMethod method) {
                onServerMethodEvent(method, true);
            }

            @Override
            public void onRemoved(ServerMethod method) {
                onServerMethodEvent(method, false);
            }
        });
    }

    @Override
    public CompletionStage<Void> onClose() {
        return closeFuture;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // The subscription is closed only after it has been established, and the returned stage
        // and onClose follow that close, failing if it fails.
        return eventSubscription.thenCompose(AsynchronousCloseable::closeAsync)
                .whenComplete((r, x) -> {
                    if (x != null) {
                        closeFuture.completeExceptionally(x);
                    } else {
                        closeFuture.complete(null);
                    }
                });
    }

    private void onServerMethodEvent(ServerMethod method, boolean added) {
        process(method, added);
    }

    /**
     * Invokes any {@link ServerMethod} matching the {@link MethodQuery search criteria}.
     *
     * @param arg     the argument
     * @param options the invocation options
     * @param <T>     the argument's type
     * @return a {@link CompletionStage} of the invocation result
     */
    public <T> CompletionStage<MethodInvocationResult<R>> invoke(T arg, InvocationOptions options) {
        // Waits up to the search timeout for a match, then invokes exactly that one method. A
        // timeout fails the returned stage.
        return any().thenCompose(method -> interop.invoke(Collections.singleton(method), arg, options, returnType));
    }

    /**
     * Invokes all {@link ServerMethod ServerMethods} matching the {@link MethodQuery search criteria}.
     *
     * @param arg     the argument
     * @param options the invocation options
     * @param <T>     the argument's type
     * @return a {@link CompletionStage} of the invocation result
     */
    public <T> CompletionStage<MethodInvocationResult<R>> invokeAll(T arg, InvocationOptions options) {
        // When nothing has matched yet, this waits for the first match and invokes only that
        // method, not every method that appears later.
        return all().thenCompose(methods -> interop.invoke(methods, arg, options, returnType));
    }

    /**
     * Opens a {@link StreamPublisher} towards any {@link ServerMethod} matching the {@link MethodQuery search criteria}.
     *
     * @param arg the argument
     * @param <T> the argument's type
     * @return a {@link CompletionStage} of the opened {@link StreamPublisher}
     */
    public <T> CompletionStage<StreamPublisher<R>> stream(T arg) {
        // Opens the stream to a single matching method. It fails if none appears within the
        // timeout.
        return any().thenCompose(method -> interop.stream(method, arg, returnType));
    }

}
