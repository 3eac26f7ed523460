package com.ixrevel.example;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;

import java.util.Map;

/**
 * One application registers an interop method, a second one invokes it and prints the result.
 * Both connect to the gateway at glue.gateway.url (by default the local stand-in).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        try (Glue server = Glue.builder().withApplicationName("calculator").build();
             Glue client = Glue.builder().withApplicationName("client").build()) {
            server.interop().register("Add", (Map<String, Object> arg, Instance caller) ->
                    Map.of("sum", ((Number) arg.get("a")).intValue() + ((Number) arg.get("b")).intValue()))
                .toCompletableFuture().join();

            MethodInvocationResult<Map<String, Object>> result =
                client.interop().invoke("Add", Map.of("a", 2, "b", 3)).toCompletableFuture().join();
            System.out.println("Add(2, 3) returned " + result.getReturned().orElse(null));
        }
    }
}
