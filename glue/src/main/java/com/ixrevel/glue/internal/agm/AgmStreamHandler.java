/*
 * Serves stream subscription requests: handle wraps the arguments and caller in a request and
 * passes it to the handler. Once the handler accepts, handle yields the accepted branch, if any,
 * and a flux of data maps for that subscriber. Accepted consumers are grouped into named branches
 * in a shared map, which is changed on the scheduler when a consumer is added and when it closes.
 * Each request is also its own consumer, so send pushes data into the subscriber's flux. A branch
 * push instead wraps the data in a stream event for the outgoing subscriber.
 */
package com.ixrevel.glue.internal.agm;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.stream.publish.StreamBranch;
import com.ixrevel.glue.core.interop.stream.publish.StreamConsumer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequest;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.reactivestreams.Subscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.DirectProcessor;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoProcessor;
import reactor.core.scheduler.Scheduler;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

class AgmStreamHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(AgmStreamHandler.class);

    /**
     * Keyed by branch name; a consumer accepted without a branch is stored under the null key,
     * which HashMap allows.
     */
    private final Map<String, Branch> branches;
    private final Scheduler scheduler;
    private final StreamSubscriptionRequestHandler<T> handler;
    private final Subscriber<Agm.StreamEvent> outgoing;

    AgmStreamHandler(Scheduler scheduler, StreamSubscriptionRequestHandler<T> handler, Subscriber<Agm.StreamEvent> outgoing) {
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.handler = Check.notNull(handler, "handler");
        this.outgoing = Check.notNull(outgoing, "outgoing");
        this.branches = new HashMap<>();
    }

    Map<String, StreamBranch> getBranches() {
        return Collections.unmodifiableMap(branches);
    }

    /**
     * The handler's stage must complete with the consumer that accept or acceptOn returns, which
     * is this same request; any other consumer type fails the cast below and errors the returned
     * Mono.
     */
    public Mono<Tuple2<Optional<String>, Flux<Map<String, Object>>>> handle(Map<String, Object> arg, Instance caller) {
        DefaultStreamSubscriptionRequest request = new DefaultStreamSubscriptionRequest(arg, caller);
        return Mono.fromCompletionStage(() -> {
            CompletionStage<StreamConsumer<T>> consumer = handler.handle(request);
            // A consumer is registered only if the handler's stage completes normally; a failed
            // stage registers nothing. Registration runs on the scheduler, like the removal in close,
            // and the request is handed on only once it is registered.
            consumer = consumer.whenCompleteAsync((r, ex) -> {
                if (ex == null) {
                    addConsumer(r);
                }
            }, scheduler::schedule);
            return consumer;
        }).cast(DefaultStreamSubscriptionRequest.class)
                .map(r ->
                        Tuples.of(Optional.ofNullable(r.getBranch()), r.dataEvents())
                )
                ;
    }

    private void addConsumer(StreamConsumer<T> consumer) {
        // A branch is created for the first consumer with its key, and close drops the branch
        // again when its last consumer leaves.
        if (branches.containsKey(consumer.getBranch())) {
            Branch branch = branches.get(consumer.getBranch());
            branch.addConsumer(consumer);
        } else {
            Branch branch = new Branch(consumer.getBranch());
            branch.addConsumer(consumer);
            branches.put(branch.getKey(), branch);
        }
    }

    private class DefaultStreamSubscriptionRequest implements StreamSubscriptionRequest<T>, StreamConsumer<T> {
        private final CompletableFuture<Void> onClose = new CompletableFuture<>();
        private final CompletableFuture<Void> onOpen = new CompletableFuture<>();
        private final Map<String, Object> arguments;
        private final Instance caller;

        /**
         * Completes with the subscriber's DirectProcessor once accept or acceptOn runs; send and
         * close wait on it, so data sent before acceptance is emitted only after acceptance.
         */
        private final MonoProcessor<DirectProcessor<Map<String, Object>>> events = MonoProcessor.create();

        @Nullable
        private volatile String branch;

        DefaultStreamSubscriptionRequest(Map<String, Object> args, Instance caller) {
            this.arguments = args;
            this.caller = caller;
        }

        @Override
        public CompletionStage<Void> onClose() {
            return onClose;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            // Closes normally; the returned stage completes once close has finished its work on
            // the scheduler.
            close(null);
            return onClose;
        }

        @Override
        public CompletionStage<Void> onOpen() {
            return onOpen;
        }

        private void open(Throwable e) {
            if (e == null) {
                onOpen.complete(null);
            } else {
                onOpen.completeExceptionally(e);
            }
        }

        private void close(Throwable e) {
            log.info("closing stream subscription from {} with {}", caller, arguments);
            // On the scheduler, completes the subscriber's flux, removes this consumer from its
            // branch and deletes the branch once it is empty. Then it completes onClose, failing
            // it with e when an error was given.
            events.publishOn(scheduler).doOnNext(DirectProcessor::onComplete).doOnTerminate(() -> {
                Branch branch = branches.get(this.branch);
                branch.consumers.stream().filter(c -> c.equals(this)).findAny().ifPresent(branch.consumers::remove);
                if (branch.getConsumers().isEmpty()) {
                    branches.remove(this.branch);
                }
                if (e == null) {
                    onClose.complete(null);
                } else {
                    onClose.completeExceptionally(e);
                }
            }).subscribe();
            events.dispose();
        }

        @Override
        public T getArg() {
            // Returns the raw argument map through an unchecked cast, so T must be a type the map
            // can stand as.
            return (T) arguments;
        }

        @Override
        public Instance getCaller() {
            return caller;
        }

        @Override
        public CompletionStage<StreamConsumer<T>> accept() {
            // Clearing the branch makes getBranch return null, so handle reports an empty Optional
            // and the consumer is grouped under the null key.
            this.branch = null;
            events.onNext(DirectProcessor.create());
            log.info("accepted stream subscription from {} with args '{}'", caller, arguments);
            return CompletableFuture.completedFuture(this);
        }

        @Override
        public CompletionStage<StreamConsumer<T>> acceptOn(String branch) {
            this.branch = Check.notNull(branch, "branch");
            events.onNext(DirectProcessor.create());
            log.info("accepted stream subscription from {} with {} on {}", caller, arguments, branch);
            return CompletableFuture.completedFuture(this);
        }

        @Override
        @Nullable
        public String getBranch() {
            return branch;
        }

        @Override
        public <E> CompletionStage<?> send(E data) {
            CompletableFuture<E> f = new CompletableFuture<>();
            // The emit is scheduled again on the scheduler, and f completes only after the data
            // has reached the DirectProcessor; an error from events fails f instead.
            events.publishOn(scheduler).doOnNext(e -> scheduler.schedule(() -> {
                e.onNext((Map<String, Object>) data);
                f.complete(null);
            })).doOnError(f::completeExceptionally).subscribe();
            return f;
        }

        private Flux<Map<String, Object>> dataEvents() {
            // onOpen completes when the returned flux subscribes to the processor; cancelling the
            // flux closes normally, and an error closes with that error.
            return events.publishOn(scheduler)
                    .flatMapMany(e -> e
                            .doOnSubscribe(s -> open(null))
                            .doOnCancel(() -> close(null))
                            .doOnError(this::close))
                    ;
        }
    }

    private class Branch implements StreamBranch {
        private final String name;
        private final List<StreamConsumer<?>> consumers;
        private final CompletableFuture<Void> onClose = new CompletableFuture<>();

        Branch(String name) {
            this.name = name;
            consumers = new ArrayList<>();
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public List<StreamConsumer<?>> getConsumers() {
            return Collections.unmodifiableList(consumers);
        }

        @Override
        public <D> CompletionStage<?> push(D d) {
            // The pushed data must be a Map; the event carries this branch's name and is itself
            // returned as the completion stage of the push.
            Map<String, Object> data = (Map<String, Object>) d;
            Agm.StreamEvent event = new Agm.StreamEvent(name, data);
            outgoing.onNext(event);
            return event;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            // The snapshot fixes which consumers this call closes and later removes, even though
            // each consumer's own close also removes it from the live list.
            List<StreamConsumer<?>> toClose = new ArrayList<>(consumers);
            CompletableFuture.allOf(
                    toClose.stream()
                            .map(streamConsumer -> streamConsumer.closeAsync().toCompletableFuture())
                            .toArray(CompletableFuture[]::new)
            ).whenComplete((r, ex) -> {
                // onClose fails if any consumer's close fails, and in that case the consumers stay
                // in the list.
                if (ex == null) {
                    toClose.forEach(consumers::remove);
                    onClose.complete(null);
                } else {
                    onClose.completeExceptionally(ex);
                }
            });
            return onClose;
        }

        void addConsumer(StreamConsumer consumer) {
            consumers.add(consumer);
        }
    }
}
