package com.ixrevel.glue;

import com.ixrevel.glue.internal.config.TypesafeGlueConfig;
import com.ixrevel.stubs.gateway.StubGateway;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the gateway stand-in in-process and builds applications connected to it; closing it
 * closes the applications and stops the gateway.
 */
public final class TestGateway implements AutoCloseable {
    public final StubGateway gateway = new StubGateway(0);
    public final URI uri;
    private final List<Glue> apps = new ArrayList<>();

    public TestGateway() throws Exception {
        uri = gateway.start();
    }

    /** The shipped glue config pointed at this gateway, with click-stream off, under the given HOCON lines. */
    public Config config(String... lines) {
        return ConfigFactory.parseString(String.join("\n", lines))
            .withFallback(ConfigFactory.parseString("gateway.url = \"" + uri + "\"\nmetrics.click-stream = false"))
            .withFallback(ConfigFactory.load("glue").getConfig("glue"));
    }

    public Glue.Builder builder(String name, String... config) {
        return Glue.builder()
            .withApplicationName(name)
            .withConfigLoader(() -> new TypesafeGlueConfig(config(config)))
            .disableStartingContext();
    }

    /** Builds an application named {@code name}; it is closed with this gateway. */
    public Glue app(String name, String... config) {
        Glue glue = builder(name, config).build();
        apps.add(glue);
        return glue;
    }

    @Override
    public void close() throws Exception {
        for (Glue glue : apps) {
            glue.closeAsync().toCompletableFuture().join();
        }
        gateway.stop();
    }
}
