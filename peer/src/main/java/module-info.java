module io.connect.gateway.client.peer {
    requires io.connect.gateway.client.connection;
    requires io.connect.gateway.client.authentication;
    requires com.auth0.jwt;
    // java.base is implied for every module; listing it changes nothing.
    requires java.base;
    exports com.ixrevel.gateway.peer;
}
