/*
 * Names the layout to restore by name and type; both are required, and the one-argument
 * constructor fills in GLOBAL.
 */
package com.ixrevel.glue.desktop.layouts;

import com.ixrevel.glue.internal.core.Check;

/**
 * Names the layout to restore. The type defaults to {@link LayoutType#GLOBAL}.
 */
public final class LayoutRestoreOptions {
    private final String name;
    private final LayoutType type;

    public LayoutRestoreOptions(String name) {
        // Delegates so the same null checks run on both paths.
        this(name, LayoutType.GLOBAL);
    }

    public LayoutRestoreOptions(String name, LayoutType type) {
        this.name = Check.notNull(name, "name");
        this.type = Check.notNull(type, "type");
    }

    public String getName() {
        return name;
    }

    public LayoutType getType() {
        return type;
    }
}
