/*
 * Holds the criteria for selecting intent handlers, collected through a mutable Builder and fixed
 * into an instance by build(). The builder validates each value as it is set. build() copies both
 * lists, so later builder calls leave filters that were already built unchanged.
 */
package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Represents some information about an intent handler, which can be used to filter and select between different
 * applications and windows that will receive an intent
 */
public final class HandlerFilter {

    @Nullable
    private final String intent;
    private final List<String> contextTypes;
    private final List<String> applicationNames;
    @Nullable
    private final String resultType;
    private final boolean disableResolver;
    private final Duration timeout;

    /**
     * Copying the two lists detaches this filter from the builder. The String, boolean and
     * Duration values are immutable and are shared as they are.
     */
    private HandlerFilter(Builder builder) {
        intent = builder.intent;
        contextTypes = new ArrayList<>(builder.contextTypes);
        applicationNames = new ArrayList<>(builder.applicationNames);
        resultType = builder.resultType;
        disableResolver = builder.disableResolver;
        timeout = builder.timeout;
    }

    public Optional<String> getIntent() {
        return Optional.ofNullable(intent);
    }

    public Optional<String> getResultType() {
        return Optional.ofNullable(resultType);
    }

    /**
     * Returns this filter's own ArrayList, not a copy, so changes made through it change the
     * filter. The same holds for getApplicationNames().
     */
    public List<String> getContextTypes() {
        return contextTypes;
    }

    public List<String> getApplicationNames() {
        return applicationNames;
    }

    public boolean isDisableResolver() {
        return disableResolver;
    }

    /**
     * This is Duration.ZERO when withTimeout was never called.
     */
    public Duration getTimeout() {
        return timeout;
    }

    public static Builder builder() {
        return new Builder();
    }


    public static class Builder {
        private @Nullable
        String intent;
        private final List<String> contextTypes = new ArrayList<>();
        private final List<String> applicationNames = new ArrayList<>();
        private @Nullable
        String resultType;
        private boolean disableResolver;
        private Duration timeout = Duration.ZERO;

        /**
         * The constructor is protected, so instances come from HandlerFilter.builder() or from a
         * subclass.
         */
        protected Builder() {
        }

        /**
         * A later call replaces the earlier intent. If this is never called, getIntent() on the
         * built filter is empty.
         */
        public Builder withIntent(String intent) {
            this.intent = Check.notEmpty(intent, "intent");
            return this;
        }

        public Builder withDisableResolver(boolean disableResolver) {
            this.disableResolver = disableResolver;
            return this;
        }

        /**
         * The value is validated through Check.notNullOrNegative before it replaces the
         * Duration.ZERO default.
         */
        public Builder withTimeout(Duration timeout) {
            this.timeout = Check.notNullOrNegative(timeout, "timeout");
            return this;
        }

        /**
         * Each call appends to the list, so repeated calls build up values in call order and
         * duplicates are kept. withApplicationName works the same way.
         */
        public Builder withContextType(String contextType) {
            contextTypes.add(Check.notEmpty(contextType, "contextType"));
            return this;
        }

        public Builder withApplicationName(String applicationName) {
            applicationNames.add(Check.notEmpty(applicationName, "applicationName"));
            return this;
        }

        public Builder withResultType(String resultType) {
            this.resultType = Check.notEmpty(resultType, "resultType");
            return this;
        }

        public HandlerFilter build() {
            return new HandlerFilter(this);
        }
    }
}
