/*
 * Adapts a stream that arrives later as a Mono to the subscriber callback API. Each subscribe call
 * builds a StreamFluxSubscriber that receives every event of the stream once the Mono resolves. It
 * turns each event into StreamData and reports it to the caller's subscriber. That same object is
 * returned as the handle, so closing it cancels the upstream subscription. Its onClose completes
 * normally on cancel or completion and exceptionally on error.
 */
package com.ixrevel.glue.internal.agm;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.stream.receive.StreamData;
import com.ixrevel.glue.core.interop.stream.receive.StreamPublisher;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscriber;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscription;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.gateway.agm.AgmPeer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.util.function.Tuple2;

class AgmStreamPublisher<R> implements StreamPublisher<R> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Mono<AgmPeer.StreamFlux<Tuple2<Boolean, Map<String, Object>>>> stream;
    private final ServerMethod method;

    AgmStreamPublisher(ServerMethod method, Mono<AgmPeer.StreamFlux<Tuple2<Boolean, Map<String, Object>>>> stream) {
        this.stream = Check.notNull(stream, "stream");
        this.method = Check.notNull(method, "method");
    }

    @Override
    public AsynchronousCloseable subscribe(StreamSubscriber<R> subscriber) {
        StreamFluxSubscriber<R> s = new StreamFluxSubscriber<>(method, subscriber);
        // The subscriber learns of its subscription only when the inner events flux is subscribed,
        // not the outer Mono; a cancel coming from below the flatten completes onClose normally.
        return stream.flatMapMany(tuple2StreamFlux -> tuple2StreamFlux.events()
                .doOnSubscribe(s::subscribed))
                .doOnCancel(s::canceled)
                .subscribeWith(s);
    }

    static class StreamFluxSubscriber<R> implements Subscriber<Tuple2<Boolean, Map<String, Object>>>, StreamSubscription {

        private final ServerMethod method;

        private final StreamSubscriber<R> subscriber;

        /**
         * Set at most once through S; closeAsync dereferences it, so closeAsync may be called only
         * after onSubscribe has run.
         */
        volatile Subscription s;
        static final AtomicReferenceFieldUpdater<StreamFluxSubscriber, Subscription> S =
                AtomicReferenceFieldUpdater.newUpdater(StreamFluxSubscriber.class,
                        Subscription.class,
                        "s");

        public StreamFluxSubscriber(ServerMethod method, StreamSubscriber<R> subscriber) {
            this.method = method;
            this.subscriber = subscriber;
        }

        private final CompletableFuture<Void> onClose = new CompletableFuture<>();

        @Override
        public void onSubscribe(Subscription s) {
            // setOnce keeps only the first subscription and cancels any later one, so unbounded
            // demand is requested just once.
            if (Operators.setOnce(S, this, s)) {
                s.request(Long.MAX_VALUE);
            }
        }

        void subscribed(Subscription s) {
            // The raw subscription argument is ignored, and the subscriber is given this object as
            // its StreamSubscription.
            subscriber.onSubscribe(this);
        }

        void canceled() {
            onClose.complete(null);
        }

        @Override
        public void onNext(Tuple2<Boolean, Map<String, Object>> event) {
            // Each event becomes StreamData: T1 is the privacy flag, and T2 is the payload map,
            // cast unchecked to R.
            subscriber.onData(method, new StreamData<R>() {
                @Override
                public boolean isPrivate() {
                    return event.getT1();
                }

                @Override
                public R getData() {
                    return (R) event.getT2();
                }
            });
        }

        @Override
        public void onError(Throwable t) {
            // Once closed by the subscriber (canceled), the end of the stream is not a failure:
            // the unsubscribe reply can end the stream before the cancel has detached it.
            if (!onClose.isDone()) {
                subscriber.onFailed(method, "stream error:" + t.getMessage());
            }
            // Completing an already completed future has no effect, so after a cancel onClose
            // stays completed normally.
            onClose.completeExceptionally(t);
        }

        @Override
        public void onComplete() {
            onClose.complete(null);
        }

        @Override
        public ServerMethod getMethod() {
            return method;
        }

        @Override
        public CompletionStage<Void> onClose() {
            return onClose;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            // Cancelling upstream passes through doOnCancel, which calls canceled and completes
            // onClose normally.
            s.cancel();
            return onClose;
        }
    }
}
