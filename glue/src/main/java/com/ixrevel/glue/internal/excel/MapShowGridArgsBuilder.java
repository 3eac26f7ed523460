/*
 * Turns the state of a show-grid options builder over map rows into a flat map of named invocation
 * arguments. The copy constructor takes over a source builder's rows, columns and options. build
 * then encodes the grid through JsonCodec and adds each option under its wire name.
 */
package com.ixrevel.glue.internal.excel;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.internal.core.Check;

import java.util.HashMap;
import java.util.Map;

class MapShowGridArgsBuilder extends ShowGridOptionsBuilder<Map<String, Object>, MapShowGridArgsBuilder> {
    MapShowGridArgsBuilder(final ShowGridOptionsBuilder<Map<String, Object>, ?> source) {
        super(source);
    }

    /**
     * The keys from cookie through g4oVersion are always present, even when their value is null.
     * The optional keys below are added only when their field is set. Any exception, including a
     * GlueException from encoding or a failure from the cookie check, is wrapped in a new
     * GlueException.
     */
    Map<String, Object> build(final String cookie) {
        try {
            final Map<String, Object> invArgs = new HashMap<>();

            final JsonCodec.EncodedTable table = JsonCodec.encodeData(columns, rows);

            invArgs.put("cookie", Check.notEmpty(cookie, "cookie"));
            invArgs.put("columnsAsJSON", table.columnsAsJson());
            invArgs.put("dataAsJSON", table.dataAsJson());
            // Sent as an array of each trigger's value; with the default trigger set this array
            // holds one entry, the value of TriggerType.SAVE.
            invArgs.put("triggers", updateTrigger.stream().map(TriggerType::getValue).toArray());
            invArgs.put("response", payloadType.getValue());
            invArgs.put("glueMethod", glueMethod);
            invArgs.put("chunkSize", chunkSize);
            invArgs.put("g4oVersion", g4oVersion);

            if (worksheet != null) {
                // The field names and the keys differ here: worksheet goes out as "dataWorksheet"
                // and templateWorksheet as "viewWorksheet".
                invArgs.put("dataWorksheet", worksheet);
            }

            if (workbook != null) {
                invArgs.put("workbook", workbook);
            }

            if (templateWorksheet != null) {
                invArgs.put("viewWorksheet", templateWorksheet);
            }

            if (templateWorkbook != null) {
                invArgs.put("templateWorkbook", templateWorkbook);
            }

            if (inhibitLocalSave != null) {
                invArgs.put("inhibitLocalSave", inhibitLocalSave);
            }

            if (buttonRange != null) {
                invArgs.put("buttonRange", buttonRange);
            }

            if (buttonText != null) {
                invArgs.put("buttonText", buttonText);
            }

            if (namedRange != null) {
                invArgs.put("namedRange", namedRange);
            }

            if (dataRangeName != null) {
                invArgs.put("dataRangeName", dataRangeName);
            }

            if (window != null) {
                invArgs.put("window", window.getValue());
            }

            if (topLeft != null) {
                invArgs.put("topLeft", topLeft);
            }

            if (clearGrid != null) {
                invArgs.put("clearGrid", clearGrid);
            }

            return invArgs;
        } catch (final Exception ex) {
            throw new GlueException("Unable to build sheet data", ex);
        }
    }
}
