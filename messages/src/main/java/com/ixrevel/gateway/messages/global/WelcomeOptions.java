/*
 * Holds one access token for a welcome response, set only in the constructor.
 */
package com.ixrevel.gateway.messages.global;

public class WelcomeOptions {
    private final String accessToken;

    public WelcomeOptions(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
