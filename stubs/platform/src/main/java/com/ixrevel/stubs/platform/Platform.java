package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.internal.config.TypesafeGlueConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Stands in for the desktop platform: one peer on the gateway (application "Platform") that serves
 * the platform's interop methods and streams through its parts (application manager, windows,
 * channels, layouts, notifications, intents), each answering from its own state and what is sent.
 */
public final class Platform implements AutoCloseable {

    private final Glue glue;
    private final URI gateway;
    private final Config settings = ConfigFactory.parseResources("platform.conf").resolve();
    private final AppManagerStandIn apps;
    private final WindowsStandIn windows;
    private final ChannelsStandIn channels;
    private final LayoutsStandIn layouts;
    private final NotificationsStandIn notifications;
    private final IntentsStandIn intents;

    private Platform(Glue glue, URI gateway) {
        this.glue = glue;
        this.gateway = gateway;
        apps = new AppManagerStandIn(this);
        windows = new WindowsStandIn(this);
        channels = new ChannelsStandIn(this);
        layouts = new LayoutsStandIn(this);
        notifications = new NotificationsStandIn(this);
        intents = new IntentsStandIn(this);
    }

    /** Connects to the gateway and returns once every part has registered its methods. */
    public static Platform start(URI gateway) {
        Platform platform = new Platform(connect(gateway, "Platform"), gateway);
        CompletableFuture.allOf(Stream.of(platform.apps.start(), platform.windows.start(), platform.channels.start(),
                platform.layouts.start(), platform.notifications.start(), platform.intents.start())
            .map(s -> s.toCompletableFuture()).toArray(CompletableFuture[]::new)).join();
        return platform;
    }

    /** A Glue peer named {@code applicationName} on {@code gateway} (shipped glue config, click-stream off). */
    public static Glue connect(URI gateway, String applicationName) {
        return Glue.builder()
            .withApplicationName(applicationName)
            .withConfigLoader(() -> new TypesafeGlueConfig(ConfigFactory.parseString(
                    "gateway.url = \"" + gateway + "\"\nmetrics.click-stream = false")
                .withFallback(ConfigFactory.load("glue").getConfig("glue"))))
            .disableStartingContext()
            .build();
    }

    public Glue glue() {
        return glue;
    }

    /** The gateway this platform is on. */
    public URI gateway() {
        return gateway;
    }

    /** The settings file platform.conf (HOCON, on the class path; each part reads its own keys). */
    public Config settings() {
        return settings;
    }

    public AppManagerStandIn apps() {
        return apps;
    }

    public WindowsStandIn windows() {
        return windows;
    }

    public ChannelsStandIn channels() {
        return channels;
    }

    public NotificationsStandIn notifications() {
        return notifications;
    }

    @Override
    public void close() {
        glue.closeAsync().toCompletableFuture().join();
    }
}
