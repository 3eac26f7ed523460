package com.ixrevel.glue.office.spreadsheets;

/**
 * B is the concrete builder, returned from each call for chaining.
 */
public interface ColumnsBuilder<B extends ColumnsBuilder<B>> {
  /**
   * @param path    the path to the field for the column values
   * @param options the column configuration
   */
  B column(String path, ColumnOptions.Builder options);

  B column(String path, String header);
}
