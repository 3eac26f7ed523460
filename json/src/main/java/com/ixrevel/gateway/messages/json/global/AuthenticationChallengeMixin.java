/*
 * Builds an AuthenticationChallenge from JSON by passing request_id and authentication to the
 * parent constructor. No getter names are set here.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.AuthenticationChallenge;

import java.util.Map;

public class AuthenticationChallengeMixin extends AuthenticationChallenge
{
    /**
     * authentication arrives as a JSON object, held as a map of string keys to arbitrary values.
     */
    @JsonCreator
    public AuthenticationChallengeMixin(
        @JsonProperty("request_id") String requestId,
        @JsonProperty("authentication") Map<String, Object> authentication)
    {
        super(requestId, authentication);
    }
}
