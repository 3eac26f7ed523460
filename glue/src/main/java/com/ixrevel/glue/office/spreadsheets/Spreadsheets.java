package com.ixrevel.glue.office.spreadsheets;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Sheets made by create() hold each row as a map from field name to value, and column paths select
 * from those maps. Availability is reported through status().
 */
public interface Spreadsheets {

  /**
   * Creates a sheet
   *
   * @param configure configures the sheet
   */
  CompletionStage<Sheet<Map<String, Object>>> create(Consumer<SheetOptions.Builder<Map<String, Object>, ?>> configure);

  /**
   * Callback for {@link Spreadsheets#status(StatusSubscriber)}
   */
  @FunctionalInterface
  interface StatusSubscriber {
    /**
     * @param available {@code true} when spreadsheets editing is available
     */
    void onStatusChange(boolean available);
  }

  /**
   * Get notified for the spreadsheets module service status.
   *
   * @param subscriber the subscriber notified of the service status
   * @return a closeable that can be used to cancel the subscription
   */
  CompletionStage<AsynchronousCloseable> status(StatusSubscriber subscriber);
}
