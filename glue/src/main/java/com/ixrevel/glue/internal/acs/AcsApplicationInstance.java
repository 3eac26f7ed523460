/*
 * Represents one running application known to the ACS service through the interop layer, holding
 * its id, name, configuration and, once known, its interop Instance. Two futures carry its
 * lifecycle: onReady completes when ready(Instance) records the instance, and onClose completes
 * when stopped() or failed(Throwable) is called or when a stop request sent by closeAsync
 * finishes. Equality and hashing use all four data fields.
 */
package com.ixrevel.glue.internal.acs;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

final class AcsApplicationInstance implements ApplicationInstance {
    private final CompletableFuture<Instance> onReady = new CompletableFuture<>();
    private final CompletableFuture<Void> onClose = new CompletableFuture<>();
    private final Interop interop;
    private final String id;
    private final String name;
    private final Map<String, Object> configuration;
    /**
     * Null until it is given by the constructor or by ready(Instance); because it is part of
     * equals and hashCode, both can change after ready(Instance) assigns it.
     */
    private @Nullable Instance instance;

    AcsApplicationInstance(Interop interop, String id, String name, Map<String, Object> configuration, @Nullable Instance instance) {
        this.interop = Check.notNull(interop, "interop");
        this.id = Check.notNull(id, "id");
        this.name = Check.notNull(name, "name");
        this.configuration = Check.notNull(configuration, "configuration");
        this.instance = instance;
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
        // Returns a read-only view, so later changes to the map passed to the constructor still
        // show through it.
        return Collections.unmodifiableMap(configuration);
    }

    @Override
    public Optional<Instance> getInstance() {
        return Optional.ofNullable(instance);
    }

    @Override
    public CompletableFuture<Instance> ready() {
        return onReady;
    }

    @Override
    public CompletionStage<Void> onClose() {
        return onClose;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // Once onClose is done, no request is sent and the settled future is returned; each call
        // made before then sends its own stop request.
        if (!onClose.isDone()) {
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("Id", id);
            args.put("Name", name);
            interop.invoke(AgmMethodNames.STOP_APPLICATION, args)
                    .whenComplete((r, ex) -> {
                        // A reply counts as success only when no exception occurred and its status
                        // reports success; a failed status without a message becomes a
                        // GlueException reading "stop failed".
                        if (ex == null && r.getStatus().isSuccess()) {
                            stopped();
                        } else {
                            if (ex == null) {
                                String msg = r.getStatus().message().orElse("stop failed");
                                ex = new GlueException(msg);
                            }

                            failed(ex);
                        }
                    });
        }
        return onClose;
    }

    void ready(Instance instance) {
        // The field is set before onReady completes, so code run on completion already sees
        // getInstance() present.
        this.instance = Check.notNull(instance, "instance");
        onReady.complete(instance);
    }

    void stopped() {
        onClose.complete(null);
    }

    void failed(Throwable ex) {
        onClose.completeExceptionally(ex);
    }

    @Override
    public String toString() {
        return name + '/' + id + " on " + instance + " with " + configuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AcsApplicationInstance that = (AcsApplicationInstance) o;
        return id.equals(that.id) && name.equals(that.name)
                && Objects.equals(configuration, that.configuration)
                && Objects.equals(instance, that.instance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, configuration, instance);
    }
}
