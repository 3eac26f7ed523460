/*
 * Checks one shared context: a creates it with initial data, and b subscribes and watches both the
 * full data and the deltas. a's update, its path update, a removal by null value and a reset then
 * reach b in that order. The data and delta callbacks each fire first with the current state on
 * registration. The test consumes those first values before making changes, so each later next
 * pairs with one change.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.contexts.Context;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.ixrevel.glue.InteropTest.get;
import static com.ixrevel.glue.InteropTest.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** A shared context created by one application, changed by it and seen by another. */
class ContextsTest {

    @Test
    void secondApplicationSeesTheDataAndTheDeltas() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            // Subscribing with initial data creates the context when no context of that name
            // exists yet.
            Context<Map<String, Object>> atA = get(a.contexts().subscribe("ctx", Map.of("a", 1)));
            assertEquals(Map.of("a", 1), atA.getData());
            Context<Map<String, Object>> atB = get(b.contexts().subscribe("ctx"));
            assertEquals(Map.of("a", 1), atB.getData());
            // A second subscribe by b to the same name returns the same data.
            assertEquals(Map.of("a", 1), get(b.contexts().subscribe("ctx")).getData());
            BlockingQueue<Map<String, Object>> data = new LinkedBlockingQueue<>(), deltas = new LinkedBlockingQueue<>();
            BlockingQueue<Object> updaters = new LinkedBlockingQueue<>();
            get(atB.data(data::add));
            // The data callback fires at once with the current value.
            assertEquals(Map.of("a", 1), next(data));
            get(atB.delta((delta, originators) -> {
                deltas.add(delta);
                updaters.add(originators.get("updater"));
            }));
            // The delta callback also fires on registration. Those first values are discarded so
            // that later reads match the updates.
            next(deltas);
            next(updaters);

            get(atA.update(Map.of("b", 2)));
            assertEquals(Map.of("a", 1, "b", 2), next(data));
            assertEquals(Map.of("b", 2), next(deltas));
            // The originators map names the updating instance by its id.
            assertEquals(a.interop().instance().get("id"), next(updaters));

            get(a.contexts().updatePaths("ctx", Map.of("n.x", 1)));
            // The dotted path "n.x" becomes a nested map n -> {x=1}, merged beside the existing
            // keys.
            assertEquals(Map.of("a", 1, "b", 2, "n", Map.of("x", 1)), next(data));
            assertEquals(Map.of("n", Map.of("x", 1)), next(deltas));

            Map<String, Object> removeA = new HashMap<>();
            // Map.of rejects null values, so a HashMap carries the null that removes key a.
            removeA.put("a", null);
            get(a.contexts().update("ctx", removeA));
            assertEquals(Map.of("b", 2, "n", Map.of("x", 1)), next(data));
            assertEquals(removeA, next(deltas));

            get(atA.reset(Map.of("z", 0)));
            // Reset replaces the whole data rather than merging, so a, b and n all disappear.
            assertEquals(Map.of("z", 0), next(data));
        }
    }
}
