/*
 * Maps Options through JSON. Reading goes through a builder whose setters are renamed to the keys
 * type and isSticky, and writing renames the sticky getter to isSticky so both directions share
 * one key.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.config.WindowType;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link Options} class.
 *
 */
@JsonDeserialize(builder = OptionsMixin.Builder.class)
public abstract class OptionsMixin extends Options {
    /**
     * The overrides exist only to carry JsonProperty names, and each one delegates straight to
     * Options.Builder.
     */
    static class Builder extends Options.Builder {
        @Override
        @JsonProperty("type")
        public Options.Builder withWindowType(WindowType windowType) {
            return super.withWindowType(windowType);
        }

        @Override
        @JsonProperty("isSticky")
        public Options.Builder withSticky(final boolean sticky) {
            return super.withSticky(sticky);
        }
    }

    OptionsMixin(Builder builder) {
        super(builder);
    }

    @Override
    @JsonProperty("isSticky")
    @JsonInclude
    public boolean isSticky() {
        return super.isSticky();
    }

    /**
     * NON_NULL here overrides the mapper's NON_DEFAULT setting, so a false value is written and
     * only null is dropped. The same holds for isReadOnlyLink below.
     */
    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isConfiguredSticky() {
        return super.isConfiguredSticky();
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isReadOnlyLink() {
        return super.isReadOnlyLink();
    }
}
