/*
 * Launches StartedApp in a separate JVM with starting options in its environment or on its command
 * line. It checks which gateway, name, instance id, user, env and region its two apps end up with.
 * Two gateways are used: one named in the options, and a configured one named by system
 * properties. Which gateway an app joins therefore shows where its settings came from, and a
 * watcher future completes when the expected app joins.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** Each test starts {@link StartedApp} in a JVM of its own, as a launcher starts an application. */
class StartingOptionsTest {

    /**
     * Runs StartedApp with the environment and arguments given; its config (system properties) names it
     * "plain" and points it at {@code configured}. Returns the line it prints.
     */
    static String run(TestGateway configured, Map<String, String> env, CompletableFuture<?> started, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child finds StartedApp and the
        // library; the -D options form the config the child reads.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dglue.gateway.url=" + configured.uri, "-Dglue.application=plain",
            StartedApp.class.getName()));
        command.addAll(List.of(args));
        // The child's stderr, which holds its log, replaces target/started-app.log on each run;
        // one test reads that file.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(new File("target/started-app.log"));
        builder.environment().putAll(env);
        Process app = builder.start();
        try {
            String line = new BufferedReader(new InputStreamReader(app.getInputStream())).readLine();
            // Waits up to 45 s for what the test watches for, while the child is kept alive.
            started.get(45, SECONDS);
            return line;
        } finally {
            // Closing stdin ends StartedApp's read loop, so it closes its apps and exits; a child
            // still alive after 20 s is killed.
            app.getOutputStream().close();
            app.waitFor(20, SECONDS);
            app.destroyForcibly();
        }
    }

    /** Completes with the first server of that application the watcher sees. */
    static CompletableFuture<Instance> joins(Glue watcher, String application) {
        CompletableFuture<Instance> joined = new CompletableFuture<>();
        watcher.interop().servers(new Interop.InstanceSubscriber() {
            @Override
            public void onAdded(Instance server) {
                if (application.equals(server.getApplication())) {
                    // complete has no effect once the future is done, so later servers of the same
                    // application are ignored.
                    joined.complete(server);
                }
            }
        });
        return joined;
    }

    @Test
    void optionsInTheEnvironmentGiveGatewayTokenNameInstanceEnvAndRegionUnlessDisabled() throws Exception {
        try (TestGateway gw = new TestGateway(); TestGateway configured = new TestGateway()) {
            // x completes when the started app joins the gateway from the options, and plain when
            // the disabled app joins the configured gateway.
            CompletableFuture<Instance> x = joins(gw.app("watcher", "auth.username = alice"), "x");
            CompletableFuture<Instance> plain = joins(configured.app("watcher"), "plain");
            String options = "{\"gwURL\":\"" + gw.uri + "\",\"gwToken\":\"" + AuthenticationTest.token(gw, "alice")
                + "\",\"appName\":\"x\",\"instanceId\":\"i1\",\"env\":\"UAT\",\"region\":\"EMEA\"}";
            String line = run(configured, Map.of("_GD_STARTING_OPTIONS_", options), CompletableFuture.allOf(x, plain));
            // The started app takes env and region from the options; the app with the starting
            // context disabled gets null for both.
            assertEquals("UAT EMEA null null", line);
            assertEquals("i1", x.join().get("instance"));
            assertEquals("alice", x.join().getUser());
            assertNotEquals("i1", plain.join().get("instance"));
        }
    }

    @Test
    void optionsOnTheCommandLineAreUnescaped() throws Exception {
        try (TestGateway gw = new TestGateway(); TestGateway configured = new TestGateway()) {
            CompletableFuture<Instance> y = joins(gw.app("watcher"), "y");
            String options = "{\"gwURL\": \"" + gw.uri + "\", \"applicationConfig\": {\"name\": \"y\"}, \"instanceId\": \"i2\", \"region\": \"North America\"}";
            // Backticks are doubled first, so the backticks added for spaces and quotes are not
            // doubled again; the child must undo this to read the JSON.
            String arg = "--gdStartupContext=" + options.replace("`", "``").replace(" ", "`s").replace("\"", "`q");
            assertEquals("null North America null null", run(configured, Map.of(), y, arg));
            assertEquals("i2", y.join().get("instance"));
        }
    }

    @Test
    void aStartingContextAloneGivesGatewayAndName() throws Exception {
        try (TestGateway gw = new TestGateway(); TestGateway configured = new TestGateway()) {
            CompletableFuture<Instance> z = joins(gw.app("watcher"), "z");
            String context = "{\"applicationConfig\":{\"name\":\"z\"},\"gwURL\":\"" + gw.uri + "\",\"context\":{\"a\":1}}";
            // A starting context with no env or region leaves all four null; z joining shows that
            // the gateway and name were taken from it.
            assertEquals("null null null null", run(configured, Map.of("_GD_STARTING_CONTEXT_", context), z));
        }
    }

    @Test
    void aStartingContextThatInteropCannotGiveIsLoggedWithoutTheToken() throws Exception {
        try (TestGateway gw = new TestGateway(); TestGateway configured = new TestGateway()) {
            Path log = Path.of("target/started-app.log");
            // Removing the old log keeps text from an earlier run from satisfying the wait; until
            // the child creates the file, reading it throws and the loop retries.
            Files.deleteIfExists(log);
            // no application serves the starting context: the interop search gives up after 30 s
            CompletableFuture<Void> warned = CompletableFuture.runAsync(() -> {
                // Rereads the log every 200 ms until the warning appears; run waits for this for
                // up to 45 s, longer than the 30 s search.
                for (String text = ""; !text.contains("Failed to fetch StartingContext"); LockSupport.parkNanos(200_000_000L)) {
                    try {
                        text = Files.readString(log);
                    } catch (IOException notYet) {
                    }
                }
            });
            Glue alice = gw.app("alice", "auth.username = alice");
            String token = AuthenticationTest.token(gw, "alice");
            // This app is needed only to obtain a token for its user, and it is closed without
            // waiting.
            alice.closeAsync();
            run(configured, Map.of("_GD_STARTING_OPTIONS_", "{\"gwURL\":\"" + gw.uri + "\",\"gwToken\":\"" + token + "\"}"), warned);
            // The warning is logged, but the token from the options must not appear anywhere in
            // the log.
            assertFalse(Files.readString(log).contains(token));
        }
    }

    @Test
    void aDisabledStartingContextTakesEnvAndRegionFromTheConfig() throws Exception {
        try (TestGateway configured = new TestGateway()) {
            CompletableFuture<Instance> plain = joins(configured.app("watcher"), "plain");
            // JAVA_TOOL_OPTIONS is read by the child JVM at startup and puts env and region into
            // its config; the started app still takes UAT and EMEA from the options.
            Map<String, String> env = Map.of("_GD_STARTING_OPTIONS_", "{\"env\":\"UAT\",\"region\":\"EMEA\"}",
                "JAVA_TOOL_OPTIONS", "-Dglue.environment=DEV -Dglue.region=EU");
            assertEquals("UAT EMEA DEV EU", run(configured, env, plain));
        }
    }

    @Test
    void malformedOptionsLeaveEnvAndRegionToTheConfig() throws Exception {
        try (TestGateway configured = new TestGateway()) {
            CompletableFuture<Instance> plain = joins(configured.app("watcher"), "plain");
            // Options that are not valid JSON are ignored and the app still starts, so both apps
            // fall back to the config values.
            Map<String, String> env = Map.of("_GD_STARTING_OPTIONS_", "{oops", "JAVA_TOOL_OPTIONS", "-Dglue.environment=DEV -Dglue.region=EU");
            assertEquals("DEV EU DEV EU", run(configured, env, plain));
        }
    }
}
