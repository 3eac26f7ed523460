package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.Scheduler;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Defines the criteria for querying {@link ServerMethod ServerMethods}.
 *
 * @param <R> the expected {@link ServerMethod}'s return type
 */
public class MethodQuery<R> extends MethodMatch.Builder<MethodQuery<R>> {

    /**
     * Used only to type invocation results and stream events, never to filter methods.
     */
    private final ReifiedType<R> returnType;
    private Predicate<Instance> instance;
    @Nullable
    private BiConsumer<ServerMethod, Boolean> listener;

    /**
     * Defaults are any name, no object types, no metadata and any server. localOnly stays true
     * from the superclass.
     */
    MethodQuery(ReifiedType<R> returnType) {
        this(returnType, n -> true, Collections.emptySet(), Collections.emptyMap(), i -> true);
    }

    private MethodQuery(ReifiedType<R> returnType, Predicate<String> name, Set<String> objectTypes, Map<String, Object> metadata, Predicate<Instance> instance) {
        super(name, objectTypes, metadata);
        this.returnType = returnType;
        this.instance = instance;
    }

    /**
     * Sets a match to the {@link ServerMethod#getInstance() server instance}.
     * <p>
     * A shortcut for {@link #server(Predicate)} with {@link InstanceMatch#of(Instance)}.
     * <p>
     * This call completely replaces any previous match set.
     *
     * @param instance the {@link ServerMethod#getInstance() server instance} {@link Instance} match
     * @return this {@link MethodQuery} for further configuration
     */
    public MethodQuery<R> server(Instance instance) {
        // Equal application, user and machine, local only, and an empty query, as built by
        // InstanceMatch.of.
        return server(InstanceMatch.of(Check.notNull(instance, "instance"))::matches);
    }

    /**
     * Sets a match to the {@link ServerMethod#getInstance() server instance}.
     * <p>
     * A shortcut for {@link #server(Predicate)} with {@link InstanceMatch.Builder#build()}.
     * <p>
     * This call completely replaces any previous match set.
     *
     * @param instance the {@link ServerMethod#getInstance() server instance} {@link InstanceMatch.Builder}
     * @return this {@link MethodQuery} for further configuration
     */
    public MethodQuery<R> server(InstanceMatch.Builder<?> instance) {
        // The builder is built now. Later changes to it are ignored, apart from changes to its
        // shared query map.
        return server(instance.build()::matches);
    }

    /**
     * Sets a match to the {@link ServerMethod#getInstance() server instance}.
     * <p>
     * This call completely replaces any previous match set.
     *
     * @param predicate the {@link ServerMethod#getInstance() server instance} predicate
     * @return this {@link MethodQuery} for further configuration
     */
    public MethodQuery<R> server(Predicate<Instance> predicate) {
        this.instance = Check.notNull(predicate, "predicate");
        return self();
    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    MethodQuery<R> listener(BiConsumer<ServerMethod, Boolean> listener) {
        this.listener = Check.notNull(listener, "listener");
        return self();
    }

    /**
     * Creates a {@link MethodSearch} based on the defined search criteria.
     * <p>
     * <b>Note:</b>
     * Remember to eventually dispose the returned resource using {@link Search#closeAsync()}.
     *
     * @param interop   the {@link Interop} instance to scan
     * @param scheduler the {@link Scheduler} used to sequence query processing
     * @param timeout   how long to wait for a matching {@link ServerMethod} to appear
     * @return the {@link Search} used to iterate over results
     */
    public MethodSearch<R> in(Interop interop, Scheduler scheduler, Duration timeout) {
        // The server predicate is taken now, so a later server(...) call on this query does not
        // change searches already created from it.
        final Predicate<Instance> instance = this.instance;
        final Predicate<ServerMethod> server = m -> instance.test(m.getInstance());
        // Object types and metadata are copied at this point, so later builder calls do not change
        // this search's method criteria.
        final MethodMatch match = new MethodMatch(this);
        final Predicate<ServerMethod> method = candidate -> match.matches(candidate);
        // The method criteria run before the server predicate. The listener may still be null.
        return new MethodSearch<>(interop, scheduler, timeout, listener, returnType, method.and(server));
    }

}
