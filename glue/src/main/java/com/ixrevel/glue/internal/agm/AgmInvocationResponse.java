/*
 * Carries one method's outcome within an invocation result: the ServerMethod, a status and, for a
 * success only, the returned map. Static factories build each kind of outcome, each with its own
 * status code. Agm's invoke creates one per method, and its builders collect them.
 */
package com.ixrevel.glue.internal.agm;

import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResponse;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

public class AgmInvocationResponse implements MethodInvocationResponse<Map<String, Object>> {

    private final ServerMethod method;
    private final Map<String, Object> returned;
    private final Status status;

    public static AgmInvocationResponse success(ServerMethod method, Map<String, Object> returned) {
        return new AgmInvocationResponse(method, new Status(0, "Success"), returned);
    }

    public static AgmInvocationResponse failure(ServerMethod method, Throwable error) {
        // The status text is the error's message, which can be null. Nothing is returned, so
        // getReturned is empty.
        return new AgmInvocationResponse(method, new Status(1, error.getMessage()), null);
    }

    public static AgmInvocationResponse timeout(ServerMethod method, TimeoutException error) {
        return new AgmInvocationResponse(method, new Status(2, error.getMessage()), null);
    }

    /**
     * Used for fire-and-forget, where only the start of the call is known and nothing is returned.
     */
    public static AgmInvocationResponse started(ServerMethod method) {
        return new AgmInvocationResponse(method,
                new Status(4, "Started"),
                null);
    }

    /**
     * method and status are required. returned may be null and is held as given, without copying.
     */
    private AgmInvocationResponse(ServerMethod method, Status status, @Nullable Map<String, Object> returned) {
        this.method = Check.notNull(method, "method");
        this.status = Check.notNull(status, "status");
        this.returned = returned;
    }

    @Override
    public ServerMethod getMethod() {
        return method;
    }

    @Override
    public Optional<Map<String, Object>> getReturned() {
        return Optional.ofNullable(returned);
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
