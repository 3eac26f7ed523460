/*
 * Maps each ContextDelta.Command.Type to a lowercase JSON string and back. The Serializer writes
 * the string for a type through the generator, and the Deserializer reads the current token's text
 * and switches on it. Both nested classes keep no state and use only the two constants at the end
 * of the class, and any value outside those constants ends in a Jackson exception instead of a
 * default.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;

import java.io.IOException;

/**
 * Converts ContextDelta.Command.Type to and from its JSON string form. Both directions share the
 * SET and REMOVE constants below, so a value written here always reads back as the same type.
 */
public class CommandTypeSerialization {
    public static final class Serializer extends JsonSerializer<ContextDelta.Command.Type> {
        @Override
        public void serialize(ContextDelta.Command.Type type, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
            // Switching on the enum means each new Type constant needs its own case here, or it
            // falls to the default and writing fails.
            switch (type) {
                case SET:
                    gen.writeString(SET);
                    break;
                case REMOVE:
                    gen.writeString(REMOVE);
                    break;
                default:
                    throw new JsonGenerationException("Unable to write command type " + type, gen);
            }
        }
    }

    public static final class Deserializer extends JsonDeserializer<ContextDelta.Command.Type> {
        @Override
        public ContextDelta.Command.Type deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final String value = parser.getValueAsString();
            // Matching is exact and case-sensitive, so "set" gives SET while "Set" or "SET"
            // reaches the default and throws.
            switch (value) {
                case SET:
                    return ContextDelta.Command.Type.SET;
                case REMOVE:
                    return ContextDelta.Command.Type.REMOVE;
                default:
                    throw new JsonParseException(parser, "Unable to construct command type from value " + value);
            }
        }
    }

    /**
     * Changing either string changes the wire format in both directions at once.
     */
    public static final String SET = "set";
    public static final String REMOVE = "remove";
}
