package com.ixrevel.stubs.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.BatchMode;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the platform's gateway: a WebSocket server on 127.0.0.1 that does the routing the
 * SDK expects (global hello/join, agm, bus, contexts, metrics; see {@link Router}).
 * <p>
 * Command line: {@code java ... com.ixrevel.stubs.gateway.StubGateway [port]} or
 * {@code -Dgateway.port=N} (default 8385; 0 picks a free port). Tests: {@code new StubGateway(0)},
 * {@link #start()} returns the bound URI, {@link #stop()} closes every socket and drops all state;
 * a later {@link #start()} binds the same port again. Tokens it issued stay valid across restarts.
 */
public final class StubGateway {

    private static final Logger log = LoggerFactory.getLogger(StubGateway.class);

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private int port;
    private Server server;
    private volatile Router router;

    public StubGateway(int port) {
        this.port = port;
    }

    public synchronized URI start() throws Exception {
        if (server != null) {
            return uri();
        }
        Router router = this.router = new Router(tokens);
        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        s.addConnector(connector);
        s.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setMaxTextMessageSize(100 * 1024 * 1024);
                factory.setCreator((request, response) -> new Socket(router));
            }
        });
        s.start();
        server = s;
        port = connector.getLocalPort();
        log.info("gateway stand-in listening on {}", uri());
        return uri();
    }

    public synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
            log.info("gateway stand-in on port {} stopped", port);
        }
    }

    public URI uri() {
        return URI.create("ws://127.0.0.1:" + port + "/");
    }

    /** Tokens issued so far (token to user), as given in welcome's access_token; usable as gateway tokens. */
    public Map<String, String> tokens() {
        return Collections.unmodifiableMap(tokens);
    }

    /** What the connected peers defined and last published in the metrics domain, by peer id (see Router#metrics). */
    public JsonNode metrics() {
        return router.metrics();
    }

    public static void main(String[] args) throws Exception {
        StubGateway gateway = new StubGateway(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("gateway.port", "8385")));
        gateway.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                gateway.stop();
            } catch (Exception e) {
                log.warn("stop failed", e);
            }
        }));
        gateway.server.join();
    }

    /** One client socket: hands text to the router, and the router's pushes to the client. */
    private static final class Socket extends WebSocketAdapter {
        private final Router router;
        private Router.Peer peer;

        Socket(Router router) {
            this.router = router;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            session.getRemote().setBatchMode(BatchMode.OFF);
            peer = router.connect(text -> session.getRemote().sendString(text, new WriteCallback() {
                @Override
                public void writeFailed(Throwable x) {
                    log.warn("send to {} failed: {}", session.getRemoteAddress(), x.toString());
                }

                @Override
                public void writeSuccess() {
                }
            }));
        }

        @Override
        public void onWebSocketText(String message) {
            router.onMessage(peer, message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            router.disconnect(peer);
            super.onWebSocketClose(statusCode, reason);
        }
    }
}
