/*
 * Converts grid data between Java objects and JSON strings through one shared Jackson mapper that
 * the static block configures once. encodeData flattens rows into per-column value lists and
 * serialises the column options, and encodeErrors serialises validation errors. The decode methods
 * turn incoming JSON into row deltas, header lists or generic maps. Checked Jackson exceptions are
 * rethrown as a GlueException that wraps the cause.
 */
package com.ixrevel.glue.internal.excel;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.office.spreadsheets.ColumnOptions;
import com.ixrevel.glue.office.spreadsheets.ValidationError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Handles the JSON encoding and decoding of grid data, columns and row changes. */
public class JsonCodec {
    /**
     * Pairs the two JSON strings produced by encodeData, so callers can read the row data and the
     * column definitions separately.
     */
    static final class EncodedTable {

        private final String dataAsJson;
        private final String columnsAsJson;

        EncodedTable(final String dataAsJson, final String columnsAsJson) {
            this.dataAsJson = dataAsJson;
            this.columnsAsJson = columnsAsJson;
        }

        String columnsAsJson() {
            return columnsAsJson;
        }

        String dataAsJson() {
            return dataAsJson;
        }
    }

    //region Mapping and deserialisation
    interface ColumnOptionsMixIn {
        /**
         * Registered for ColumnOptions through addMixIn, so a column's path is written as "name"
         * and its header as "text" without touching ColumnOptions itself.
         */
        @JsonProperty("name")
        String getPath();

        @JsonProperty("text")
        String getHeader();
    }

    /**
     * The "action" property selects the concrete RowDelta subclass; for example
     * {"action":"deleted", ...} becomes a RowDelta.Deleted.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "action")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = RowDelta.Unchanged.class, name = "unchanged"),
            @JsonSubTypes.Type(value = RowDelta.Modified.class, name = "modified"),
            @JsonSubTypes.Type(value = RowDelta.Inserted.class, name = "inserted"),
            @JsonSubTypes.Type(value = RowDelta.Deleted.class, name = "deleted"),
    })
    interface RowDeltaMixIn {

    }

    /**
     * All static methods use this one mapper, and class initialisation finishes the static block
     * before any of them can run.
     */
    final static ObjectMapper mapper = new ObjectMapper();

    static {
        // Unknown JSON properties are ignored instead of failing the read, and null properties are
        // left out of encoded output.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.addMixIn(ColumnOptions.class, ColumnOptionsMixIn.class);
        mapper.addMixIn(RowDelta.class, RowDeltaMixIn.class);
    }

    /**
     * Expects a JSON array whose elements each carry an "action" tag, and each element's type in
     * the result follows that tag.
     */
    static List<RowDelta> decodeRows(final String json) {
        try {
            return mapper.readValue(json, new TypeReference<List<RowDelta>>() {
            });
        } catch (final IOException ex) {
            throw new GlueException("failed to decode change", ex);
        }
    }

    static List<String> decodeHeaders(final String json) {
        try {
            return mapper.readValue(json, new TypeReference<List<String>>() {
            });
        } catch (final IOException ex) {
            throw new GlueException("failed to decode change", ex);
        }
    }

    /**
     * Nested JSON objects and arrays come back as Jackson's default Map and List values.
     */
    static Map<String, Object> decodeResult(final String json) {
        try {
            return mapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (final IOException ex) {
            throw new GlueException("failed to decode change", ex);
        }
    }
    //endregion

    //region Serialisation
    static EncodedTable encodeData(final Map<String, ColumnOptions> columns, final Collection<Map<String, Object>> rows) {
        // Each row becomes a list of its values in the iteration order of columns, with null where
        // the row has no value for a path, wrapped as {"data": [...]}. With columns a then b and a
        // row {a=1, c=2}, the result is {"data":[1,null]}; c is dropped because no column names
        // it.
        final List<Map<String, List<Object>>> dataRows = rows.stream()
                .map((row) -> {
                    final List<Object> result = new ArrayList<>();
                    columns.forEach((path, options) -> result.add(row.get(path)));

                    return result;
                })
                .map((r) -> Collections.singletonMap("data", r))
                .collect(Collectors.toList());

        String dataAsJson;
        try {
            dataAsJson = mapper.writeValueAsString(dataRows);
        } catch (final JsonProcessingException ex) {
            throw new GlueException("failed to encode rows", ex);
        }

        String columnsAsJson;
        try {
            // Written in the same order used for the data lists, so the nth column lines up with
            // the nth value of each row.
            columnsAsJson = mapper.writeValueAsString(columns.values());
        } catch (final JsonProcessingException ex) {
            throw new GlueException("failed to encode columns", ex);
        }

        return new EncodedTable(dataAsJson, columnsAsJson);
    }

    static String encodeErrors(final Collection<ValidationError> errors) {
        try {
            return mapper.writeValueAsString(errors);
        } catch (final JsonProcessingException ex) {
            throw new GlueException("failed to encode errors", ex);
        }
    }
    //endregion
}
