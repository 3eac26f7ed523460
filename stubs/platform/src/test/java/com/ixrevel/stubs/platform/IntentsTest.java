package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.desktop.intents.HandlerFilter;
import com.ixrevel.glue.desktop.intents.IntentException;
import com.ixrevel.glue.desktop.intents.IntentHandler;
import com.ixrevel.glue.desktop.intents.IntentHandlerType;
import com.ixrevel.glue.desktop.intents.IntentListenerRequest;
import com.ixrevel.glue.desktop.intents.IntentRequest;
import com.ixrevel.glue.desktop.intents.IntentResult;
import com.ixrevel.glue.desktop.intents.IntentTarget;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IntentsTest {

    static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    /** The first non-null, non-false value of {@code value}, asked every 50 ms for up to 10 s. */
    static <T> T eventually(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until {@code app} sees the handler of {@code intent} served by the application instance {@code id}. */
    static void seen(Glue app, String intent, String id) throws InterruptedException {
        eventually(() -> !app.interop().getMethods(m -> m.getDefinition().getName().equals("Tick42.FDC3.Intents." + intent)
            && id.equals(m.getInstance().get("instance"))).isEmpty());
    }

    static IntentRequest.Builder instrument(String intent) {
        return IntentRequest.intent(intent).withContext("Instrument", Map.of("ric", "VOD.L"));
    }

    @Test
    void raisesAnIntentHandledByAnotherApplication() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue viewer = get(s.launch(Map.of("Name", "ChartViewer", "Id", "viewer-1")));
            get(viewer.intents().register("ShowChart", (context, caller) -> Map.of("shown", context.getData().get("ric"), "for", caller.getApplication())));
            Glue trader = s.app("Trader");
            seen(trader, "ShowChart", "viewer-1");
            IntentResult<Map<String, Object>> result = get(trader.intents().raise(instrument("ShowChart").build(), ReifiedType.OBJECT_MAP));
            assertEquals(Map.of("shown", "VOD.L", "for", "Trader"), result.getResult().orElseThrow());
            assertEquals("viewer-1", result.getHandler().getInstanceId());
        }
    }

    @Test
    void raisesToANewInstanceOfTheHandlingApplication() throws Exception {
        try (StandIns s = new StandIns()) {
            CompletableFuture<Map<String, Object>> started = new CompletableFuture<>();
            s.platform.apps().addLauncher("ChartViewer", instance -> s.launch(instance).thenCompose(viewer -> {
                started.complete(instance);
                return viewer.intents().addIntentListener("ViewChart", context -> Map.of("chart", context.getData().get("ric"))).thenApply(r -> viewer);
            }));
            IntentRequest request = instrument("ViewChart").withTarget(IntentTarget.startNew()).withOptions(Map.of("left", 10)).build();
            IntentResult<Map<String, Object>> result = get(s.app("Trader").intents().raise(request, ReifiedType.OBJECT_MAP));
            assertEquals(Map.of("chart", "VOD.L"), result.getResult().orElseThrow());
            assertEquals(IntentHandlerType.APPLICATION, result.getHandler().getType());
            assertEquals(Map.of("left", 10), get(started).get("Options"));
        }
    }

    @Test
    void listsAndFiltersHandlersWithTheResolverPickingOne() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue viewer = get(s.launch(Map.of("Name", "ChartViewer", "Id", "viewer-1")));
            get(viewer.intents().addIntentListener(IntentListenerRequest.intent("ViewChart", ReifiedType.OBJECT_MAP)
                .withContextTypes(List.of("Instrument")).build(), context -> Map.of()));
            Glue trader = s.app("Trader");
            seen(trader, "ViewChart", "viewer-1");
            assertEquals(2, get(trader.intents().all()).get("ViewChart").getHandlers().size());
            HandlerFilter.Builder filter = HandlerFilter.builder().withIntent("ViewChart").withContextType("Instrument");
            assertEquals(2, get(trader.intents().filterHandlers(filter.withDisableResolver(true).build())).size());
            List<IntentHandler> charts = get(trader.intents().filterHandlers(HandlerFilter.builder().withResultType("Chart").build()));
            assertEquals(List.of(IntentHandlerType.APPLICATION), charts.stream().map(IntentHandler::getType).collect(Collectors.toList()));
            List<IntentHandler> picked = get(trader.intents().filterHandlers(filter.withDisableResolver(false).build()));
            assertEquals(1, picked.size());
            assertEquals("viewer-1", picked.get(0).getInstanceId());
        }
    }

    @Test
    void anApplicationStartedByHandServesAnIntent() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue hand = s.app("Hand");
            get(hand.intents().register("ShowChart", (context, caller) -> Map.of("for", caller.getApplication())));
            Glue trader = s.app("Trader");
            eventually(() -> !trader.interop().getMethods(m -> m.getDefinition().getName().equals("Tick42.FDC3.Intents.ShowChart")).isEmpty());
            IntentResult<Map<String, Object>> result = get(trader.intents().raise(instrument("ShowChart").build(), ReifiedType.OBJECT_MAP));
            assertEquals(Map.of("for", "Trader"), result.getResult().orElseThrow());
            assertEquals(hand.interop().instance().get("instance"), result.getHandler().getInstanceId());
        }
    }

    @Test
    void anUnknownIntentFailsWithItsReason() throws Exception {
        try (StandIns s = new StandIns()) {
            ExecutionException failed = assertThrows(ExecutionException.class, () -> get(s.app("Trader").intents().raise("NoSuchIntent")));
            assertEquals(IntentException.Type.INTENT_NOT_FOUND, ((IntentException) failed.getCause()).getType().orElseThrow());
        }
    }
}
