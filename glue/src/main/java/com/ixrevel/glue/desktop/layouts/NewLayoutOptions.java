/*
 * Builds the options for saving a layout: a Builder collects name, type, context and the hidden
 * flag, and build hands it to the private constructor, which copies each field and passes name,
 * type and context to Check.notNull. Because those checks run only at build, a type(null) or
 * context(null) on the builder is caught late, at build, not at the setter.
 */
package com.ixrevel.glue.desktop.layouts;

import com.ixrevel.glue.internal.core.Check;

import java.util.Collections;
import java.util.Map;

/**
 * Options of a layout to save. Immutable once built; the type defaults to
 * {@link LayoutType#GLOBAL}, the context to empty, and hidden instances are left out.
 */
public final class NewLayoutOptions {
    private final String name;
    private final LayoutType type;
    private final Map<String, Object> context;
    private final boolean includeHidden;

    private NewLayoutOptions(Builder<?> builder) {
        name = Check.notNull(builder.name, "name");
        type = Check.notNull(builder.type, "type");
        context = Check.notNull(builder.context, "context");
        includeHidden = builder.includeHidden;
    }

    public static Builder<?> builder(String name) {
        return new Builder<>(name);
    }

    public String getName() {
        return name;
    }

    public LayoutType getType() {
        return type;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public boolean isIncludeHidden() {
        return includeHidden;
    }

    /**
     * Self-typed builder, so subclasses keep their own methods when chaining.
     */
    public static class Builder<B extends Builder<B>> {
        protected String name;
        /**
         * Defaults that build sees when a setter is never called: GLOBAL type, empty context,
         * includeHidden false.
         */
        protected LayoutType type = LayoutType.GLOBAL;
        protected Map<String, Object> context = Collections.emptyMap();
        protected boolean includeHidden;

        protected Builder(String name) {
            this.name = name;
        }

        /**
         * The cast holds when a subclass declares itself as B, e.g. class Sub extends
         * Builder<Sub>; each setter returns self so chained calls keep Sub's methods.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        /**
         * Replaces the name given to builder(String).
         */
        public B name(String name) {
            this.name = name;
            return self();
        }

        public B type(LayoutType type) {
            this.type = type;
            return self();
        }

        public B context(Map<String, Object> context) {
            this.context = context;
            return self();
        }

        public B includeHidden(boolean includeHidden) {
            this.includeHidden = includeHidden;
            return self();
        }

        public NewLayoutOptions build() {
            return new NewLayoutOptions(this);
        }
    }
}
