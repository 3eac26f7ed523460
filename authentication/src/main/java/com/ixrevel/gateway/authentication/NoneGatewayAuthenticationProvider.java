/*
 * Pass-through provider that supplies no credentials of its own. On an Initial request it hands
 * back the details already in the request, and any other reason completes the future
 * exceptionally. Successful authentication needs no follow-up, so that callback completes at once.
 */
package com.ixrevel.gateway.authentication;

import java.text.MessageFormat;
import java.util.concurrent.CompletableFuture;

public class NoneGatewayAuthenticationProvider implements GatewayAuthenticationProvider {

    /**
     * Unchecked, so it can be stored in the future directly; being private, callers can catch it
     * only as a RuntimeException.
     */
    private static class AuthenticationException extends RuntimeException {
        public AuthenticationException(final String message) {
            super(message);
        }
    }

    @Override
    public CompletableFuture<AuthenticationDetails> getAuthenticationDetails(final AuthenticationRequest request) {
        // The future is always completed before it is returned, so callers never wait on it.
        CompletableFuture<AuthenticationDetails> future = new CompletableFuture<>();
        if (request.getReason() == AuthenticationRequest.RequestReason.Initial) {
            future.complete(request.getAuthenticationDetails());
        }
        else
        {
            // Example: reason SessionExpiry with message "expired" gives "Authentication failed
            // Reason: SessionExpiry (expired)".
            future.completeExceptionally(new AuthenticationException(MessageFormat.format("Authentication failed Reason: {0} ({1})",
                    request.getReason(), request.getMessage())));
        }
        return future;
    }

    @Override
    public CompletableFuture<Void> handleSuccessfulAuthentication(final AuthenticationDetails authenticationDetails) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String name() {
        return "NONE";
    }
}
