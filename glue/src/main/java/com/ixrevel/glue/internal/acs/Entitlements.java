/*
 * Lets callers add ShuttingDownHandler callbacks that are consulted when the ACS side calls the
 * ON_GD_SHUTDOWN method, and sends shutdown and restart requests. The first handler added starts
 * registration of that method once the gateway connection is connected; handlers added while it is
 * under way wait for it, and later ones complete at once. When the method is invoked, every listed
 * handler runs, and the answer prevents shutdown if any handler asks to. The State changes made
 * here run as tasks on the scheduler.
 */
package com.ixrevel.glue.internal.acs;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.desktop.applications.ShuttingDownHandler;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Maps;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.GatewayConnectionStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

public class Entitlements {
    private static final Logger log = LoggerFactory.getLogger(AcsApplicationManager.class);
    private final State state = new State();
    private final Interop interop;
    private final Scheduler scheduler;
    /**
     * Owner's close future; the ON_GD_SHUTDOWN registration is closed when it completes.
     */
    private final CompletableFuture<Void> onClose;
    private final GatewayConnection connection;

    Entitlements(Interop interop, Scheduler scheduler, GatewayConnection connection, CompletableFuture<Void> onClose) {
        this.interop = Check.notNull(interop, "interop");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.connection = Check.notNull(connection, "connection");
        this.onClose = Check.notNull(onClose, "onClose");
    }

    /**
     * Returns a future that completes with the handler's closeable once ON_GD_SHUTDOWN is
     * registered, or fails if registration fails.
     */
    private CompletionStage<AsynchronousCloseable> registerMethod(ShuttingDownHandler handler) {
        HandlerClosable closable = new HandlerClosable(handler);

        scheduler.schedule(() -> {
            // The handler is listed before the state checks, so a registration finishing later
            // finds it in the list and completes it.
            closable.prepare();

            // A registration is stored only after registerAsync completes; until then a later call
            // waits for the registration under way, which completes every listed handler.
            if (state.registration == null && !state.registering) {
                state.registering = true;
                connection.addListener(GatewayConnectionStateListener.connected(() -> {
                    log.debug("Will register {}", AgmMethodNames.ON_GD_SHUTDOWN);
                    interop.<Map<String, Object>, Map<String, Object>>registerAsync(MethodDefinition.builder(AgmMethodNames.ON_GD_SHUTDOWN)
                            .withAccepts("bool restarting, composite? initiator, string? reason")
                            .withReturns("bool prevent")
                            .build(), (args, caller) -> {
                        ShuttingDownHandler.ShuttingDownArguments shuttingDownArguments = extractArguments(args);
                        return executeHandlers(shuttingDownArguments)
                                .thenApply(prevent -> Collections.singletonMap("prevent", prevent));
                    }).whenCompleteAsync((registration, ex) -> {
                        if (ex != null) {
                            log.error("Failed to register {}", AgmMethodNames.ON_GD_SHUTDOWN, ex);
                        }
                        // copy, since completing with an error removes the handler from the list
                        new ArrayList<>(state.handlers).forEach(h -> h.complete(ex));
                        // Clearing registering while registration is still null after a failure
                        // lets the next addHandler start a new attempt.
                        state.registering = false;
                        state.registration = registration;
                        // The registration, if any, is released when the owner's onClose completes.
                        if (registration != null) {
                            onClose.whenCompleteAsync((v, e) -> registration.closeAsync(), scheduler::schedule);
                        }
                    }, scheduler::schedule);
                }));
            } else if (state.registration != null) {
                closable.complete(null);
            }
        });

        return closable.future();
    }

