/*
 * Checks discovery of servers and methods, both as a snapshot and as they come and go. It also
 * checks a methods query with a timeout that waits for a later registration, and Search's method
 * and server searches, which find, list and invoke matches. Subscriber callbacks put "+app" or
 * "-app" on queues that the test reads in order. The searches run on a single-thread scheduler
 * that the test creates and shuts down itself.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.Scheduler;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.discovery.MethodSearch;
import com.ixrevel.glue.core.interop.discovery.Search;
import com.ixrevel.glue.core.interop.discovery.ServerSearch;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;

import static com.ixrevel.glue.InteropTest.get;
import static com.ixrevel.glue.InteropTest.next;
import static com.ixrevel.glue.InteropTest.watch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Servers and methods found once and as they come and go, and the search API over them. */
class DiscoveryTest {

    @Test
    void seesServersAndMethodsComeAndGo() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a");
            BlockingQueue<String> servers = new LinkedBlockingQueue<>();
            get(a.interop().servers(new Interop.InstanceSubscriber() {
                @Override
                public void onAdded(Instance server) {
                    servers.add("+" + server.getApplication());
                }

                @Override
                public void onRemoved(Instance server) {
                    servers.add("-" + server.getApplication());
                }
            }));
            // The server subscriber is first told of the servers already known, which includes a
            // itself.
            assertEquals("+a", next(servers));
            BlockingQueue<String> methods = watch(a, "Echo", new ArrayList<>());

            Glue b = gw.builder("b").build(); // closed below, not by the fixture
            // b's join appears as a server before b registers any method.
            assertEquals("+b", next(servers));
            get(b.interop().register("Echo", (Map<String, Object> arg, Instance caller) -> arg));
            assertEquals("+b", next(methods));
            // getServers and getMethods read what a currently knows, which includes b once the
            // subscriber has reported it.
            assertEquals(1, a.interop().getServers(i -> "b".equals(i.getApplication())).size());
            ServerMethod found = a.interop().getMethods(m -> "Echo".equals(m.getDefinition().getName())).iterator().next();
            assertEquals("b", found.getInstance().getApplication());

            get(b.closeAsync());
            // Closing b removes both its method and its server as a sees them.
            assertEquals("-b", next(methods));
            assertEquals("-b", next(servers));
        }
    }

    @Test
    void methodsWithATimeoutWaitForAMatchRegisteredLater() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            // Nothing matches yet. With a 5 s timeout, the stage waits for a matching method to
            // appear instead of completing with nothing.
            CompletionStage<Collection<ServerMethod>> later = a.interop().methods(m -> "Later".equals(m.getDefinition().getName()), Duration.ofSeconds(5));
            get(b.interop().register("Later", (Map<String, Object> arg, Instance caller) -> arg));
            assertEquals("b", get(later).iterator().next().getInstance().getApplication());
        }
    }

    @Test
    void searchFindsListsAndInvokesMatches() throws Exception {
        // The searches need a scheduler that the gateway does not own, so it is shut down in the
        // finally block.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b"), c = gw.app("c");
            Scheduler scheduler = Scheduler.of(executor);
            // The 10 s duration bounds how long this method search waits for matches.
            MethodSearch<Map<String, Object>> search = Search.method(ReifiedType.OBJECT_MAP).name("Who").in(a.interop(), scheduler, Duration.ofSeconds(10));
            ServerSearch servers = Search.server().application("b").in(a.interop(), scheduler);
            BlockingQueue<String> seen = watch(a, "Who", new ArrayList<>());
            for (Glue g : List.of(b, c)) {
                get(g.interop().register("Who", (Map<String, Object> arg, Instance caller) -> Map.of("me", g.interop().instance().getApplication())));
            }
            // Waits until a has seen both registrations of Who before any search is queried.
            next(seen);
            next(seen);
            // both searches have seen what a has seen once a later subscription of a has had its backfill
            get(get(a.interop().servers(new Interop.InstanceSubscriber() { })).closeAsync());

            assertEquals("Who", get(search.any()).getDefinition().getName());
            // Both b and c registered Who, so all returns two matches.
            assertEquals(2, get(search.all()).size());
            List<Object> all = new ArrayList<>();
            get(search.invokeAll(Map.of(), InvocationOptions.builder().build())).forEach(r -> all.add(r.getReturned().orElseThrow().get("me")));
            // Each server answers with its own application name, so b and c each appear exactly
            // once.
            assertTrue(all.containsAll(List.of("b", "c")) && all.size() == 2, all.toString());
            assertEquals("b", get(servers.any()).getApplication());
            // The server search is limited to application b, so it finds a single instance.
            assertEquals(1, get(servers.all()).size());
            get(search.closeAsync());
            get(servers.closeAsync());

            MethodSearch<Map<String, Object>> none = Search.method(ReifiedType.OBJECT_MAP).name("None").in(a.interop(), scheduler, Duration.ofMillis(200));
            // No method named None is ever registered, so any fails after 200 ms with a
            // TimeoutException as its cause.
            Exception e = assertThrows(Exception.class, () -> get(none.any()));
            assertInstanceOf(TimeoutException.class, e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }
}
