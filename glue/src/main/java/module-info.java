/**
 * Core Glue42 platform implementation.
 **/
module io.connect.desktop.client {

    // Static requires are needed at compile time only. At run time these modules are optional, so
    // code using them must cope with their absence.
    requires static java.desktop;
    requires static java.management;
    // Non-static requires must be present on the module path at run time, or this module fails to
    // resolve.
    requires typesafe.config;
    requires static org.slf4j;
    requires reactor.core;
    requires org.reactivestreams;
    requires com.sun.jna.platform;
    requires com.sun.jna;

    requires io.connect.gateway.client.authentication;
    requires io.connect.gateway.client.connection.websocket;
    requires io.connect.gateway.client.messages.json;
    requires io.connect.gateway.client.peer;
    requires io.connect.desktop.client.sticky.windows;

    requires com.fasterxml.jackson.databind;
    requires org.eclipse.jetty.websocket.common;
    requires org.eclipse.jetty.client;

    // Opens grant Jackson deep reflective access at run time, so it can bind private fields and
    // non-public types. Except core.interop, these packages are not exported.
    opens com.ixrevel.glue.internal.json to com.fasterxml.jackson.databind;
    // Read or written by Jackson through mix-ins or getters: env types (GdModule), grid rows
    // (JsonCodec), window command arguments such as InternalBounds, and Instance's private fields.
    opens com.ixrevel.glue.internal.env to com.fasterxml.jackson.databind;
    opens com.ixrevel.glue.internal.excel to com.fasterxml.jackson.databind;
    opens com.ixrevel.glue.internal.windows to com.fasterxml.jackson.databind;
    // Exported below as API and also opened to Jackson for reflective binding of its types.
    opens com.ixrevel.glue.core.interop to com.fasterxml.jackson.databind;

    // Exports make public types in these packages accessible to other modules. No internal package
    // is listed, so internal types stay inaccessible outside this module.
    exports com.ixrevel.glue;
    exports com.ixrevel.glue.core;
    exports com.ixrevel.glue.core.bus;
    exports com.ixrevel.glue.core.connection;
    exports com.ixrevel.glue.core.contexts;
    exports com.ixrevel.glue.core.contexts.event;
    exports com.ixrevel.glue.core.interop;
    exports com.ixrevel.glue.core.interop.discovery;
    exports com.ixrevel.glue.core.interop.event;
    exports com.ixrevel.glue.core.interop.invoke;
    exports com.ixrevel.glue.core.interop.stream.publish;
    exports com.ixrevel.glue.core.interop.stream.receive;
    exports com.ixrevel.glue.core.metrics;
    exports com.ixrevel.glue.desktop.applications;
    exports com.ixrevel.glue.desktop.channels;
    exports com.ixrevel.glue.desktop.channels.event;
    exports com.ixrevel.glue.desktop.intents;
    exports com.ixrevel.glue.desktop.layouts;
    exports com.ixrevel.glue.desktop.notifications;
    exports com.ixrevel.glue.desktop.windows;
    exports com.ixrevel.glue.desktop.windows.event;
    exports com.ixrevel.glue.office.mail;
    exports com.ixrevel.glue.office.spreadsheets;
}
