/**
 * Gateway message types. Each package is opened to Jackson, which reads and writes the messages
 * reflectively through the mixins of the json module.
 */
module io.connect.gateway.client.messages {
    exports com.ixrevel.gateway.messages;
    exports com.ixrevel.gateway.messages.agm;
    exports com.ixrevel.gateway.messages.bus;
    exports com.ixrevel.gateway.messages.global;
    exports com.ixrevel.gateway.messages.global.contexts;
    exports com.ixrevel.gateway.messages.metrics;

    opens com.ixrevel.gateway.messages to com.fasterxml.jackson.databind;
    opens com.ixrevel.gateway.messages.agm to com.fasterxml.jackson.databind;
    opens com.ixrevel.gateway.messages.bus to com.fasterxml.jackson.databind;
    opens com.ixrevel.gateway.messages.global to com.fasterxml.jackson.databind;
    opens com.ixrevel.gateway.messages.global.contexts to com.fasterxml.jackson.databind;
    opens com.ixrevel.gateway.messages.metrics to com.fasterxml.jackson.databind;
}
