package com.ixrevel.glue.core.interop.stream.publish;

import com.ixrevel.glue.core.interop.Instance;

import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

@FunctionalInterface
public interface StreamSubscriptionRequestHandler<T> {
  /**
   * Gets a handler which simply accepts every subscription on the default stream.
   */
  static <T> StreamSubscriptionRequestHandler<T> accept() {
    return StreamSubscriptionRequest::accept;
  }

  /**
   * <p>Creates a handler which accepts every subscription on a stream, determined by a function.</p>
   * The handler accepts the subscription if the {@code streamFunction} returns a non-null value that identifies the stream and rejects it otherwise.
   *
   * @param streamFunction The function that determines the stream on which the subscription is accepted
   * @return the produced handler
   */
  static <T> StreamSubscriptionRequestHandler<T> accept(BiFunction<T, Instance, String> streamFunction) {
    // A null stream name is rejected with the reason "no stream", and any non-null name is passed
    // to acceptOn as the branch key.
    return request -> Optional.ofNullable(streamFunction.apply(request.getArg(), request.getCaller()))
        .<CompletionStage<StreamConsumer<T>>>map(request::acceptOn)
        .orElseGet(() -> request.reject("no stream"));
  }

  CompletionStage<StreamConsumer<T>> handle(StreamSubscriptionRequest<T> request);

  /**
   * <p>Creates a handler which delegates all requests to {@code this} handler and invokes the specified consumer when a subscription is added.</p>
   * @param subscriptionAdded the consumer to invoke
   * @return the created handler
   */
  default StreamSubscriptionRequestHandler<T> onAdded(Consumer<? super StreamConsumer<T>> subscriptionAdded) {
    return andThen(s -> {
      // The callback runs only after onOpen completes normally, and never if it fails. The stage
      // is not awaited, so the consumer is handed on at once.
      s.onOpen().thenRun(() -> subscriptionAdded.accept(s));
      return s;
    });
  }

  /**
   * <p>Creates a handler which delegates all requests to {@code this} handler and invokes the specified consumer when a subscription is removed.</p>
   * @param subscriptionRemoved the consumer to invoke
   * @return the created handler
   */
  default StreamSubscriptionRequestHandler<T> onRemoved(Consumer<? super StreamConsumer<T>> subscriptionRemoved) {
    return andThen(s -> {
      // Registers on onClose and returns at once, and the callback fires only if the close stage
      // completes normally.
      s.onClose().thenRun(() -> subscriptionRemoved.accept(s));
      return s;
    });
  }

  /**
   * <p>Creates a <i>composed</i> subscription request handler that performs, in sequence, this operation followed by the {@code fn} operation.</p>
   * @param fn the operation to perform after this operation
   * @return a composed subscription request handler that performs in sequence this operation followed by the {@code fn} operation.
   */
  default StreamSubscriptionRequestHandler<T> andThen(Function<? super StreamConsumer<T>, ? extends StreamConsumer<T>> fn) {
    // fn runs only if the stage from handle succeeds, so a rejection skips it and the failure
    // propagates unchanged.
    return request -> handle(request).thenApply(fn);
  }
}
