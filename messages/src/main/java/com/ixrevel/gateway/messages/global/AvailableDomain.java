package com.ixrevel.gateway.messages.global;

/**
 * One domain offered in a WelcomeResponse, with the version the gateway speaks.
 */
public class AvailableDomain {
    private final String uri;
    private final int version;
    private final String description;

    public AvailableDomain(String uri, int version, String description) {
        this.uri = uri;
        this.version = version;
        this.description = description;
    }

    public String getUri() {
        return uri;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
