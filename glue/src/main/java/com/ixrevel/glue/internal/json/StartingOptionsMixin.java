/*
 * Lets Jackson build StartingOptions through this builder, collecting gateway URL and token,
 * instance id, app name, environment and region. The app name can come from "appName" or from the
 * name inside "applicationConfig". Both "environment" and "env" set the same field.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.ixrevel.glue.internal.env.ApplicationConfig;
import com.ixrevel.glue.internal.env.StartingOptions;

import java.util.Optional;

@JsonDeserialize(builder = StartingOptionsMixin.Builder.class)
class StartingOptionsMixin {
    @JsonPOJOBuilder
    public static class Builder {

        private String gwURL;
        private String gwToken;
        private String instanceId;

        private String name;
        private String environment;
        private String region;

        Builder withGwURL(String url) {
            this.gwURL = url;
            return this;
        }

        Builder withGwToken(String token){
            this.gwToken = token;
            return this;
        }

        Builder withInstanceId(String id){
            this.instanceId = id;
            return this;
        }

        /**
         * An explicit app name wins in either order. For
         * {"applicationConfig":{"name":"A"},"appName":"B"} this overwrites A with B, and for the
         * reverse order the config is skipped. An explicit "appName": null arriving after the
         * config also overwrites, leaving null.
         */
        Builder withAppName(String appName) {
            this.name = appName;
            return this;
        }

        // An explicitly given app name takes precedence over the config's name
        Builder withApplicationConfig(ApplicationConfig config) {
            if (this.name == null) {
                // A missing config or a config without a name leaves name null rather than
                // throwing.
                this.name = Optional.ofNullable(config).map(ApplicationConfig::getName).orElse(null);
            }
            return this;
        }

        Builder withEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        /**
         * Alias of withEnvironment, so JSON may use "env". If both keys are present, the one that
         * comes later wins.
         */
        Builder withEnv(String env) {
            this.environment = env;
            return this;
        }

        Builder withRegion(String region) {
            this.region = region;
            return this;
        }

        StartingOptions build() {
            return new StartingOptions(gwURL, gwToken, instanceId, name, environment, region);
        }
    }
}
