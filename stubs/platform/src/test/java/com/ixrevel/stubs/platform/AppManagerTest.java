package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.applications.ShutdownRequest;
import com.ixrevel.glue.desktop.applications.ShuttingDownHandler;
import com.ixrevel.glue.desktop.applications.ShuttingDownHandler.ShuttingDownArguments;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Hooks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppManagerTest {

    static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    @Test
    void listsApplicationsAndOwnInstance() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue a = s.app("a");
            ApplicationManager apps = get(a.appManager().ready());
            assertEquals("Client portfolio", apps.applications().get("Portfolio").get("Title"));
            assertEquals(Map.of("group", "clients"), apps.applications().get("Portfolio").get("UserProperties"));
            assertEquals("a", apps.applications().get("a").getName());
            ApplicationInstance mine = apps.myInstance().orElseThrow();
            assertEquals("a", mine.getName());
            assertEquals(a.interop().instance(), get(mine.ready()));
            assertTrue(apps.instances().contains(mine));
        }
    }

    @Test
    void startsAndStopsAnInstance() throws Exception {
        try (StandIns s = new StandIns()) {
            CompletableFuture<Glue> launched = new CompletableFuture<>();
            s.platform.apps().addLauncher("Portfolio", instance -> s.launch(instance).thenApply(g -> { launched.complete(g); return g; }));
            ApplicationManager apps = get(s.app("a").appManager().ready());
            ApplicationInstance portfolio = get(apps.start("Portfolio", Map.of("client", 7)));
            Instance server = get(portfolio.ready());
            assertEquals("Portfolio", server.getApplication());
            assertEquals(portfolio.getId(), server.get("instance"));
            assertEquals(get(launched).interop().instance(), server);
            get(portfolio.closeAsync());
            get(get(launched).onClose());
            ExecutionException unknown = assertThrows(ExecutionException.class, () -> get(apps.start("Nothing")));
            assertInstanceOf(GlueException.class, unknown.getCause());
        }
    }

    @Test
    void servesChildApplicationsFromAFactory() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue owner = s.app("owner");
            CompletableFuture<ApplicationInstance> served = new CompletableFuture<>();
            AsynchronousCloseable factory = get(owner.appManager().registerInstanceHandler("child", served::complete));
            ApplicationManager apps = get(s.app("b").appManager().ready());
            ApplicationInstance child = get(apps.start("child", Map.of("k", 1)));
            assertEquals(owner.interop().instance(), get(child.ready()));
            assertEquals(child.getId(), get(served).getId());
            assertEquals(owner.interop().instance(), get(get(served).ready()));
            ApplicationInstance registered = get(owner.appManager().registerInstance("child2", Map.of(), null));
            assertEquals(owner.interop().instance(), get(registered.ready()));
            get(factory.closeAsync());
            assertInstanceOf(GlueException.class, assertThrows(ExecutionException.class, () -> get(apps.start("child"))).getCause());
        }
    }

    @Test
    void votesOnAndRequestsAPlatformShutdown() throws Exception {
        try (StandIns s = new StandIns()) {
            CompletableFuture<Glue> asked = new CompletableFuture<>();
            Glue a = s.keep(s.builder("a").withShutdownRequestListener(asked::complete).build());
            Glue b = s.app("b");
            List<ShuttingDownArguments> votes = new CopyOnWriteArrayList<>();
            get(b.appManager().registerShuttingDownHandler(args -> {
                votes.add(args);
                return CompletableFuture.completedFuture(votes.size() == 1);
            }));
            Glue c = s.app("c");
            get(a.appManager().ready());
            assertTrue(get(c.appManager().shutdown(ShutdownRequest.exit().withAutoSave(true).withShowDialog(false).build())));
            assertFalse(asked.isDone());
            assertFalse(get(c.appManager().shutdown(ShutdownRequest.restart().build())));
            assertSame(a, get(asked));
            assertEquals(c.interop().instance(), votes.get(0).getInitiator());
            assertEquals(List.of(false, true), List.of(votes.get(0).isRestarting(), votes.get(1).isRestarting()));
        }
    }

    @Test
    void runsHandlersRegisteredBackToBackOncePerShutdown() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue a = s.app("a");
            List<ShuttingDownArguments> runs = new CopyOnWriteArrayList<>();
            ShuttingDownHandler handler = args -> {
                runs.add(args);
                return CompletableFuture.completedFuture(false);
            };
            CompletionStage<AsynchronousCloseable> first = a.appManager().registerShuttingDownHandler(handler);
            get(a.appManager().registerShuttingDownHandler(handler));
            get(first);
            assertFalse(get(s.app("b").appManager().shutdown(ShutdownRequest.exit().build())));
            assertEquals(2, runs.size());
        }
    }

    @Test
    void closingAnAppDropsNoError() throws Exception {
        List<Throwable> dropped = new CopyOnWriteArrayList<>();
        Hooks.onErrorDropped(dropped::add);
        try (StandIns s = new StandIns()) {
            Glue a = s.app("a");
            get(a.appManager().ready());
            get(a.closeAsync());
        } finally {
            Hooks.resetOnErrorDropped();
        }
        assertEquals(List.of(), dropped);
    }
}
