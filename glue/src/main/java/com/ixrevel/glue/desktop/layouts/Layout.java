/*
 * Holds one saved layout as read-only values; name, type and component list go through
 * Check.notNull, and a null context is replaced by an empty map, so getContext never returns null.
 */
package com.ixrevel.glue.desktop.layouts;

import com.ixrevel.glue.internal.core.Check;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A saved layout: its name, type, components and context. Immutable.
 */
public final class Layout {
    private final String name;
    private final LayoutType type;
    private final List<LayoutComponent> components;
    private final Map<String, Object> context;

    public Layout(String name, LayoutType type, List<LayoutComponent> components, Map<String, Object> context) {
        this.name = Check.notNull(name, "name");
        this.type = Check.notNull(type, "type");
        // Wraps the caller's list in a read-only view, so callers of getComponents cannot add or
        // remove components through it.
        this.components = Collections.unmodifiableList(Check.notNull(components, "components"));
        this.context = context == null ? Collections.emptyMap() : Collections.unmodifiableMap(context);
    }

    public String getName() {
        return name;
    }

    public LayoutType getType() {
        return type;
    }

    public List<LayoutComponent> getComponents() {
        return components;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    @Override
    public String toString() {
        // Context is left out of the text.
        return "Layout(name=" + name + ", type=" + type + ", components=" + components + ')';
    }
}
