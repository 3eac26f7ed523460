/*
 * Joins column and row building under one self-typed builder.
 */
package com.ixrevel.glue.office.spreadsheets;

public interface TableBuilder<T, B extends TableBuilder<T, B>> extends ColumnsBuilder<B>, RowsBuilder<T, B> {
}
