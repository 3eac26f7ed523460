/**
 * Exports the authentication API, looks up providers through ServiceLoader, and registers the
 * built-in none provider itself.
 */
module io.connect.gateway.client.authentication {
    exports com.ixrevel.gateway.authentication;

    uses com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;

    provides com.ixrevel.gateway.authentication.GatewayAuthenticationProvider
            with com.ixrevel.gateway.authentication.NoneGatewayAuthenticationProvider;
}
