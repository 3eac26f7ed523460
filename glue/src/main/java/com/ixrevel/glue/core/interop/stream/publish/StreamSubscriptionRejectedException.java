/*
 * Signals a rejected stream subscription, carrying the rejection reason as its message and the
 * caller Instance.
 */
package com.ixrevel.glue.core.interop.stream.publish;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Instance;

public final class StreamSubscriptionRejectedException extends GlueException {
  private final Instance caller;

  public StreamSubscriptionRejectedException(String reason, Instance caller) {
    super(reason);
    this.caller = caller;
  }

  /**
   * Returns the reason given to the constructor, which is stored as the exception message.
   */
  public String getReason() {
    return getMessage();
  }

  public Instance getCaller() {
    return caller;
  }
}
