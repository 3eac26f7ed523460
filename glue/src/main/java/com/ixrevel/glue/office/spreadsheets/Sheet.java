/*
 * An asynchronous handle to a sheet of rows of type T. It can open the sheet, change rows, change
 * columns while also editing rows, and register a change handler.
 */
package com.ixrevel.glue.office.spreadsheets;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface Sheet<T> extends AsynchronousCloseable {
  CompletionStage<?> open();

  CompletionStage<?> changeData(Consumer<RowsBuilder<T, ?>> rows);

  /**
   * Adapts a consumer that only edits columns to the two-argument form and ignores the rows
   * builder.
   */
  default CompletionStage<?> changeColumns(Consumer<ColumnsBuilder<?>> columns) {
    return changeColumns((c, r) -> columns.accept(c));
  }

  CompletionStage<?> changeColumns(BiConsumer<ColumnsBuilder<?>, RowsBuilder<T, ?>> columns);

  AsynchronousCloseable onChange(SheetChangeHandler<T> handler);
}
