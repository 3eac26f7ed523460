/*
 * A MethodRegistration with a varargs send taking branch names, plus its branches keyed by name
 * and a list of consumers.
 */
package com.ixrevel.glue.core.interop.stream.publish;

import com.ixrevel.glue.core.interop.MethodRegistration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface StreamProducer extends MethodRegistration {
  <T> CompletionStage<?> send(T value, String... branches);

  Map<String, StreamBranch> getBranches();

  List<StreamConsumer<?>> getConsumers();
}
