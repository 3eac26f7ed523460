/*
 * String constants naming the built-in authentication schemes, used by the AuthenticationDetails
 * factory methods.
 */
package com.ixrevel.gateway.authentication;

public abstract class AuthenticationMethods {

    public static final String SECRET = "secret";
    public static final String GATEWAY_TOKEN = "gateway-token";
    public static final String ACCESS_TOKEN = "access-token";
}
