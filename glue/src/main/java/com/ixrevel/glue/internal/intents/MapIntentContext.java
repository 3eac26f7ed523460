/*
 * Holds an intent context as an optional type name plus a data map, and prints both in toString.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.desktop.intents.IntentContext;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public final class MapIntentContext implements IntentContext<Map<String, Object>> {
    @Nullable
    private final String type;

    private final Map<String, Object> data;

    /**
     * Here the type is required, and the data is an empty map.
     */
    MapIntentContext(String type) {
        this(Check.notNull(type, "type"), Collections.emptyMap());
    }

    /**
     * A null type makes getType() empty; the data map is stored by reference, not copied.
     */
    MapIntentContext(@Nullable String type, Map<String, Object> data) {
        this.type = type;
        this.data = Check.notNull(data, "data");
    }

    @Override
    public Optional<String> getType() {
        return Optional.ofNullable(type);
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "{" +
                "type='" + type + '\'' +
                ", data=" + data +
                '}';
    }
}
