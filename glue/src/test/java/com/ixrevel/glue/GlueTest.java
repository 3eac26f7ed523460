/*
 * Checks a Glue application's life. It connects, and reports its version, and the environment and
 * region from its config. Another application sees it join and leave, and closing it twice
 * completes both times. Once closed it reports not connected. A last case checks that a build with
 * an incomplete config fails with the config library's missing-path error.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.connection.ConnectionEvent;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.internal.config.TypesafeGlueConfig;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlueTest {

    @Test
    void connectsReportsItsSettingsAndCloses() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue watcher = gw.app("watcher");
            CompletableFuture<Instance> joined = new CompletableFuture<>();
            CompletableFuture<Instance> left = new CompletableFuture<>();
            // The subscriber is registered before app1 is built, so app1's join and leave complete
            // the two futures.
            watcher.interop().servers(new Interop.InstanceSubscriber() {
                @Override
                public void onAdded(Instance server) {
                    if ("app1".equals(server.getApplication())) {
                        joined.complete(server);
                    }
                }

                @Override
                public void onRemoved(Instance server) {
                    if ("app1".equals(server.getApplication())) {
                        left.complete(server);
                    }
                }
            });

            // The extra config lines set the values that env() and region() read back below.
            Glue glue = gw.builder("app1", "environment = DEV", "region = EU").build();
            CompletableFuture<ConnectionEvent> connected = new CompletableFuture<>();
            glue.connection().subscribe(event -> {
                if (event.isConnected()) {
                    connected.complete(event);
                }
            });
            // Waits for the first connected event before checking any state.
            connected.get(10, TimeUnit.SECONDS);
            assertTrue(glue.connection().isConnected());
            // The reported version must equal the library version from Main, and must not be
            // empty.
            assertEquals(com.ixrevel.glue.internal.Main.glueVersion(), glue.version());
            assertFalse(glue.version().isEmpty());
            assertEquals("DEV", glue.env());
            assertEquals("EU", glue.region());

            joined.get(10, TimeUnit.SECONDS);
            // Closes, waits on onClose, then closes again. The second closeAsync must also
            // complete within 10 s.
            glue.closeAsync().toCompletableFuture().get(10, TimeUnit.SECONDS);
            glue.onClose().toCompletableFuture().get(10, TimeUnit.SECONDS);
            glue.closeAsync().toCompletableFuture().get(10, TimeUnit.SECONDS);
            // left completes only when the watcher sees app1 removed.
            assertEquals("app1", left.get(10, TimeUnit.SECONDS).getApplication());
        }
    }

    @Test
    void isNotConnectedOnceClosed() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            // Five applications with distinct names connect and close one after another on the
            // same gateway.
            for (int i = 0; i < 5; i++) {
                Glue glue = gw.builder("app" + i).build();
                CompletableFuture<ConnectionEvent> connected = new CompletableFuture<>();
                glue.connection().subscribe(event -> {
                    if (event.isConnected()) {
                        connected.complete(event);
                    }
                });
                connected.get(10, TimeUnit.SECONDS);
                glue.closeAsync().toCompletableFuture().get(10, TimeUnit.SECONDS);
                assertFalse(glue.connection().isConnected());
            }
        }
    }

    @Test
    void buildFailsWithTheConfigErrorWhenARequiredPathIsMissing() {
        // The config holds only gateway.url, so build must fail on a required path it cannot find,
        // with the config exception thrown as is.
        Glue.Builder builder = Glue.builder()
            .withApplicationName("app1")
            .withConfigLoader(() -> new TypesafeGlueConfig(ConfigFactory.parseString("gateway.url = \"ws://127.0.0.1:1/\"")))
            .disableStartingContext();
        assertThrows(ConfigException.Missing.class, builder::build);
    }
}
