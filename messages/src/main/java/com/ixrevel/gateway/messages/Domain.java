package com.ixrevel.gateway.messages;

/**
 * Gateway domains with their wire names and versions. CONTEXT is never a message's domain; it is
 * only advertised by gateways that support context path updates.
 */
public enum Domain {
    GLOBAL("global", 1),
    AGM("agm", 1),
    BUS("bus", 1),
    METRICS("metrics", 1),
    CONTEXT("context", 2);

    private final String domainName;
    private final int version;

    Domain(String domainName, int version) {
        this.domainName = domainName;
        this.version = version;
    }

    public String getDomainName() {
        return domainName;
    }

    public int getVersion() {
        return version;
    }
}
