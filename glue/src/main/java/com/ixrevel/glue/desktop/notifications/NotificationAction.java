package com.ixrevel.glue.desktop.notifications;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * An action offered with a notification: the interop method invoked with the given parameters,
 * shown under an optional label.
 */
public final class NotificationAction {
    private final String method;
    @Nullable
    private final String label;
    private final Map<String, Object> parameters;

    public NotificationAction(String method, @Nullable String label, @Nullable Map<String, Object> parameters) {
        this.method = Check.notNull(method, "method");
        this.label = label;
        this.parameters = parameters == null ? Collections.emptyMap() : parameters;
    }

    public String getMethod() {
        return method;
    }

    public Optional<String> getLabel() {
        return Optional.ofNullable(label);
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
