/*
 * Reads and writes the access_token key of WelcomeOptions, through the one-argument constructor
 * and the getter.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.WelcomeOptions;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class WelcomeOptionsMixin extends WelcomeOptions implements GatewayMessageMixin
{
    /**
     * If the access_token key is missing, Jackson passes null to the parent constructor.
     */
    @JsonCreator
    public WelcomeOptionsMixin(
        @JsonProperty("access_token") final String accessToken)
    {
        super(accessToken);
    }

    @JsonProperty("access_token")
    public abstract String getAccessToken();
}
