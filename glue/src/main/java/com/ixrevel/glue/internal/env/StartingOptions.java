/*
 * Holds six startup strings that are fixed at construction and read back through plain getters.
 * Instances are either built directly or deserialized from JSON by StartingOptionsFactory.
 */
package com.ixrevel.glue.internal.env;

public final class StartingOptions {

    private final String gwURL;
    private final String gwToken;
    private final String instanceId;
    private final String name;
    private final String environment;
    private final String region;

    /**
     * No argument is checked, so any of the six values may be null, and its getter returns it
     * unchanged.
     */
    public StartingOptions(String gwURL, String gwToken, String instanceId, String name, String environment, String region) {
        this.gwURL = gwURL;
        this.gwToken = gwToken;
        this.instanceId = instanceId;
        this.name = name;
        this.environment = environment;
        this.region = region;
    }

    public String getGwURL() {
        return gwURL;
    }

    public String getGwToken() {
        return gwToken;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getName() {
        return name;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Prints only the instance id, name, URL and token; environment and region are left out.
     */
    @Override
    public String toString() {
        return String.format("StartingOptions{instanceId='%s',name='%s',url='%s',token='%s'}",
                this.instanceId, this.name, this.gwURL, this.gwToken);
    }
}
