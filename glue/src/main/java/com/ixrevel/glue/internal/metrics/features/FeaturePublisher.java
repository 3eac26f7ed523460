/*
 * Publishes feature-usage records (a feature, an action and an optional payload) as values of one
 * object-typed metric through a MetricsPeer. The constructor prepares a deferred, cached
 * definition of that metric with three string fields, and every publish call chains its value
 * after it. The definition is sent on the first subscription only, and later publishes replay its
 * outcome. A failed definition is replayed too, so later publishes fail the same way. Results are
 * delivered on the scheduler given to the constructor.
 */
package com.ixrevel.glue.internal.metrics.features;

import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.metrics.MetricsPeer;

import java.util.LinkedHashMap;
import java.util.Map;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public class FeaturePublisher {

  static final String FEATURE_METRIC_NAME = "/App/reporting/features";
  private final MetricsPeer peer;
  private final Scheduler scheduler;
  private final Mono<Void> featureMetricDefined;

  public FeaturePublisher(MetricsPeer peer, Scheduler scheduler) {
    this.peer = Check.notNull(peer, "peer");
    this.scheduler = Check.notNull(scheduler, "scheduler");

    // defer keeps the definition from being sent at construction time, and cache() makes all later
    // subscribers share one defineMetric call.
    featureMetricDefined = Mono.defer(() -> {
      Map<String, MetricDefinition> composite = new LinkedHashMap<>();
      composite.put("feature", new MetricDefinition("feature", MetricType.STRING, null, null));
      composite.put("action", new MetricDefinition("action", MetricType.STRING, null, null));
      composite.put("payload", new MetricDefinition("payload", MetricType.STRING, null, null));
      return peer.defineMetric(FEATURE_METRIC_NAME, MetricType.OBJECT, composite);
    }).cache();
  }

  /**
   * The timestamp is read when this method is called, not when the returned Mono is subscribed.
   */
  public Mono<Void> publish(String feature, String action, @Nullable String payload) {
    return publish(System.currentTimeMillis(), feature, action, payload);
  }

  public Mono<Void> publish(long timestamp, String feature, String action, @Nullable String payload) {
    // Both checks run eagerly at call time, before anything is subscribed; payload alone may be
    // null and is put into the map as a null value.
    Check.notEmpty(feature, "feature");
    Check.notEmpty(action, "action");
    // The value is built and sent only after the shared definition completes, and downstream
    // signals are then moved onto the scheduler.
    return featureMetricDefined.then(
        Mono.defer(() -> {
          Map<String, String> compositeValue = new LinkedHashMap<>();
          compositeValue.put("feature", feature);
          compositeValue.put("action", action);
          compositeValue.put("payload", payload);
          return peer.publishValue(FEATURE_METRIC_NAME, compositeValue, timestamp);
        })
    ).publishOn(scheduler);
  }
}
