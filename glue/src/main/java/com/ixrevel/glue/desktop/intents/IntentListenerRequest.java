/*
 * Holds the settings for registering an intent listener: a required intent name, a list of context
 * types, and an optional display name, description, icon and result type. Callers start with
 * intent(name, dataType), chain the nested builder's with-methods and then call build(), which
 * assigns the builder's fields to the final fields of a new request. The type parameter T only
 * ties the request to the handler's context type in the Intents registration methods; no field
 * here stores it.
 */
package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class IntentListenerRequest<T> {

    private final String intent;
    private final List<String> contextTypes;
    private final @Nullable String displayName;
    private final @Nullable String description;
    private final @Nullable String icon;
    private final @Nullable String resultType;

    private IntentListenerRequest(IntentListenerRequest.Builder<T> builder) {
        // Intent and context types are required. contextTypes defaults to an empty list and
        // withContextTypes already refuses null, so in practice only a missing intent stops
        // build().
        intent = Check.notNull(builder.intent, "intent");
        contextTypes = Check.notNull(builder.contextTypes, "contextTypes");
        displayName = builder.displayName;
        description = builder.description;
        icon = builder.icon;
        resultType = builder.resultType;
    }

    public String getIntent() {
        return intent;
    }

    public List<String> getContextTypes() {
        return contextTypes;
    }

    public Optional<String> getDisplayName() {
        return Optional.ofNullable(displayName);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * The icon is stored as a String but exposed as Optional<Object>, so callers must cast to read
     * it as text.
     */
    public Optional<Object> getIcon() {
        return Optional.ofNullable(icon);
    }

    public Optional<String> getResultType() {
        return Optional.ofNullable(resultType);
    }

    /**
     * dataType only binds T for the returned builder; its value is neither stored nor read here.
     */
    public static <T> Builder<T> intent(String intent, ReifiedType<T> dataType) {
        return new Builder<T>().withIntent(intent);
    }

    public static class Builder<T> {

        /**
         * These fields are protected, so subclasses can set them without going through the
         * with-methods and their null checks; the constructor's own checks still catch a null
         * intent or context-type list at build().
         */
        protected String intent;
        /**
         * Immutable empty list by default. A listener built without withContextTypes declares no
         * context types.
         */
        protected List<String> contextTypes = Collections.emptyList();
        protected String displayName;
        protected String description;
        protected String icon;
        protected String resultType;

        protected Builder() {
        }

        public Builder<T> withIntent(String intent) {
            this.intent = Check.notNull(intent, "intent");
            return this;
        }

        public Builder<T> withContextTypes(List<String> contextTypes) {
            // Replaces the whole list rather than adding to it, so only the last call counts.
            this.contextTypes = Check.notNull(contextTypes, "contextTypes");
            return this;
        }

        /**
         * Display name, description, icon and result type are optional and may stay null. Their
         * getters wrap them in Optional.
         */
        public Builder<T> withDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder<T> withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder<T> withIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder<T> withResultType(String resultType) {
            this.resultType = resultType;
            return this;
        }

        /**
         * Can be called more than once, and each call makes a new request from the builder's
         * current state.
         */
        public IntentListenerRequest<T> build() {
            return new IntentListenerRequest<>(this);
        }
    }
}
