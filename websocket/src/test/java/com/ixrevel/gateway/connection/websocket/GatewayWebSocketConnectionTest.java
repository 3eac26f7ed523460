/*
 * Exercises GatewayWebSocketConnection end to end against a StubGateway. Each test opens a
 * connection through open(), which registers a listener that puts every state into the states
 * queue and every forwarded message into forwarded, then waits for Connected. The tests check that
 * replies are matched by request id, that heartbeats keep a connection with a short idle timeout
 * open, and that the connection returns after the gateway stops and restarts. tearDown closes the
 * connection and stops the stub after every test.
 */
package com.ixrevel.gateway.connection.websocket;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.SuccessResponse;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.JoinRequest;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.stubs.gateway.StubGateway;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.ixrevel.gateway.connection.TransportState.Closed;
import static com.ixrevel.gateway.connection.TransportState.Connected;
import static com.ixrevel.gateway.connection.TransportState.Disconnected;
import static org.junit.jupiter.api.Assertions.*;

class GatewayWebSocketConnectionTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private final StubGateway gateway = new StubGateway(0);
    /**
     * A blocking queue, so tests can wait with a timeout for each state in the order the listener
     * received them.
     */
    private final BlockingQueue<TransportState> states = new LinkedBlockingQueue<>();
    private final List<GatewayMessage> forwarded = new CopyOnWriteArrayList<>();
    /**
     * Stays null if a test fails before construction, which tearDown checks.
     */
    private GatewayWebSocketConnection connection;

    @AfterEach
    void tearDown() throws Exception {
        if (connection != null) {
            connection.close();
        }
        gateway.stop();
    }

    @Test
    void handshakesAndAnswersRequestsByTheirRequestId() throws Exception {
        open(new GatewayWebSocketConnectionConfig());
        final WelcomeResponse welcome = hello();
        final String joinId = connection.generateNextId();
        // The id from generateNextId goes into the request, and the assert below checks that the
        // reply that completes the future carries the same id.
        final SuccessResponse joined = connection.<SuccessResponse>sendRequest(new JoinRequest(joinId, welcome.getPeerId(), "bus"), TIMEOUT).get(5, TimeUnit.SECONDS);
        assertEquals(joinId, joined.getRequestId());
        // Checks that the matched reply completed the request's future rather than reaching
        // onMessage.
        assertEquals(List.of(), forwarded, "replies are not passed to listeners");

        // a listener added while connected is handed Connected once
        final BlockingQueue<TransportState> late = new LinkedBlockingQueue<>();
        connection.addListener(recorder(late));
        assertEquals(Connected, late.poll(5, TimeUnit.SECONDS));
        // A null after 300 ms shows the late listener was handed Connected once, not again.
        assertNull(late.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void heartbeatKeepsAnIdleConnectionOpen() throws Exception {
        // Overriding the getter is the only way to set the idle timeout, which has no setter.
        final GatewayWebSocketConnectionConfig config = new GatewayWebSocketConnectionConfig() {
            @Override
            public Long getIdleTimeout() {
                return 1000L;
            }
        };
        config.setHeartbeatInterval(200);
        open(config);
        // 3 s spans three 1000 ms idle timeouts. Any state arriving in that time fails the test,
        // since the connection is already Connected.
        assertNull(states.poll(3, TimeUnit.SECONDS), "idle connection changed state");
        assertTrue(connection.isConnected());
    }

    @Test
    void reconnectsAfterTheGatewayRestarts() throws Exception {
        open(new GatewayWebSocketConnectionConfig());
        gateway.stop();
        // Either Closed or Disconnected counts, and any other state in between is skipped.
        awaitState(Closed, Disconnected);
        gateway.start();
        // awaitState allows up to 10 s per polled state for the reconnection. hello() then shows
        // that the new socket carries requests.
        awaitState(Connected);
        hello();
    }

    private void open(final GatewayWebSocketConnectionConfig config) throws Exception {
        // The URI is only known once the stub has started, so it is set here rather than by the
        // caller.
        config.setUri(gateway.start().toString());
        connection = new GatewayWebSocketConnection(config);
        // Added before open(), so the first Connected lands in states.
        connection.addListener(recorder(states));
        connection.open();
        awaitState(Connected);
    }

    private WelcomeResponse hello() throws Exception {
        final String id = connection.generateNextId();
        final WelcomeResponse welcome = connection.<WelcomeResponse>sendRequest(new HelloRequest(id,
                Map.of("user", "tester", "machine", "localhost"),
                Map.of("method", "secret", "login", "tester", "secret", "secret")), TIMEOUT).get(5, TimeUnit.SECONDS);
        assertEquals(id, welcome.getRequestId());
        assertNotNull(welcome.getPeerId());
        return welcome;
    }

    /** Waits for one of the given states, skipping others (such as Pending). */
    private void awaitState(final TransportState... anyOf) throws InterruptedException {
        // Each poll waits up to 10 s, so the total wait can grow while unrelated states keep
        // arriving. A null poll means 10 s passed with no state at all.
        for (TransportState state; (state = states.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (Arrays.asList(anyOf).contains(state)) {
                return;
            }
        }
        fail("no " + Arrays.toString(anyOf));
    }

    /**
     * States go to the given queue, but the messages of every recorder go to the one shared
     * forwarded list.
     */
    private GatewayConnectionListener recorder(final BlockingQueue<TransportState> into) {
        return new GatewayConnectionListener() {
            @Override
            public void onStateChanged(final GatewayConnection c, final TransportState state, final String message) {
                // The queue is unbounded, so add never fails or blocks the notifying thread.
                into.add(state);
            }

            @Override
            public void onMessage(final GatewayConnection c, final GatewayMessage message) {
                forwarded.add(message);
            }
        };
    }
}
