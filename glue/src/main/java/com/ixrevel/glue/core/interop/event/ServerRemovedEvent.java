/*
 * Final ServerEvent whose source is the removed server Instance.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.Instance;

public final class ServerRemovedEvent extends ServerEvent {
  public ServerRemovedEvent(Instance server) {
    super(server);
  }
}
