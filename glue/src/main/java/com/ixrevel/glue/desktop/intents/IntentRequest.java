/*
 * Describes an intent to raise: its name, an optional target, an optional context and a map of
 * options. A Builder started by intent(name) gathers the values. build() checks that the intent
 * and the options are not null, and the request then keeps the builder's references.
 */
package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Represents a request to invoke an intent and is passed to {@link Intents#raise(IntentRequest)} or
 * {@link Intents#raise(IntentRequest, ReifiedType)}
 */
public final class IntentRequest {
    private final String intent;
    private final @Nullable
    IntentTarget target;
    private final @Nullable
    IntentContext<?> context;
    private final Map<String, Object> options;

    /**
     * target and context stay null unless they were set; getTarget() and getContext() then report
     * empty Optionals.
     */
    private IntentRequest(IntentRequest.Builder builder) {
        intent = Check.notNull(builder.intent, "intent");
        target = builder.target;
        context = builder.context;
        options = Check.notNull(builder.options, "options");
    }

    /**
     * Get the name of the intent
     *
     * @return name of the intent
     */
    public String getIntent() {
        return intent;
    }


    /**
     * Get the data for the intent
     *
     * @return intent context
     */
    public Optional<IntentContext<?>> getContext() {
        return Optional.ofNullable(context);
    }

    public Optional<IntentTarget> getTarget() {
        return Optional.ofNullable(target);
    }

    /**
     * Get the intent raising options
     *
     * @return intent options
     */
    public Map<String, Object> getOptions() {
        return options;
    }

    /**
     * For example, intent "share" with target reuse, no context and default options gives {intent:
     * 'share', target: reuse, context: null, options: {}}.
     */
    @Override
    public String toString() {
        return "{" +
                "intent: '" + intent + '\'' +
                ", target: " + target +
                ", context: " + context +
                ", options: " + options +
                '}';
    }

    public static Builder intent(String name) {
        return new Builder(Check.notNull(name, "name"));
    }

    public static class Builder {

        protected String intent;
        protected IntentTarget target;
        protected IntentContext<?> context;
        /**
         * Starts as an empty map, so requests built without withOptions still pass the null check
         * in the constructor.
         */
        protected Map<String, Object> options = Collections.emptyMap();

        protected Builder(String intent) {
            this.intent = intent;
        }

        public Builder withTarget(IntentTarget target) {
            this.target = Check.notNull(target, "target");
            return this;
        }

        /**
         * Unlike withTarget, this has no null check, so passing null clears a context that was set
         * before.
         */
        public Builder withContext(IntentContext<?> context) {
            this.context = context;
            return this;
        }

        /**
         * Builds an anonymous context. A null type makes getType() empty, and null data makes
         * getData() return an empty map instead of null.
         */
        public <T> Builder withContext(final String type, final T data) {
            context = new IntentContext<Object>() {
                @Override
                public Optional<String> getType() {
                    return Optional.ofNullable(type);
                }

                @Override
                public Object getData() {
                    return (data == null ? Collections.emptyMap() : data);
                }
            };
            return this;
        }

        public Builder withOptions(Map<String, Object> options) {
            this.options = Check.notNull(options, "options");
            return this;
        }

        public IntentRequest build() {
            return new IntentRequest(this);
        }
    }

}
