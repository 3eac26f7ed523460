/*
 * Handles a call asynchronously, taking the argument and caller Instance and returning a stage for
 * the result.
 */
package com.ixrevel.glue.core.interop.invoke;

import com.ixrevel.glue.core.interop.Instance;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface MethodInvocationHandler<T, R> {
  CompletionStage<R> handle(T arg, Instance caller);
}
