/*
 * Checks methods that one application registers and another invokes. The cases cover invoking
 * every found server or one server by name, fire-and-forget calls, handler failures, a stream
 * method answering an invoke, invocation timeouts, removal after a registration closes, and
 * definitions built from a shared builder. It also holds helpers that the other test classes
 * import. get waits up to 10 s on a stage, and next polls a queue for up to 10 s and fails if
 * nothing comes. watch records the added methods of one name in a list and puts "+app"/"-app"
 * events on a queue.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.InvocationType;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResponse;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A method registered by one application and invoked by another. */
class InteropTest {

    /**
     * Each asynchronous step is bounded to 10 s. A late stage throws TimeoutException, and a
     * failed stage throws ExecutionException wrapping the cause.
     */
    static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, and the assertion turns that into a test failure rather
        // than a null result.
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertTrue(item != null, "nothing arrived in 10 s");
        return item;
    }

    /** Method events of {@code name} as seen by {@code glue}: "+app" when added, "-app" when removed. */
    static BlockingQueue<String> watch(Glue glue, String name, List<ServerMethod> added) throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        get(glue.interop().methods(new Interop.ServerMethodSubscriber() {
            @Override
            public void onAdded(ServerMethod m) {
                if (name.equals(m.getDefinition().getName())) {
                    // Only additions go into the list, so a removed method stays there and can
                    // still be invoked, as the registration-closing test does.
                    added.add(m);
                    events.add("+" + m.getInstance().getApplication());
                }
            }

            @Override
            public void onRemoved(ServerMethod m) {
                if (name.equals(m.getDefinition().getName())) {
                    events.add("-" + m.getInstance().getApplication());
                }
            }
        }));
        return events;
    }

    @Test
    void invokesAllTargetsAndFiresAndForgets() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b"), c = gw.app("c");
            List<ServerMethod> methods = new ArrayList<>();
            // watch collects the found methods so that invoke can target exactly those instances.
            BlockingQueue<String> seen = watch(a, "Add", methods);
            BlockingQueue<Map<String, Object>> atC = new LinkedBlockingQueue<>();
            get(b.interop().register("Add", (Map<String, Object> arg, Instance caller) ->
                    Map.of("sum", (Integer) arg.get("x") + (Integer) arg.get("y"), "caller", caller.getApplication())));
            get(c.interop().registerAsync("Add", (Map<String, Object> arg, Instance caller) -> {
                // c's handler queues the argument, so the test can confirm that the call reached
                // it.
                atC.add(arg);
                return CompletableFuture.completedFuture(Map.of("by", "c"));
            }));
            // Two reads wait until both b's and c's Add have been seen, so methods holds both
            // before the invoke.
            next(seen);
            next(seen);

            MethodInvocationResult<Map<String, Object>> all = get(a.interop().invoke(methods, Map.of("x", 2, "y", 3),
                    InvocationOptions.builder().build(), ReifiedType.OBJECT_MAP));
            List<Map<String, Object>> returned = new ArrayList<>();
            // forEach walks the result of each target. orElseThrow fails if any target returned
            // nothing.
            all.forEach(r -> returned.add(r.getReturned().orElseThrow()));
            assertEquals(2, returned.size());
            // b computes 2 + 3 = 5 and names the caller a.
            assertTrue(returned.contains(Map.of("sum", 5, "caller", "a")), returned.toString());
            assertTrue(returned.contains(Map.of("by", "c")), returned.toString());
            // Confirms that c's handler was actually called.
            next(atC);

            ServerMethod atCMethod = methods.stream().filter(m -> "c".equals(m.getInstance().getApplication())).findAny().orElseThrow();
            MethodInvocationResult<Map<String, Object>> fired = get(a.interop().invoke(List.of(atCMethod), Map.of("f", 1),
                    InvocationOptions.builder().invocationType(InvocationType.FIRE_AND_FORGET).build(), ReifiedType.OBJECT_MAP));
            // A fire-and-forget call reports a status instead of the handler's return value. The
            // handler's receipt is checked on the queue next.
            assertEquals(4, fired.getStatus().code(), fired.getStatus().message().toString()); // started
            assertEquals(Map.of("f", 1), next(atC));
        }
    }

    @Test
    void invokesOneTargetByNameWithTheResultOrTheHandlersFailure() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            get(b.interop().register("Div", (Map<String, Object> arg, Instance caller) ->
                    Map.of("q", (Integer) arg.get("x") / (Integer) arg.get("y"))));
            // Invoking by name needs no server list; only b has Div, so b answers.
            MethodInvocationResult<Map<String, Object>> ok = get(a.interop().invoke("Div", Map.of("x", 6, "y", 3)));
            // 6 / 3 = 2.
            assertEquals(Map.of("q", 2), ok.getReturned().orElseThrow());
            assertEquals("b", ok.getMethod().getInstance().getApplication());

            // Dividing 6 by 0 throws ArithmeticException in b's handler, and its message "/ by
            // zero" comes back in the failure status.
            MethodInvocationResult<Map<String, Object>> failed = get(a.interop().invoke("Div", Map.of("x", 6, "y", 0)));
            assertFalse(failed.getStatus().isSuccess());
            assertTrue(failed.getStatus().message().orElse("").contains("/ by zero"), failed.getStatus().message().toString());
            // A failed call carries no returned value.
            assertFalse(failed.getReturned().isPresent());

            get(b.interop().register(MethodDefinition.forName("Ticks"), StreamSubscriptionRequestHandler.accept()));
            assertFalse(get(a.interop().invoke("Ticks", Map.of())).getStatus().isSuccess()); // a stream method answers an invoke with a failure
        }
    }

    @Test
    void aCallPastItsInvocationTimeoutComesBackAsATimeout() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            List<ServerMethod> methods = new ArrayList<>();
            BlockingQueue<String> seen = watch(a, "Slow", methods);
            get(b.interop().registerAsync("Slow", (Map<String, Object> arg, Instance caller) ->
                    new CompletableFuture<Map<String, Object>>().completeOnTimeout(Map.of(), 2, TimeUnit.SECONDS)));
            // Waits until a has seen Slow before invoking it.
            next(seen);
            // The handler completes only after 2 s, so the 300 ms invocation timeout ends the call
            // first.
            MethodInvocationResult<Map<String, Object>> result = get(a.interop().invoke(methods, Map.of(),
                    InvocationOptions.builder().invocationTimeout(Duration.ofMillis(300)).build(), ReifiedType.OBJECT_MAP));
            // The timeout comes back as a completed result with status code 2, so the outer get
            // does not throw.
            assertEquals(2, result.getStatus().code(), result.getStatus().message().toString()); // timeout
        }
    }

    @Test
    void closingTheRegistrationRemovesTheMethodForTheOtherApplication() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            List<ServerMethod> methods = new ArrayList<>();
            BlockingQueue<String> seen = watch(a, "Echo", methods);
            // The registration is kept so that closing it removes just this method while b stays
            // connected.
            MethodRegistration registration = get(b.interop().register("Echo", (Map<String, Object> arg, Instance caller) -> arg));
            assertEquals("+b", next(seen));
            get(registration.closeAsync());
            assertEquals("-b", next(seen));
            // Once the removal event has arrived, getMethods no longer lists Echo.
            assertTrue(a.interop().getMethods(m -> "Echo".equals(m.getDefinition().getName())).isEmpty());
            // Invokes the stale ServerMethod still held in the list, and the call fails because
            // the method is gone.
            MethodInvocationResponse<Map<String, Object>> late = get(a.interop().invoke(methods, Map.of(),
                    InvocationOptions.builder().build(), ReifiedType.OBJECT_MAP));
            assertFalse(late.getStatus().isSuccess());
        }
    }

    @Test
    void definitionsBuiltFromOneBuilderKeepTheirOwnObjectTypesAndMetadata() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            List<ServerMethod> methods = new ArrayList<>();
            BlockingQueue<String> seen = watch(a, "Quote", methods);
            // The builder is reused after the first build to make a second definition.
            MethodDefinition.Builder builder = MethodDefinition.builder("Quote").withObjectType("Bond").withMetadata("desk", "fx");
            MethodDefinition bond = builder.build();
            // Changing the builder after build must leave the already built bond untouched; the
            // second definition is thrown away.
            builder.withObjectTypes(List.of("Swap")).withMetadata("desk", "rates").build();
            get(b.interop().register(bond, (Map<String, Object> arg, Instance caller) -> arg));
            next(seen);
            // Only Bond is in the registered definition's object types, not Swap.
            assertEquals(Set.of("Bond"), methods.get(0).getDefinition().getObjectTypes());
            assertEquals(Map.of("desk", "fx"), methods.get(0).getDefinition().getMetadata());
        }
    }
}
