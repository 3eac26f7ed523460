package com.ixrevel.glue.core.interop.stream.publish;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.CompletableFutures;

import java.util.concurrent.CompletionStage;

public interface StreamSubscriptionRequest<T> {
  /**
   * Gets the argument passed to the subscribe method.
   * @return the argument
   */
  T getArg();

  /**
   * Gets the caller making the subscription request.
   * @return the caller
   */
  Instance getCaller();

  /**
   * Accepts the subscription on the default branch
   */
  CompletionStage<StreamConsumer<T>> accept();

  /**
   * Accepts the subscription on the specified branch
   * @param streamKey the branch key
   */
  CompletionStage<StreamConsumer<T>> acceptOn(String streamKey);

  /**
   * Rejects the subscription with a specified reason
   * @param reason the reason
   */
  default CompletionStage<StreamConsumer<T>> reject(String reason) {
    // Never throws, because the rejection is delivered as a failed stage carrying the reason and
    // this request's caller, so a handler can return it directly.
    return CompletableFutures.failedFuture(new StreamSubscriptionRejectedException(reason, getCaller()));
  }
}
