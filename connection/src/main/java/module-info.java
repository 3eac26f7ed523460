/**
 * Exports the connection package; requires transitive lets modules reading this one also read the
 * messages module.
 */
module io.connect.gateway.client.connection
{
    requires transitive io.connect.gateway.client.messages;
    exports com.ixrevel.gateway.connection;
}
