/*
 * Exposes the Metrics API by pairing an always-present FeaturePublisher with an optional
 * ClickStreamPublisher, both built on the same peer and scheduler. Click-stream recording exists
 * only when an enhancer function is supplied. Without one, start and stop do nothing and only
 * feature metrics are sent.
 */
package com.ixrevel.glue.internal.metrics;

import com.ixrevel.glue.core.metrics.Metrics;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.metrics.MetricsPeer;
import com.ixrevel.glue.internal.metrics.clickstream.ClickStreamPublisher;
import com.ixrevel.glue.internal.metrics.features.FeaturePublisher;

import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;

import reactor.core.scheduler.Scheduler;

public class DefaultMetrics implements Metrics {
    private final FeaturePublisher featurePublisher;

    private final ClickStreamPublisher clickStreamPublisher;

    /**
     * Fixed at construction. When false, clickStreamPublisher is null, and this flag is what keeps
     * start and stop from touching it.
     */
    private final boolean clickStreamEnabled;

    public DefaultMetrics(MetricsPeer peer, Scheduler scheduler, @Nullable BiFunction<?, ?, String> enhancerFunction) {

        // The enhancer's presence alone switches click-stream recording on; a null enhancer means
        // no AWT listener is ever installed.
        this.clickStreamEnabled = enhancerFunction != null;

        this.featurePublisher = new FeaturePublisher(peer, scheduler);
        this.clickStreamPublisher = clickStreamEnabled ? new ClickStreamPublisher(peer, scheduler, enhancerFunction) : null;
    }

    public void start() {
        if (clickStreamEnabled) {
            this.clickStreamPublisher.start();
        }
    }

    public void stop() {
        if (clickStreamEnabled) {
            this.clickStreamPublisher.stop();
        }
    }

    @Override
    public CompletionStage<Void> featureMetric(String feature, String action, @Nullable String payload) {
        // Feature metrics go straight to FeaturePublisher.publish, whose result is adapted to a
        // CompletionStage through toFuture; start does not need to have been called first.
        return featurePublisher
                .publish(feature, action, payload)
                .toFuture();
    }
}
