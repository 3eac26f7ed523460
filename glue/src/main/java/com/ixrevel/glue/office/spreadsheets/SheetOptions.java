/*
 * Workbook and worksheet names of a sheet, with a builder that adds these and template names to
 * column and row setup.
 */
package com.ixrevel.glue.office.spreadsheets;

public interface SheetOptions {
  String getWorkbook();

  String getWorksheet();

  interface Builder<T, B extends Builder<T, B>> extends TableBuilder<T, B> {
    B worksheet(String name);

    B workbook(String path);
    
    B templateWorkbook(String path);

    B templateWorksheet(String name);
  }
}
