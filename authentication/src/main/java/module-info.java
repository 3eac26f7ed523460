/* packages "com.ixrevel.gateway.authentication" */
module io.connect.gateway.client.authentication {
    // java.base is required implicitly by every module, so declaring it changes nothing.
    requires java.base;
    exports com.ixrevel.gateway.authentication;

    /* A service is a well-known set of interfaces that is exposed in a single place. */
    uses com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;

    /* Service providers are implementations of a service. */
    provides com.ixrevel.gateway.authentication.GatewayAuthenticationProvider
            with com.ixrevel.gateway.authentication.NoneGatewayAuthenticationProvider;
}
