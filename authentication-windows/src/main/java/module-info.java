/**
 * Declares the Windows provider module, which needs JNA and Waffle and registers its provider as a
 * GatewayAuthenticationProvider service.
 */
module io.connect.gateway.client.authentication.windows {
    requires io.connect.gateway.client.authentication;
    requires com.sun.jna;
    requires com.sun.jna.platform;
    requires waffle.jna;

    exports com.ixrevel.gateway.windows.authentication;
    provides com.ixrevel.gateway.authentication.GatewayAuthenticationProvider with com.ixrevel.gateway.windows.authentication.WindowsAuthenticationProvider;
}
