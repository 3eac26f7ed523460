package com.ixrevel.glue;

import java.util.concurrent.TimeUnit;

/**
 * A tiny application for {@link StartingOptionsTest}, run in its own JVM: builds a Glue as an
 * application does (default config, starting options from its environment and command line) and
 * one with {@code disableStartingContext()}, prints both apps' env and region, and closes them
 * when its input ends.
 */
public final class StartedApp {
    public static void main(String[] args) throws Exception {
        Glue started = Glue.builder().build();
        Glue plain = Glue.builder().disableStartingContext().build();
        System.out.println(started.env() + " " + started.region() + " " + plain.env() + " " + plain.region());
        while (System.in.read() >= 0) {
        }
        started.closeAsync().toCompletableFuture().get(10, TimeUnit.SECONDS);
        plain.closeAsync().toCompletableFuture().get(10, TimeUnit.SECONDS);
        System.exit(0);
    }
}
