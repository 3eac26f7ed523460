package com.ixrevel.glue.office.spreadsheets;

/**
 * T matches the sheet's row type; data() yields only the changed rows.
 */
public interface SheetChange<T> {
  /**
   * @return the rows that changed
   */
  Iterable<T> data();
}
