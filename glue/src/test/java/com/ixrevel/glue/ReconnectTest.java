/*
 * Runs two applications against one in-process gateway, then stops and restarts the gateway
 * several times. After each restart it checks that method calls, stream data, bus messages,
 * context updates and connection events work again. Items reaching the listening app become
 * strings on a queue. The helpers read that queue with a 10 s limit, so a missing item fails the
 * test instead of hanging it. The second test has one app subscribe to its own stream and checks
 * that the subscription is re-added on each reconnect.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.contexts.Context;
import com.ixrevel.glue.core.bus.BusMessageHandler;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.stream.publish.StreamProducer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscriber;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscription;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReconnectTest {

    /**
     * Blocks up to 10 s for the stage's value; a timeout or a failed stage throws and fails the
     * test.
     */
    static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(10, SECONDS);
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null when 10 s pass with nothing queued, which the next line turns into a
        // failure with a readable message.
        T item = queue.poll(10, SECONDS);
        assertNotNull(item, "nothing arrived in 10 s");
        return item;
    }

    /** Waits for {@code expected} in the queue, skipping whatever comes before it. */
    static void await(BlockingQueue<String> queue, String expected) throws InterruptedException {
        // The loop has no body: every item before the expected one is taken and dropped, and if it
        // never comes, next fails after 10 s of silence.
        for (String item = next(queue); !item.equals(expected); item = next(queue)) {
        }
    }

    /**
     * b calls a's method, subscribes to a's stream and hears it, its bus topic and context update, each
     * carrying n. The stream is subscribed anew: after a gateway restart a has a new peer id, and b
     * restores only subscriptions whose server kept its id (DefaultAgmPeer.onJoinSuccess).
     */
    static void exchange(Glue a, Glue b, StreamProducer ticks, BlockingQueue<String> atB, int n) throws Exception {
        // Echo is registered to return its argument, so the reply must equal {n=n}; orElseThrow
        // fails the round if the call returned nothing.
        Map<String, Object> echoed = get(b.interop().invoke("Echo", Map.of("n", n))).getReturned().orElseThrow();
        assertEquals(Map.of("n", n), echoed);
        get(b.interop().stream("Ticks", Map.of())).subscribe(new StreamSubscriber<Map<String, Object>>() {
            @Override
            public void onSubscribe(StreamSubscription subscription) {
                // Sending from onSubscribe means the tick goes out only once b's subscription is
                // in place, so b is among the consumers it reaches.
                ticks.send(Map.of("n", n));
            }

            @Override
            public void onData(ServerMethod method, Map<String, Object> data) {
                atB.add("tick " + data);
            }
        });
        // Each step is awaited before the next starts, so a round's tick, bus message and context
        // update are checked in that order.
        await(atB, "tick {n=" + n + "}");
        get(a.bus().publish("t", Map.of("n", n)));
        await(atB, "bus {n=" + n + "}");
        get(a.contexts().update("ctx", Map.of("n", n)));
        await(atB, "ctx {n=" + n + "}");
    }

    @Test
    void listenerHearsTheGatewayGoAndComeBackAndEverythingWorksAgain() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            get(a.interop().register("Echo", (Map<String, Object> arg, Instance caller) -> arg));
            // Every stream request is accepted; ticks is the producer that exchange sends through.
            StreamProducer ticks = get(a.interop().register(MethodDefinition.forName("Ticks"), StreamSubscriptionRequestHandler.accept()));
            BlockingQueue<String> atB = new LinkedBlockingQueue<>();
            get(b.bus().subscribe("t", (BusMessageHandler.Data<Map<String, Object>>) data -> atB.add("bus " + data)));
            Context<Map<String, Object>> ctx = get(b.contexts().subscribe("ctx"));
            get(ctx.data(data -> atB.add("ctx " + data)));
            exchange(a, b, ticks, atB, 1);

            BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
            get(b.connection().subscribe(event -> connected.add(event.isConnected())));
            // The first event arrives right after subscribing and reports the current state,
            // connected.
            assertTrue(next(connected));
            BlockingQueue<Boolean> throwing = new LinkedBlockingQueue<>();
            get(b.connection().subscribe(event -> {
                throwing.add(event.isConnected());
                // This listener throws on every event; the assertions below check that it and the
                // other listener still get each later event.
                throw new IllegalStateException("listener fails");
            }));
            assertTrue(next(throwing));
            // b's bus and context subscriptions are restored after every restart, not only the first.
            for (int n = 2; n <= 5; n++) {
                // Stopping the gateway must reach both listeners as a disconnect and make
                // isConnected false before the restart.
                gw.gateway.stop();
                assertFalse(next(connected));
                assertFalse(next(throwing));
                assertFalse(b.connection().isConnected());
                gw.gateway.start();
                assertTrue(next(connected));
                assertTrue(next(throwing));
                exchange(a, b, ticks, atB, n);
            }
        }
    }

    @Test
    void aStreamSubscriptionToItsOwnMethodIsRestoredAfterEachReconnect() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a");
            BlockingQueue<Object> added = new LinkedBlockingQueue<>();
            StreamProducer ticks = get(a.interop().register(MethodDefinition.forName("Ticks"),
                    StreamSubscriptionRequestHandler.<Map<String, Object>>accept().onAdded(added::add)));
            BlockingQueue<String> atA = new LinkedBlockingQueue<>();
            get(a.interop().stream("Ticks", Map.of())).subscribe(new StreamSubscriber<Map<String, Object>>() {
                @Override
                public void onData(ServerMethod method, Map<String, Object> data) {
                    atA.add("tick " + data);
                }
            });
            BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
            get(a.connection().subscribe(event -> connected.add(event.isConnected())));
            assertTrue(next(connected));
            for (int n = 0; n < 3; n++) { // subscribed, then restored after the first and the second reconnect
                // The restart comes before the checks, so round 0 needs none and each later round
                // proves the subscription came back.
                if (n > 0) {
                    gw.gateway.stop();
                    assertFalse(next(connected));
                    gw.gateway.start();
                    assertTrue(next(connected));
                }
                // Waits until a is a consumer at the producer again, so the tick is sent only
                // after that.
                next(added);
                ticks.send(Map.of("n", n));
                await(atA, "tick {n=" + n + "}");
            }
        }
    }
}
