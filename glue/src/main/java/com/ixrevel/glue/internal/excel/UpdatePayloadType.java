package com.ixrevel.glue.internal.excel;

/** Form of the updates the spreadsheet sends, each with the value sent over the wire. */
public enum UpdatePayloadType {
    IMAGE("image"),
    ;

    private final String value;

    UpdatePayloadType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
