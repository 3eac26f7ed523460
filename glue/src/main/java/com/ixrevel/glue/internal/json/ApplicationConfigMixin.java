/*
 * Lets Jackson build an ApplicationConfig from JSON through this builder: each matched property
 * goes to its with-prefixed method, then build() passes the collected name and custom properties
 * to the ApplicationConfig constructor.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.ixrevel.glue.internal.env.ApplicationConfig;

import java.util.Map;

@JsonDeserialize(builder = ApplicationConfigMixin.Builder.class)
public abstract class ApplicationConfigMixin {
    private ApplicationConfigMixin(){}

    @JsonPOJOBuilder
    public static class Builder {
        private String name;
        private Map<String, Object> customProperties;

        Builder withName(String name) {
            this.name = name;
            return this;
        }

        Builder withCustomProperties(Map<String, Object> customProperties) {
            this.customProperties = customProperties;
            return this;
        }

        /**
         * Any property absent from the JSON reaches the constructor as null.
         */
        ApplicationConfig build() {
            return new ApplicationConfig(name, customProperties);
        }
    }
}
