/*
 * Variant returning the result directly rather than through a CompletionStage.
 */
package com.ixrevel.glue.core.interop.invoke;

import com.ixrevel.glue.core.interop.Instance;

@FunctionalInterface
public interface SynchronousMethodInvocationHandler<T, R> {
  R handle(T arg, Instance caller);
}
