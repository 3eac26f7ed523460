/*
 * Lets Jackson build a StartingContext through this builder. The applicationConfig property is
 * itself read through ApplicationConfigMixin when GdModule is registered. The raw context map, the
 * Options value and the gateway URL and token are collected by the with-methods. build() then
 * hands all five to the constructor.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.ixrevel.glue.internal.env.ApplicationConfig;
import com.ixrevel.glue.internal.env.StartingContext;
import com.ixrevel.sticky.config.Options;

import java.util.Map;

@JsonDeserialize(builder = StartingContextMixin.Builder.class)
public abstract class StartingContextMixin {

    private StartingContextMixin() {
    }

    @JsonPOJOBuilder
    public static class Builder {
        private ApplicationConfig applicationConfig;
        private Options swOptions;
        private Map<String, Object> context;
        private String gwURL;
        private String gwToken;

        Builder withApplicationConfig(ApplicationConfig applicationConfig) {
            this.applicationConfig = applicationConfig;
            return this;
        }

        /**
         * The property name is the part after "with" with its first letter lowercased, so this
         * reads "swOptions" and withGwURL reads "gwURL".
         */
        Builder withSwOptions(Options swOptions) {
            this.swOptions = swOptions;
            return this;
        }

        Builder withContext(Map<String, Object> context) {
            this.context = context;
            return this;
        }

        Builder withGwURL(String gwURL) {
            this.gwURL = gwURL;
            return this;
        }

        Builder withGwToken(String gwToken) {
            this.gwToken = gwToken;
            return this;
        }

        /**
         * gwURL and gwToken are both Strings, so a swap in argument order would compile unnoticed;
         * the order must match the constructor's parameters.
         */
        StartingContext build() {
            return new StartingContext(applicationConfig, swOptions, context, gwURL, gwToken);
        }
    }
}
