package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.desktop.notifications.NotificationAction;
import com.ixrevel.glue.desktop.notifications.NotificationSeverity;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static com.ixrevel.stubs.platform.IntentsTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

class NotificationsTest {

    @Test
    void raisesANotificationWithActions() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue trader = s.app("Trader");
            Object raised = get(trader.notifications().create("Order", b -> b.withTitle("Filled").withDescription("100 VOD.L")
                .withAction(new NotificationAction("ShowOrder", "Show", Map.of("ids", List.of(7, 8))))).raise(NotificationSeverity.MEDIUM));
            Map<String, Object> kept = ((MethodInvocationResult<Map<String, Object>>) raised).getReturned().orElseThrow();
            assertEquals("Medium", kept.get("severity"));
            assertEquals("Filled", kept.get("title"));
            assertEquals(List.of(Map.of("name", "ShowOrder", "displayName", "Show",
                "parameters", List.of(Map.of("name", "ids", "value", Map.of("type", "intArray", "intValues", List.of(7, 8)))))), kept.get("actions"));
            assertEquals(1, s.platform.notifications().raised().size());
        }
    }
}
