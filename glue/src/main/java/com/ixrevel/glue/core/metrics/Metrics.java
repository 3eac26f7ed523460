/*
 * Reports a feature metric by category and name, with optional data, and completes without a
 * value.
 */
package com.ixrevel.glue.core.metrics;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.concurrent.CompletionStage;

public interface Metrics {
    CompletionStage<Void> featureMetric(String category, String name, @Nullable String data);
}
