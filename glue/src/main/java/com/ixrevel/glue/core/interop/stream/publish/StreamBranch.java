/*
 * Branch of a published stream with a possibly null key, its consumers, a push for values and an
 * asynchronous close.
 */
package com.ixrevel.glue.core.interop.stream.publish;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.List;
import java.util.concurrent.CompletionStage;

public interface StreamBranch {
  @Nullable
  String getKey();

  List<StreamConsumer<?>> getConsumers();

  <D> CompletionStage<?> push(D value);

  CompletionStage<Void> closeAsync();
}
