/**
 * Library for Gateway messages
 */
module io.connect.gateway.client.messages.json {
    requires io.connect.gateway.client.messages;
    requires com.fasterxml.jackson.databind;

    // Only this package is public API.
    exports com.ixrevel.gateway.messages.json;

    // These packages are opened, not exported, so Jackson can reach their classes reflectively
    // while they stay out of the public API.
    opens com.ixrevel.gateway.messages.json.global;
    opens com.ixrevel.gateway.messages.json.global.contexts;
    opens com.ixrevel.gateway.messages.json.agm;
    opens com.ixrevel.gateway.messages.json.bus;
    opens com.ixrevel.gateway.messages.json.metrics;
}
