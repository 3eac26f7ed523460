package com.ixrevel.stubs.platform;

import com.ixrevel.glue.core.GlueException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the desktop platform's notification service: T42.GNS.Publish.RaiseNotification keeps and
 * logs each notification it is sent, with an id and the raising application, and answers with what it kept.
 */
public final class NotificationsStandIn {
    private static final Logger log = LoggerFactory.getLogger(NotificationsStandIn.class);
    private static final Set<Object> SEVERITIES = Set.of("Low", "Medium", "High");

    private final Platform platform;
    private final List<Map<String, Object>> raised = new CopyOnWriteArrayList<>();

    public NotificationsStandIn(Platform platform) {
        this.platform = platform;
    }

    public CompletionStage<?> start() {
        return platform.glue().interop().<Map<String, Object>, Map<String, Object>>register("T42.GNS.Publish.RaiseNotification", (arg, caller) -> {
            Object notification = arg.get("notification");
            if (!(notification instanceof Map) || !SEVERITIES.contains(((Map<?, ?>) notification).get("severity"))
                || ((Map<?, ?>) notification).get("title") == null) {
                throw new GlueException("notification needs a severity (Low, Medium, High) and a title: " + arg);
            }
            Map<String, Object> kept = new LinkedHashMap<>((Map<String, Object>) notification);
            synchronized (raised) {
                kept.put("id", String.valueOf(raised.size() + 1));
                kept.put("source", caller.getApplication());
                raised.add(kept);
            }
            // The notification is only logged and kept here; nothing is shown to a user as the
            // platform's notification service would.
            log.info("Notification {}", kept);
            return kept;
        });
    }

    /** The notifications raised so far, oldest first. */
    public List<Map<String, Object>> raised() {
        return Collections.unmodifiableList(raised);
    }
}
