/*
 * Entry point for turning gateway messages into JSON text and back. Every constructor ends in the
 * two-argument one, which reconfigures the given ObjectMapper in place. A caller passing its own
 * mapper therefore gets these settings applied to it as well. Serialization goes through a derived
 * ObjectWriter. Deserialization uses the mapper directly, asking for the GatewayMessage interface.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixrevel.gateway.messages.GatewayMessage;

import java.util.Collection;

public class GwProtocolSerializer {

    private final ObjectMapper mapper;
    private final ObjectWriter writer;

    public GwProtocolSerializer(ObjectMapper mapper) {
        this(mapper, null);
    }

    public GwProtocolSerializer(final Collection<Module> modules) {
        this(new ObjectMapper(), modules);
    }

    public GwProtocolSerializer(ObjectMapper mapper, final Collection<Module> modules) {

        this.mapper = mapper;
        // Extra JSON fields that no message class declares are skipped instead of failing the
        // read.
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // A lone value where a collection is expected is read as a one-element list.
        this.mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Null fields are left out of the output rather than written as null.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.mapper.registerModule(new GatewayModule()); // by default the Gateway Module is always registered. Any external modules are also registered

        if (null != modules) {
            this.mapper.registerModules(modules);
        }

        // Indented output, with enums written as their ordinal number instead of their name; these
        // settings apply to writing only.
        writer = this.mapper.writer()
                .with(SerializationFeature.INDENT_OUTPUT)
                .with(SerializationFeature.WRITE_ENUMS_USING_INDEX);
    }

    public GwProtocolSerializer() {
        this(new ObjectMapper(), null); //default ObjectMapper with no extensions
    }

    public String serializeObject(final GatewayMessage message) {
        try {
            return writer.writeValueAsString(message);
        } catch (Exception e) {
            throw new GwProtocolSerializationException("Error serializing message " + message, e);
        }
    }

    public GatewayMessage deserializeGwMessage(final String messageString) {
        try {
            // Binding to the interface relies on a deserializer for GatewayMessage from the
            // registered modules; any failure becomes GwProtocolSerializationException quoting the
            // input text.
            return mapper.readValue(messageString, GatewayMessage.class);
        } catch (Exception e) {
            throw new GwProtocolSerializationException("Error deserializing message from " + messageString, e);
        }
    }
}
