package com.ixrevel.glue.internal.excel;

/** What makes the spreadsheet send its updates, each with the value sent over the wire. */
public enum TriggerType {
    SAVE("save"),
    ;

    private final String value;

    TriggerType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
