package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Utility class for serialization and deserialization of
 * Sticky Windows objects using <a href="https://github.com/FasterXML/jackson">Jackson</a>-based
 * implementation.
 *
 */
public class JsonFactory {
    private final ObjectMapper mapper;

    /**
     * Creates an instance of <code>JsonFactory</code> with
     * default Jackson {@link ObjectMapper} as inner work
     * horse.
     */
    public JsonFactory() {
        this(new ObjectMapper());
    }

    /**
     * Creates an instance of <code>JsonFactory</code> with
     * a custom {@link ObjectMapper} object
     * @param mapper the {@link ObjectMapper} instance which
     *               should support serialization of the sticky
     *               windows classes
     */
    public JsonFactory(ObjectMapper mapper) {
        // The given mapper is configured in place, so any other code sharing this mapper sees the
        // same module and settings.
        this.mapper = mapper;
        configure(mapper);
    }

    private static void configure(ObjectMapper mapper) {
        mapper.registerModule(new StickyWindowsModule());
        // Unknown JSON properties are skipped rather than failing, so input with extra fields
        // still deserializes.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // NON_DEFAULT omits nulls, false, zero and default-valued properties from the output.
        // Several mixins override this for flags that must always be written.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
    }

    /**
     * Convert the provided <code>json</code> string into an object
     * of the class specified by the  <code>valueType</code> parameter.
     *
     * @param json the JSON string which is being converted
     * @param valueType the class of the resulting object
     * @param <T> the type of the resulting object
     * @return object of class <code>T</code> constructed from
     * the <code>json</code> string
     */
    public <T> T deserialize(final String json, Class<T> valueType) {
        try {
            return mapper.readValue(json, valueType);
        } catch (IOException e) {
            // Parse and mapping failures become an unchecked FactoryException, and the whole input
            // JSON is put into the message.
            throw new FactoryException("Unable to create starting context out of " + json, e);
        }
    }

    /**
     * Serialize the <code>value</code> parameter into a JSON
     * string
     *
     * @param value object which is being serialized in a JSON
     *              string
     * @return a JSON string representing the <code>value</code>
     * object
     */
    public String serialize(final Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // The message embeds the value's toString output.
            throw new FactoryException("Unable to serialize " + value, e);
        }
    }
}
