/**
 * WebSocket transport to the Gateway server.
 */
module io.connect.gateway.client.connection.websocket {
    // Transitive because GatewayConnection and the message types appear in this module's API.
    requires transitive io.connect.gateway.client.connection;
    requires io.connect.gateway.client.messages.json;
    requires org.slf4j;
    requires org.eclipse.jetty.client;
    requires org.eclipse.jetty.util;
    requires org.eclipse.jetty.io;
    requires org.eclipse.jetty.websocket.api;
    requires org.eclipse.jetty.websocket.client;

    exports com.ixrevel.gateway.connection.websocket;
}
