/*
 * A subscription handle, closed asynchronously, that also reports the server method it was made
 * to.
 */
package com.ixrevel.glue.core.interop.stream.receive;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.ServerMethod;

public interface StreamSubscription extends AsynchronousCloseable {
    ServerMethod getMethod();
}
