package com.ixrevel.glue.core.interop.invoke;

import com.ixrevel.glue.core.interop.ServerMethod;

/**
 * Its only constructor is private, so only this class can create instances.
 */
public class MethodInvocationRequest<T> {
  private final ServerMethod method;

  private MethodInvocationRequest(ServerMethod method) {
    this.method = method;
  }
}
