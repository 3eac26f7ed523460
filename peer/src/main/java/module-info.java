/**
 * Exports the peer package and reads the connection, authentication and JWT modules.
 */
module io.connect.gateway.client.peer {
    requires io.connect.gateway.client.connection;
    requires io.connect.gateway.client.authentication;
    requires com.auth0.jwt;
    exports com.ixrevel.gateway.peer;
}
