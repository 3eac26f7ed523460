package com.ixrevel.gateway.messages.global.contexts;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ContextDeltaTest {

    @Test
    void updateAddsReplacesAndRemovesTopLevelKeys() {
        Map<String, Object> old = Map.of("a", 1, "b", 2);
        ContextDelta.Builder builder = ContextDelta.from(old).set("b", 3).set("c", 4).set("a", null);
        ContextDelta.Update update = (ContextDelta.Update) builder.update();

        assertEquals(Map.of("c", 4), update.getAdded());
        assertEquals(Map.of("b", 3), update.getUpdated());
        assertEquals(Map.of("b", 3, "c", 4), update.apply(old));
    }

    @Test
    void pathCommandsChangeNestedMapsWithoutTouchingTheOldData() {
        Map<String, Object> data = new LinkedHashMap<>(Map.of("x", 1, "y", 2));
        Map<String, Object> old = Map.of("data", data, "keep", true);
        ContextDelta.Update update = (ContextDelta.Update) ContextDelta.from(old)
            .setPath("data.x", 5).setPath("data.y", null).setPath("new.deep.z", "v").setPath("missing.q", null)
            .updatePaths();

        assertEquals(Map.of("data", Map.of("x", 5), "keep", true, "new", Map.of("deep", Map.of("z", "v"))), update.apply(old));
        assertEquals(Map.of("x", 1, "y", 2), data);
    }
}
