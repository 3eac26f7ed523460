/*
 * Validates a sheet change asynchronously and returns the errors it found. compose puts a
 * synchronous step before validation, and valid() accepts every change.
 */
package com.ixrevel.glue.office.spreadsheets;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

@FunctionalInterface
public interface SheetChangeHandler<T> {
  CompletionStage<Collection<ValidationError>> onChange(SheetChange<T> change);

  default SheetChangeHandler<T> compose(Consumer<SheetChange<T>> before) {
    return change -> {
      // If before throws, onChange is never called and the exception reaches the caller.
      before.accept(change);
      return onChange(change);
    };
  }

  static <T> SheetChangeHandler<T> valid() {
    // An empty set signals that there are no errors.
    return change -> CompletableFuture.completedFuture(Collections.emptySet());
  }
}
