/*
 * Final ServerEvent whose source is the added server Instance.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.Instance;

public final class ServerAddedEvent extends ServerEvent {
  public ServerAddedEvent(Instance server) {
    super(server);
  }
}
