package com.ixrevel.gateway.authentication;

import java.util.concurrent.CompletableFuture;

public interface GatewayAuthenticationProvider {

    /**
     * Provides a set of credentials needed to authenticate against the gateway.
     *
     * @param req - More information about why authentication details are required and the target for the authentication request.
     */
    CompletableFuture<AuthenticationDetails> getAuthenticationDetails(AuthenticationRequest req);

    /**
     * Invoked after successful authentication.
     *
     * @param authenticationDetails the authentication details that were used
     */
    CompletableFuture<Void> handleSuccessfulAuthentication(AuthenticationDetails authenticationDetails);

    /**
     * Matched case-sensitively by the factory, and the first match wins, so names should be
     * unique.
     */
    String name();
}
