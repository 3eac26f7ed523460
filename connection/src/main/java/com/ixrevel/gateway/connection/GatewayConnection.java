package com.ixrevel.gateway.connection;

import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public interface GatewayConnection extends AutoCloseable {

    String getConnectionUri();

    /**
     * Opens the connection with the gateway.
     */
    void open();

    /**
     * Redeclared without throws Exception, so try-with-resources callers need not catch checked
     * exceptions.
     */
    @Override
    void close();

    void addListener(GatewayConnectionListener listener);

    void removeListener(GatewayConnectionListener listener);

    CompletableFuture<Void> sendMessage(GatewayMessage message);

    /**
     * Sends the provided request and returns a future for its response.
     */
    <T extends GatewayRequestResponse> CompletableFuture<T> sendRequest(GatewayRequestResponse request, Duration timeout);

    boolean isConnected();

    String generateNextId();
}
