/*
 * Immutable value handed to GatewayAuthenticationProvider.getAuthenticationDetails when
 * credentials are needed. It bundles the details currently in use, a description of the target,
 * the reason for asking and a free-text message.
 */
package com.ixrevel.gateway.authentication;

public class AuthenticationRequest {
    /**
     * NoneGatewayAuthenticationProvider answers only Initial with the stored details; every other
     * reason makes it fail.
     */
    public enum RequestReason {
        Initial,
        Challenge,
        AuthenticationFailure,
        SessionExpiry,
        Other
    }

    /**
     * The details currently in use; the NONE provider returns them unchanged for an Initial
     * request.
     */
    private final AuthenticationDetails authenticationDetails;
    private final String targetDescription;
    private final RequestReason reason;
    private final String message;

    public AuthenticationRequest(final AuthenticationDetails authenticationDetails,
                                 final String targetDescription,
                                 final RequestReason reason,
                                 final String message) {
        this.authenticationDetails = authenticationDetails;
        this.targetDescription = targetDescription;
        this.reason = reason;
        this.message = message;
    }

    public AuthenticationDetails getAuthenticationDetails() {
        return authenticationDetails;
    }

    public String getTargetDescription() {
        return targetDescription;
    }

    public RequestReason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
