/*
 * Holds the settings a GatewayWebSocketConnection is built from, as mutable fields read through
 * getters. The boxed fields stay null until set, while the heartbeat interval is a primitive that
 * starts at DEFAULT_HEARTBEAT_INTERVAL. Only some fields have setters. The rest can be given
 * values only by a subclass that overrides the getter, as the test does for the idle timeout.
 */
package com.ixrevel.gateway.connection.websocket;

import java.util.Arrays;

/**
 * Settings of a GatewayWebSocketConnection. A null value keeps Jetty's default; times are in
 * milliseconds.
 */
public class GatewayWebSocketConnectionConfig {
    /**
     * Below Jetty's 300 s WebSocket idle timeout, so an idle connection is kept open.
     */
    public static final long DEFAULT_HEARTBEAT_INTERVAL = 30_000;

    private String uri;
    private String truststorePath;
    private String truststorePass;
    private String endpointIdentificationAlgorithm;
    /**
     * The setters for these boxed fields take primitives, so once a value is set it is autoboxed
     * and the field cannot be cleared back to null.
     */
    private Integer maxThreadPoolSize;
    private Integer inputBufferSize;
    private Integer maxTextMessageSize;
    private Long asyncWriteTimeout;
    private Long idleTimeout;
    private Long upgradeTimeout;
    /**
     * Parsed by ReconnectionPeriodsBag.initialize. For example {"3:500", "2000"} gives three waits
     * of 500 ms and then 2000 ms waits without end. A null array gives 1000 ms waits without end.
     */
    private String[] reconnectionBagPeriodConfiguration;
    /**
     * A primitive, so unlike the other settings it is never null and starts at 30 000 ms rather
     * than deferring to Jetty.
     */
    private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;

    public String getUri() {
        return uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public String getTruststorePath() {
        return truststorePath;
    }

    public String getTruststorePass() {
        return truststorePass;
    }

    public String getEndpointIdentificationAlgorithm() {
        return endpointIdentificationAlgorithm;
    }

    public void setEndpointIdentificationAlgorithm(final String endpointIdentificationAlgorithm) {
        this.endpointIdentificationAlgorithm = endpointIdentificationAlgorithm;
    }

    public Integer getMaxThreadPoolSize() {
        return maxThreadPoolSize;
    }

    /**
     * Taking an int instead of an Integer means this setter cannot put the field back to null.
     */
    public void setMaxThreadPoolSize(final int maxThreadPoolSize) {
        this.maxThreadPoolSize = maxThreadPoolSize;
    }

    public Integer getInputBufferSize() {
        return inputBufferSize;
    }

    public Integer getMaxTextMessageSize() {
        return maxTextMessageSize;
    }

    public void setMaxTextMessageSize(final int maxTextMessageSize) {
        this.maxTextMessageSize = maxTextMessageSize;
    }

    public Long getAsyncWriteTimeout() {
        return asyncWriteTimeout;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public Long getUpgradeTimeout() {
        return upgradeTimeout;
    }

    /**
     * A long parameter, so as with the other setters the upgrade timeout cannot be reset to null
     * through it.
     */
    public void setUpgradeTimeout(final long upgradeTimeout) {
        this.upgradeTimeout = upgradeTimeout;
    }

    /**
     * Null keeps retrying forever; see ReconnectionPeriodsBag for the entry format.
     */
    public String[] getReconnectionBagPeriodConfiguration() {
        return reconnectionBagPeriodConfiguration;
    }

    /**
     * Zero or less sends no heartbeats.
     */
    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(final long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    /**
     * The truststore password is left out, since this text is logged.
     */
    @Override
    public String toString() {
        // Arrays.toString prints each reconnection entry, or "null" when unset, instead of the
        // array's identity hash.
        return "GatewayWebSocketConnectionConfig{uri=" + uri + ", truststorePath=" + truststorePath
                + ", endpointIdentificationAlgorithm=" + endpointIdentificationAlgorithm
                + ", maxThreadPoolSize=" + maxThreadPoolSize + ", inputBufferSize=" + inputBufferSize
                + ", maxTextMessageSize=" + maxTextMessageSize + ", asyncWriteTimeout=" + asyncWriteTimeout
                + ", idleTimeout=" + idleTimeout + ", upgradeTimeout=" + upgradeTimeout
                + ", reconnectionBagPeriodConfiguration=" + Arrays.toString(reconnectionBagPeriodConfiguration)
                + ", heartbeatInterval=" + heartbeatInterval + '}';
    }
}