    /**
     * Runs every listed handler and completes with true if at least one stage completes with true.
     * For example, with three handlers whose stages give false, true and an exception, the counter
     * goes 3, 2, 1, 0 and the result is true; an exceptional stage counts as not preventing. With
     * no handlers, false is returned at once.
     */
    private CompletionStage<Boolean> executeHandlers(ShuttingDownHandler.ShuttingDownArguments shuttingDownArguments) {
        if (state.handlers.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }

        ShuttingDownHandler[] handlers = state.handlers.stream().map(handler -> handler.handler).toArray(ShuttingDownHandler[]::new);
        AtomicInteger inProgress = new AtomicInteger(handlers.length);
        AtomicBoolean result = new AtomicBoolean(false);
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        for (ShuttingDownHandler handler : handlers) {
            CompletionStage<Boolean> stage = handler.onShuttingDown(shuttingDownArguments);
            if (stage == null) {
                log.warn("Shutting down handler {} returned null.", handler);
                stage = CompletableFuture.completedFuture(false);
            }

            stage.whenComplete((prevent, exception) -> {
                if (prevent != null && prevent) {
                    result.compareAndSet(false, true);
                }

                // Whichever stage finishes last, in any order, completes the future with the
                // accumulated flag.
                if (inProgress.decrementAndGet() == 0) {
                    future.complete(result.get());
                }
            });
        }
        return future;
    }

    private ShuttingDownHandler.ShuttingDownArguments extractArguments(final Map<String, Object> args) {
        Instance initiator = getInitiator(args);
        String reason = (String) args.get("reason");
        // Unboxes the argument, so "restarting" has to be present in the call's arguments.
        boolean restarting = (boolean) args.get("restarting");
        return new ShuttingDownHandler.ShuttingDownArguments(initiator, reason, restarting);
    }

    CompletionStage<AsynchronousCloseable> addHandler(ShuttingDownHandler handler) {
        return registerMethod(handler);
    }

    private @Nullable Instance getInitiator(final Map<String, Object> args) {
        // "initiator" is optional in the method signature; when present it is parsed by
        // AcsApplicationManager.parseInstance, otherwise null is passed on.
        Map<String, Object> initiator = (Map<String, Object>) args.get("initiator");
        if (initiator != null) {
            return AcsApplicationManager.parseInstance(initiator);
        }
        return null;
    }

    private static Map<String, Object> exitOpts(ExitOpts opts) {
        return Maps.of(
                "autoSave", opts.isAutoSave(),
                "showDialog", opts.isShowDialog());
    }

    private static Boolean exitResult(MethodInvocationResult<Map<String, Object>> result) {
        // A missing return value, or a map without "prevent", yields true.
        return result.getReturned().map(map -> (Boolean) map.get("prevent")).orElse(true);
    }

    /**
     * Completes with the "prevent" flag returned by the remote SHUTDOWN call.
     */
    CompletionStage<Boolean> exit(ExitOpts opts) {
        return interop.invoke(AgmMethodNames.SHUTDOWN, exitOpts(opts))
                .thenApply(Entitlements::exitResult);
    }

    CompletionStage<Boolean> restart(ExitOpts opts) {
        return interop.invoke(AgmMethodNames.RESTART, exitOpts(opts))
                .thenApply(Entitlements::exitResult);
    }

    /**
     * Handle for one added handler: future reports the registration outcome, and onClose reports
     * removal from the handler list.
     */
    final class HandlerClosable implements AsynchronousCloseable {
        private final CompletableFuture<AsynchronousCloseable> future = new CompletableFuture<>();
        private final CompletableFuture<Void> onClose = new CompletableFuture<>();
        final ShuttingDownHandler handler;

        public HandlerClosable(ShuttingDownHandler handler) {
            this.handler = handler;
        }

        void prepare() {
            state.handlers.add(this);
        }

        /**
         * On error the handler is also dropped from the list, and its onClose fails only if it was
         * still listed, so it settles once.
         */
        void complete(@Nullable Throwable ex) {
            if (ex == null) {
                future.complete(this);
            } else {
                if (state.handlers.remove(this)) {
                    onClose.completeExceptionally(ex);
                }
                future.completeExceptionally(ex);
            }
        }

        CompletionStage<AsynchronousCloseable> future() {
            return future;
        }

        @Override
        public CompletionStage<Void> onClose() {
            return onClose;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            // Removal runs on the scheduler like the other State changes; a second close, or a
            // close after a failed registration, finds nothing to remove and just returns onClose.
            scheduler.schedule(() -> {
                if (state.handlers.remove(this)) {
                    onClose.complete(null);
                }
            });

            return onClose;
        }

    }

    /**
     * registering marks an ON_GD_SHUTDOWN registration under way; registration holds its result,
     * or stays null after a failure.
     */
    static final class State {
        private final List<HandlerClosable> handlers = new ArrayList<>();
        MethodRegistration registration;
        boolean registering;
    }

}
