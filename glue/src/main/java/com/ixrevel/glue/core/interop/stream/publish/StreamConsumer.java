/*
 * One subscriber of a published stream: its argument, the caller, a possibly null branch key, a
 * send operation and stages for open and close.
 */
package com.ixrevel.glue.core.interop.stream.publish;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.concurrent.CompletionStage;

public interface StreamConsumer<T> extends AsynchronousCloseable {
  T getArg();

  Instance getCaller();

  @Nullable
  String getBranch();

  <E> CompletionStage<?> send(E value);

  CompletionStage<Void> onOpen();

  @Override
  CompletionStage<Void> onClose();
}
