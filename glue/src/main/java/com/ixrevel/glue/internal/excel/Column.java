/*
 * Describes one spreadsheet column: field name, header text, colours and width. It is serialized
 * to JSON under the keys text, name, foregroundColor, backgroundColor and width, and instances are
 * made only through the nested Builder.
 */
package com.ixrevel.glue.internal.excel;

import com.fasterxml.jackson.annotation.JsonProperty;

final class Column {

    @JsonProperty("text")
    private final String header;
    @JsonProperty("name")
    private final String fieldName;
    @JsonProperty("foregroundColor")
    private final String foregroundColor;
    @JsonProperty("backgroundColor")
    private final String backgroundColor;
    @JsonProperty("width")
    private final Integer width;

    Column(final Builder builder) {

        // A missing field name becomes the empty string so the header fallback below never yields
        // null.
        this.fieldName = builder.fieldName == null ? "" : builder.fieldName;
        // The header defaults to the field name. For example, fieldName("price") with no header
        // gives header "price", and setting neither gives "" for both.
        this.header = builder.header == null ? this.fieldName : builder.header;
        this.foregroundColor = builder.foregroundColor;
        this.backgroundColor = builder.backgroundColor;
        this.width = builder.width;
    }

    public String getHeader() {
        return header;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Integer getWidth() {
        return width;
    }

    /**
     * The setters store values without any checks; defaults for field name and header are applied
     * only in the Column constructor.
     */
    public static class Builder {
        private String header;
        private String fieldName;
        private String foregroundColor;
        private String backgroundColor;
        private Integer width;

        public Builder header(final String header) {
            this.header = header;
            return this;
        }

        public Builder fieldName(final String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder foregroundColor(final String color) {
            this.foregroundColor = color;
            return this;
        }

        public Builder backgroundColor(final String color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder width(final int width) {
            this.width = width;
            return this;
        }

        Column build() {
            return new Column(this);
        }
    }
}
