/*
 * ApplicationInstance whose interop Instance is fixed at construction and whose readiness follows
 * the onStart future. ready() completes once onStart() is completed and then yields that fixed
 * instance, ignoring the value it was completed with. Configuration, onClose and closeAsync throw
 * UnsupportedOperationException.
 */
package com.ixrevel.glue.internal.acs;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.internal.core.Check;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

final class PendingInstance implements ApplicationInstance {
    private final CompletableFuture<ApplicationInstance> onStart = new CompletableFuture<>();
    private final String  name;
    private final String id;
    private final Instance instance;

    /**
     * Only instance is checked for null; name and id are stored as given.
     */
    public PendingInstance(String name, String id, Instance instance) {
        this.name = name;
        this.id = id;
        this.instance = Check.notNull(instance, "instance");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Instance> getInstance() {
        // Always present, since the instance is non-null from construction.
        return Optional.of(instance());
    }

    @Override
    public CompletionStage<Void> onClose() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletionStage<Instance> ready() {
        return onStart().thenApply(i -> instance());
    }

    CompletableFuture<ApplicationInstance> onStart() {
        return onStart;
    }

    Instance instance() {
        return instance;
    }
}
