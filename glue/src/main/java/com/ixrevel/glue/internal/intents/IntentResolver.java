/*
 * Lets a caller pick an intent handler through a separate resolver application. resolve() makes a
 * handler future and a resolver-app future under a random correlation id, starts the resolver app
 * with a startup context naming the callback method and that id, and returns a Mono over the
 * handler future. The resolver app answers through the interop method that start() registers; the
 * callback finds both futures by correlation id, completes the handler future with the pick and
 * then closes the app. A failed start, the app closing or the timeout complete the handler future
 * exceptionally instead; whichever comes first wins, since a CompletableFuture completes only
 * once. Callbacks can arrive only after start() completes ready(), and stop() unregisters and
 * cancels every pending future.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.intents.HandlerFilter;
import com.ixrevel.glue.desktop.intents.IntentException;
import com.ixrevel.glue.desktop.intents.IntentHandler;
import com.ixrevel.glue.desktop.intents.IntentHandlerType;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

class IntentResolver {
    private static final Logger log = LoggerFactory.getLogger(IntentResolver.class);

    /**
     * The resolver app calls this interop method back; buildStartupContext sends the same name as
     * methodName, so both sides use one name.
     */
    static final String INTENT_RESOLVER_METHOD_NAME = "T42.Intents.Resolver.Control";
    /**
     * resolve() always starts this application.
     */
    static final String DEFAULT_INTENT_RESOLVER_APP = "intentsResolver";
    /**
     * resolveTimeout uses this when the filter's timeout is zero or negative.
     */
    static final Duration DEFAULT_PICK_HANDLER_TIMEOUT = Duration.ofSeconds(90);

    /**
     * Sent to the resolver app as resolverApi in the startup context.
     */
    static final String DEFAULT_RESOLVER_API = "1.0";

    static final int INTENTS_RESOLVER_WIDTH = 400;
    static final int INTENTS_RESOLVER_HEIGHT = 440;

    private final ApplicationManager applications;
    private final Interop interop;
    /**
     * Passed as an Executor through scheduler::schedule for every async continuation, and used
     * directly to run the pick timeout.
     */
    private final Scheduler scheduler;

    private final State state;

    /**
     * Pending futures keyed by correlation id, plus the interop registration and the ready future
     * that stop() replaces so that start() can run again.
     */
    private static class State {
        // Concurrent: the resolver app's callback takes its pick on the interop thread.
        private final Map<String, CompletableFuture<IntentHandler>> handlers = new ConcurrentHashMap<>();
        /**
         * An entry leaves this map when the pick arrives, when the app fails to start or when the
         * app closes.
         */
        private final Map<String, CompletableFuture<ApplicationInstance>> resolvers = new ConcurrentHashMap<>();

        /**
         * Set only after a successful register, and back to null once stop() has closed it.
         */
        MethodRegistration registration;
        /**
         * Completes when registration finishes; stop() swaps in a fresh, incomplete future.
         */
        CompletableFuture<Void> ready = new CompletableFuture<>();
    }

    IntentResolver(ApplicationManager applications, Interop interop, Scheduler scheduler) {
        this.applications = Check.notNull(applications, "applications");
        this.interop = Check.notNull(interop, "interop");
        this.scheduler = Check.notNull(scheduler, "scheduler");

        this.state = new State();
    }

    /**
     * Holds the parsed payload of one resolver callback: the intent, the chosen handler and the
     * correlation id that links it to a pending resolve().
     */
    static final class ResolverInvocationArgs {
        final String intent;
        final IntentHandler handler;
        final String correlationId;

        ResolverInvocationArgs(ResolverInvocationArgs.Builder builder) {
            this.intent = builder.intent;
            this.handler = builder.handler;
            this.correlationId = builder.correlationId;
        }

        public static Builder builder() {
            return new Builder();
        }

        static class Builder {
            String intent;
            String correlationId;
            IntentHandler handler;

            Builder withIntent(String intent) {
                this.intent = Check.notEmpty(intent, "intent");
                return this;
            }

            Builder withCorrelationId(String correlationId) {
                this.correlationId = Check.notEmpty(correlationId, "correlationId");
                return this;
            }

            /**
             * Unlike intent and correlationId, the handler is stored without a Check.
             */
            Builder withHandler(IntentHandler handler) {
                this.handler = handler;
                return this;
            }

            ResolverInvocationArgs build() {
                return new ResolverInvocationArgs(this);
            }
        }
    }

    /**
     * Finds the IntentHandlerType whose toString equals the payload's type string; an absent type,
     * or one no constant prints as, throws IllegalArgumentException. Optional fields are copied
     * only when present, and each cast expects a String, or a List for contextTypes, so a value of
     * another type throws ClassCastException.
     */
    static IntentHandler toHandler(String intent, Map<String, Object> arg) {
        IntentHandlerType type = Arrays.stream(IntentHandlerType.values())
                .filter(t -> Objects.equals(arg.get("type"), t.toString()))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(String.format("missing intent handler type in %s", arg)));

        IntentHandlerDefinition.Builder builder = IntentHandlerDefinition.builder(intent, type);
        Optional.ofNullable((String) arg.get("applicationName")).ifPresent(builder::withApplicationName);
        Optional.ofNullable((String) arg.get("applicationTitle")).ifPresent(builder::withApplicationTitle);
        Optional.ofNullable((String) arg.get("applicationDescription")).ifPresent(builder::withApplicationDescription);
        Optional.ofNullable((String) arg.get("applicationIcon")).ifPresent(builder::withApplicationIcon);
        Optional.ofNullable((String) arg.get("displayName")).ifPresent(builder::withDisplayName);

        Optional.ofNullable((List<String>) arg.get("contextTypes")).ifPresent(builder::withContextTypes);

        Optional.ofNullable((String) arg.get("instanceId")).ifPresent(builder::withInstanceId);
        Optional.ofNullable((String) arg.get("resultType")).ifPresent(builder::withResultType);

        return builder.build();
    }

    /**
     * The intent is read once and given both to the args and to toHandler, so the handler
     * definition carries the same intent; the payload must hold a handler map for toHandler to
     * read.
     */
    static ResolverInvocationArgs toResolverInvocationArgs(Map<String, Object> arg) {
        String intent = (String) arg.get("intent");
        return ResolverInvocationArgs.builder()
                .withIntent(intent)
                .withCorrelationId((String) arg.get("correlationId"))
                .withHandler(toHandler(intent, (Map<String, Object>) arg.get("handler"))).build();
    }


    /**
     * Returns the future current at the time of the call; after stop() a new one replaces it, so
     * an older reference does not track a later start().
     */
    CompletableFuture<Void> ready() {
        return state.ready;
    }

    void start() {
        interop.<Map<String, Object>, Map<String, Object>>register(INTENT_RESOLVER_METHOD_NAME, (arg, caller) -> {
                    // An error payload is only logged and completes no pending future, so the
                    // caller still waits for the app to close or for the timeout.
                    String error = (String) arg.get("error");
                    if (error != null) {
                        log.warn("Got Intent Resolver Error: {}", error);
                    } else {
                        log.debug("Got Intent Resolver Call: {}, {}", arg, caller);
                        ResolverInvocationArgs args = toResolverInvocationArgs(arg);
                        // remove() rather than get(), so a repeated callback with the same id
                        // finds nothing. The handler future completes before the app is closed, so
                        // the USER_CANCELLED failure from onClose then has no effect.
                        CompletableFuture<IntentHandler> handlerFuture = state.handlers.remove(args.correlationId);
                        if (handlerFuture != null) {
                            handlerFuture.complete(args.handler);
                        }
                        CompletableFuture<ApplicationInstance> resolverFuture = state.resolvers.remove(args.correlationId);
                        if (resolverFuture != null) {
                            // Closes the app only once its start has finished; if the start
                            // failed, resolverInstance is null and nothing is closed.
                            resolverFuture.whenCompleteAsync((resolverInstance, resolverError) -> {
                                if (resolverInstance != null) {
                                    resolverInstance.closeAsync();
                                }
                            }, scheduler::schedule);
                        }
                    }

                    // The callback always replies with an empty map.
                    return Collections.emptyMap();
                })
                .whenCompleteAsync((registration, ex) -> {
                    if (ex == null) {
                        state.registration = registration;
                        state.ready.complete(null);
                    } else {
                        state.ready.completeExceptionally(ex);
                    }
                }, scheduler::schedule);
    }

    void stop() {
        // The work runs only after ready completes, so it never sees a half-finished registration.
        state.ready
                .whenCompleteAsync((v, ex) -> {
                    // only a successful start leaves a registration to close
                    if (ex == null) {
                        // The registration is cleared and ready replaced only after the close
                        // finishes, so a start() issued in between would have its ready future
                        // overwritten.
                        state.registration.closeAsync()
                                .thenRunAsync(() -> {
                                    state.registration = null;
                                    state.ready = new CompletableFuture<>();
                                }, scheduler::schedule);
                    } else {
                        state.ready = new CompletableFuture<>();
                    }
                    // Cancelling completes each pending handler future with a
                    // CancellationException, which ends the Mono that resolve() returned.
                    state.handlers.forEach((correlationId, future) -> future.cancel(true));
                    state.handlers.clear();

                    state.resolvers.forEach((correlationId, future) -> future.cancel(true));
                    state.resolvers.clear();
                }, scheduler::schedule);
    }

    /**
     * Runs on the scheduler once the resolver app's start completes. A failed start removes both
     * entries and fails the handler future with RESOLVER_UNAVAILABLE wrapping the cause. A
     * successful start completes resolverFuture, which lets the callback close the app, watches
     * for the app closing and schedules the pick timeout.
     */
    private void handleResolverApplicationStart(ApplicationInstance resolverInstance, Throwable resolverError,
                                                CompletableFuture<ApplicationInstance> resolverFuture,
                                                CompletableFuture<IntentHandler> handlerFuture,
                                                String resolverApp,
                                                String correlationId,
                                                Duration timeout) {
        if (resolverError != null) {
            state.resolvers.remove(correlationId);
            state.handlers.remove(correlationId);

            resolverFuture.completeExceptionally(resolverError);
            handlerFuture.completeExceptionally(new IntentException("Failed to start resolver app",
                    IntentException.Type.RESOLVER_UNAVAILABLE,
                    resolverError));
        } else {
            resolverFuture.complete(resolverInstance);
            // If the user closes the app without picking, the entries go and the caller gets
            // USER_CANCELLED; after a pick this failure is ignored.
            resolverInstance.onClose()
                    .thenRunAsync(() -> {
                        log.debug("Closed intent resolver app {} for {}", resolverApp, correlationId);
                        state.handlers.remove(correlationId);
                        state.resolvers.remove(correlationId);

                        handlerFuture.completeExceptionally(new IntentException("Resolver app closed",
                                IntentException.Type.USER_CANCELLED));
                    }, scheduler::schedule);

            // Runs even after a pick; completeExceptionally then has no effect on the already
            // completed handler future.
            scheduler.schedule(() -> {
                handlerFuture.completeExceptionally(new IntentException("Timeout waiting for user choice",
                        IntentException.Type.RESOLVER_TIMEOUT));
                resolverInstance.closeAsync();
            }, timeout.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Example: Duration.ZERO or -5s gives 90s, while 30s stays 30s.
     */
    private Duration resolveTimeout(Duration timeout) {
        return timeout.isNegative() || timeout.isZero() ? DEFAULT_PICK_HANDLER_TIMEOUT : timeout;
    }

    /**
     * The disabled check runs on the caller's thread before any future exists. The futures are
     * created here so the Mono can be returned at once, while registration and the app start
     * happen later on the scheduler.
     */
    Mono<IntentHandler> resolve(HandlerFilter handlerFilter) {
        Check.notDisabled(!handlerFilter.isDisableResolver(), "resolver");

        CompletableFuture<IntentHandler> handlerFuture = new CompletableFuture<>();
        CompletableFuture<ApplicationInstance> resolverFuture = new CompletableFuture<>();

        scheduler.schedule(() -> {
            // Both futures are in the maps before the app starts, so a callback cannot arrive
            // before its correlation id can be found.
            String correlationId = UUID.randomUUID().toString();
            state.handlers.put(correlationId, handlerFuture);
            state.resolvers.put(correlationId, resolverFuture);

            // If this process has no instance of its own, callerId is null and buildStartupContext
            // leaves it out.
            String callerId = applications.myInstance().map(ApplicationInstance::getId).orElse(null);
            Map<String, Object> context = buildStartupContext(correlationId, callerId, handlerFilter);

            String resolverApp = DEFAULT_INTENT_RESOLVER_APP;
            Duration timeout = resolveTimeout(handlerFilter.getTimeout());

            log.debug("Starting intent resolver app {} with {}", resolverApp, context);

            applications.start(resolverApp, context)
                    .whenCompleteAsync((resolverInstance, resolverError) ->
                            handleResolverApplicationStart(resolverInstance, resolverError,
                                    resolverFuture, handlerFuture, resolverApp,
                                    correlationId, timeout), scheduler::schedule);
        });

        return Mono.fromFuture(handlerFuture);
    }


    /**
     * Builds the context the resolver app is started with. LinkedHashMap keeps the keys in
     * insertion order. Example: a filter with only intent "ViewChart" and no caller id gives
     * resolverApi 1.0, methodName, correlationId, then handlerFilter holding only intent
     * ViewChart.
     */
    static Map<String, Object> buildStartupContext(String correlationId, @Nullable String callerId,
                                                  HandlerFilter handlerFilter) {
        Map<String, Object> context = new LinkedHashMap<>();

        context.put("resolverApi", DEFAULT_RESOLVER_API);
        if (callerId != null) {
            context.put("callerId", callerId);
        }
        context.put("methodName", INTENT_RESOLVER_METHOD_NAME);
        context.put("correlationId", correlationId);

        Map<String, Object> handlerFilterMap = new LinkedHashMap<>();

        handlerFilter.getIntent().ifPresent(intent -> handlerFilterMap.put("intent", intent));
        // Empty or absent lists are left out; the context types go under the singular key
        // contextType.
        if (! Check.isEmpty(handlerFilter.getContextTypes())) {
            handlerFilterMap.put("contextType", handlerFilter.getContextTypes());
        }

        if (! Check.isEmpty(handlerFilter.getApplicationNames())) {
            handlerFilterMap.put("applicationNames", handlerFilter.getApplicationNames());
        }

        handlerFilter.getResultType().ifPresent(resultType -> handlerFilterMap.put("resultType", resultType));

        context.put("handlerFilter", handlerFilterMap);

        return context;
    }
}
