package com.ixrevel.gateway.messages.global;

/**
 * Holds the access token as given, with no check for null or empty.
 */
public class WelcomeOptions {
    private final String accessToken;

    public WelcomeOptions(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
