/*
 * Result of invoking a ServerMethod: the method, an optional returned value and a Status pairing
 * an integer code with an optional message.
 */
package com.ixrevel.glue.core.interop.invoke;

import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;

public interface MethodInvocationResponse<T> {
  /**
   * @return the invoked method
   */
  ServerMethod getMethod();

  /**
   * @return the returned value
   */
  Optional<T> getReturned();

  Status getStatus();

  class Status {
    final int code;
    @Nullable
    final String message;

    public Status(int code, @Nullable String message) {
      this.code = code;
      this.message = message;
    }

    /**
     * @return the response code.
     */
    public int code() {
      return code;
    }

    public boolean isSuccess() {
      // Only codes 0 and 4 count as success; for example, code 1 gives false.
      return code == 0 || code == 4;
    }

    public Optional<String> message() {
      // A null message becomes an empty Optional.
      return Optional.ofNullable(message);
    }
  }
}
