/*
 * Converts MetricType values to JSON string tokens and back for Jackson. Serializer writes one
 * fixed string per enum constant, and Deserializer reads the current token's text and matches it
 * against the same strings. An unmatched value raises a Jackson exception in either direction. The
 * nested classes share only the constants and hold no state.
 */
package com.ixrevel.gateway.messages.json.metrics;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixrevel.gateway.messages.metrics.MetricType;

import java.io.IOException;

/**
 * Maps MetricType to lowercase wire names and back. Both directions share these constants, so the
 * names stay in step.
 */
public class MetricTypeSerialization {
  private static final String STRING_TYPE = "string";
  private static final String NUMBER_TYPE = "number";
  private static final String TIMESTAMP_TYPE = "timestamp";
  private static final String OBJECT_TYPE = "object";

  public final static class Serializer extends JsonSerializer<MetricType> {
    @Override
    public void serialize(final MetricType value,
                          final JsonGenerator gen,
                          final SerializerProvider serializers) throws IOException, JsonProcessingException {
      // Each case writes exactly one string token, so the value occupies a single JSON scalar
      // slot.
      switch (value) {
        case STRING:
          gen.writeString(STRING_TYPE);
          break;
        case NUMBER:
          gen.writeString(NUMBER_TYPE);
          break;
        case TIMESTAMP:
          gen.writeString(TIMESTAMP_TYPE);
          break;
        case OBJECT:
          gen.writeString(OBJECT_TYPE);
          break;
        // This is reached only for a MetricType constant outside the four cases above.
        default:
          throw new JsonGenerationException("Unable to write metric type " + value, gen);
      }
    }
  }

  public final static class Deserializer extends JsonDeserializer<MetricType> {
    @Override
    public MetricType deserialize(final JsonParser p,
                                  final DeserializationContext ctxt) throws IOException, JsonProcessingException {
      final String value = p.getValueAsString();
      // String switch matching is exact and case-sensitive: "timestamp" gives TIMESTAMP, while
      // "Timestamp" or " number" fall through to the exception.
      switch (value) {
        case STRING_TYPE:
          return MetricType.STRING;
        case NUMBER_TYPE:
          return MetricType.NUMBER;
        case TIMESTAMP_TYPE:
          return MetricType.TIMESTAMP;
        case OBJECT_TYPE:
          return MetricType.OBJECT;
        default:
          // Passing the parser lets the exception report where in the input the bad value was
          // found.
          throw new JsonParseException(p, "Unable to construct metric type from value " + value);
      }
    }
  }
}
