package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.internal.Tick42Glue;
import com.ixrevel.glue.internal.config.TypesafeGlueConfig;
import com.ixrevel.glue.internal.env.StartingOptions;
import com.ixrevel.stubs.gateway.StubGateway;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * Starts the gateway stand-in on a free port and the desktop platform, Outlook and Excel stand-ins
 * on it, in-process, and builds applications against them; closing it closes all of them.
 */
public final class StandIns implements AutoCloseable {
    public final StubGateway gateway = new StubGateway(0);
    public final URI uri;
    public final Platform platform;
    public final OutlookStandIn outlook;
    public final ExcelStandIn excel;
    private final List<Glue> apps = new ArrayList<>();

    public StandIns() throws Exception {
        uri = gateway.start();
        platform = Platform.start(uri);
        outlook = OutlookStandIn.start(uri);
        excel = ExcelStandIn.start(uri);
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

    /** Builds an application named {@code name}; it is closed with the stand-ins. */
    public Glue app(String name, String... config) {
        return keep(builder(name, config).build());
    }

    /**
     * A launcher for {@link AppManagerStandIn#addLauncher}: builds the started application (name
     * {@code Name}, identity instance {@code Id}) as a real Glue, closed with the stand-ins.
     */
    public CompletionStage<Glue> launch(Map<String, Object> instance, String... config) {
        return ((Tick42Glue.Builder) builder((String) instance.get("Name"), config))
            .withStartingOptions(new StartingOptions(null, null, (String) instance.get("Id"), (String) instance.get("Name"), null, null))
            .buildAsync().thenApply(this::keep);
    }

    /** Keeps an application built elsewhere (e.g. from {@link #builder}) to close it with the stand-ins. */
    public synchronized Glue keep(Glue glue) {
        apps.add(glue);
        return glue;
    }

    @Override
    public void close() throws Exception {
        for (Glue glue : List.copyOf(apps)) {
            if (!glue.onClose().toCompletableFuture().isDone()) { // a launched one may be closed already (stopped)
                glue.closeAsync().toCompletableFuture().join();
            }
        }
        excel.close();
        outlook.close();
        platform.close();
        gateway.stop();
    }
}
