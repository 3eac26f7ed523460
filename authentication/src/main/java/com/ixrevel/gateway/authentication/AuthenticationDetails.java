package com.ixrevel.gateway.authentication;

/**
 * Immutable description of one authentication attempt; fields the chosen method does not use stay
 * null.
 */
public class AuthenticationDetails {

    private final String method;
    private final String username;
    private final String password;
    private final String token;
    private final Object providerContext;
    private final Object cookie;

    /**
     * Creates an object that describes the details of a gateway authentication scheme
     *
     * @param method   the name of a gateway authentication scheme
     * @param username the username to authenticate (used by method "secret")
     * @param password the password to authenticate (used by method "secret")
     * @param token    the initial token to authenticate (used by methods "gateway-token" and "access-token")
     * @param cookie   the argument passed back to {@link GatewayAuthenticationProvider#handleSuccessfulAuthentication} on successful authentication
     * @deprecated use the methods accessToken (also overloaded for supplying a cookie) or secret(username, password, cookie)
     */
    @Deprecated
    public AuthenticationDetails(final String method, final String username, final String password, final String token, final Object cookie) {
        // Delegates with a null provider context, so deprecated callers can never supply one.
        this(method, username, password, token, null, cookie);
    }

    public static AuthenticationDetails secret(String username, String password, Object cookie) {
        // Only username, password and cookie are set; token and provider context stay null.
        return new AuthenticationDetails(AuthenticationMethods.SECRET, username, password, null, null, cookie);
    }

    /**
     * Returns an object describing a 3rd party authentication scheme
     *
     * @param providerContext - message passed to {@link GatewayAuthenticationProvider#getAuthenticationDetails} when gateway requests an access token for 3rd party auth
     */
    public static AuthenticationDetails custom(String method, Object providerContext) {
        // Carries no credentials or cookie, only the method name and an opaque provider context.
        return new AuthenticationDetails(method, null, null, null, providerContext, null);
    }

    public static AuthenticationDetails accessToken(String token) {
        // Without a cookie, getCookie on the result returns null.
        return accessToken(token, null);
    }

    public static AuthenticationDetails accessToken(String token, Object cookie) {
        return new AuthenticationDetails(AuthenticationMethods.ACCESS_TOKEN, null, null, token, null, cookie);
    }

    public static AuthenticationDetails gatewayToken(String token) {
        // Unlike accessToken, gateway tokens never carry a cookie.
        return new AuthenticationDetails(AuthenticationMethods.GATEWAY_TOKEN, null, null, token, null, null);
    }

    public AuthenticationDetails(final String method, final String username, final String password, final String token, final Object providerContext, final Object cookie) {
        this.method = method;
        this.username = username;
        this.password = password;
        this.token = token;
        this.providerContext = providerContext;
        this.cookie = cookie;
    }

    public String getMethod() {
        return method;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the provider context given to custom; null for every other factory method.
     */
    public Object getContext() {
        return providerContext;
    }

    public Object getCookie() {
        return cookie;
    }
}
