package com.ixrevel.glue.office.spreadsheets;

/**
 * T is the row data type; B is the concrete builder returned for chaining.
 */
public interface RowsBuilder<T, B extends RowsBuilder<T, B>> {
  /**
   * @param row index of the row that is going to be updated
   */
  B row(int row, T data);

  /**
   * Adds a row after the last existing row
   */
  B row(T data);

  B rows(T... data);

  B rows(Iterable<T> data);
}
