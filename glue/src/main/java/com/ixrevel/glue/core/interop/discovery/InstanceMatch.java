package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Defines the criteria for matching {@link Instance}.
 * <p>
 * An {@link Instance} is characterized by three key properties:
 * <ul>
 * <li>{@link Instance#getApplication()}</li>
 * <li>{@link Instance#getUser()}</li>
 * <li>{@link Instance#getMachine()}</li>
 * </ul>
 * To test if an {@link Instance} meets the specific property criteria is done through a {@link Predicate}.
 * <p>
 * In addition it is possible to match against instance properties using a query.
 * <p>
 * The same criteria are applicable to discover {@link com.ixrevel.glue.core.interop.ServerMethod}, which can be done by further
 * customizing the {@link MethodMatch}.
 */
public final class InstanceMatch {
    /**
     * Each criterion is a predicate over one property. The builder's defaults accept any value, so
     * an unset criterion never rejects.
     */
    private final Predicate<String> application;
    private final Predicate<String> user;
    private final Predicate<String> machine;
    private final Map<String, Object> query;
    private final boolean localOnly;

    /**
     * The query map is kept by reference, not copied, so changes the caller makes to that map
     * later also change what this match accepts.
     */
    private InstanceMatch(Builder<?> builder) {
        this.application = builder.application;
        this.user = builder.user;
        this.machine = builder.machine;
        this.localOnly = builder.localOnly;
        this.query = builder.query;
    }

    /**
     * Requires equal application, user and machine and an empty query. localOnly keeps its default
     * of true, so only local instances with those properties match.
     */
    static InstanceMatch of(Instance instance) {
        return new Builder<>()
                .application(instance.getApplication())
                .user(instance.getUser())
                .machine(instance.getMachine())
                .build();
    }

    /**
     * Returns if the given {@link Instance} matches the defined criteria.
     * <p>
     * An {@link Instance} is considered to match the criteria of this {@link InstanceMatch} when all of the following conditions are satisfied:
     *
     * <ul>
     * <li>{@link Instance#getApplication()} matches the specified application predicate</li>
     * <li>{@link Instance#getUser()} matches the specified user predicate</li>
     * <li>{@link Instance#getMachine()} matches the specified machine predicate</li>
     * <li>{@link Instance#isLocal()} is <code>true</code> or the local-only option is <code>false</code></li>
     * <li>{@link Instance#matches(Map) Instance matches} the specified properties.</li>
     * </ul>
     *
     * @param instance the {@link Instance} to test
     * @return if the given {@link Instance} matches the defined criteria
     */
    public boolean matches(Instance instance) {
        // The checks short-circuit in this order, so the instance query is evaluated only after
        // every property predicate and the locality check pass.
        return application.test(instance.getApplication())
                && user.test(instance.getUser())
                && machine.test(instance.getMachine())
                && matchLocal(localOnly, instance.isLocal())
                && testQuery(query, instance);
    }

    /**
     * Shared with MethodMatch. With localOnly false, everything passes. With localOnly true, only
     * local entries pass.
     */
    static boolean matchLocal(boolean localOnly, boolean isLocal) {
        return !localOnly || isLocal;
    }

    private static boolean testQuery(Map<String, Object> query, Instance instance) {
        return instance.matches(query);
    }

    /**
     * A {@link InstanceMatch} builder class that allows finer customizations of the match criteria.
     * <p>
     * When no configuration callbacks are defined, the {@link InstanceMatch.Builder} instance produces
     * {@link InstanceMatch} that matches all local {@link Instance}s.
     *
     * @param <B> the concrete CRTP builder type
     */
    public static class Builder<B extends Builder<?>> {

        /**
         * Set to accept-all predicates and an empty query by the protected constructor, so build()
         * never sees an unset criterion.
         */
        private Predicate<String> application;
        private Predicate<String> user;
        private Predicate<String> machine;
        private Map<String, Object> query;
        /**
         * True by default, so a builder with no further calls matches only local instances.
         */
        private boolean localOnly = true;

        /**
         * Creates a {@link InstanceMatch.Builder}.
         */
        protected Builder() {
            this(app -> true, usr -> true, mach -> true, Collections.emptyMap());
        }

        private Builder(Predicate<String> application, Predicate<String> user, Predicate<String> machine, Map<String, Object> query) {
            this.application = application;
            this.user = user;
            this.machine = machine;
            this.query = query;
        }

        /**
         * Sets a match to the {@link Instance#getApplication() application}.
         * <p>
         * A shortcut for {@link #application(Predicate)} with an equality predicate.
         *
         * @param application the desired application
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B application(@Nullable String application) {
            // Uses Objects.equals, so a null argument matches instances whose application is null.
            // The user and machine shortcuts call equals on the instance's value instead.
            return application(app -> Objects.equals(app, application));
        }

        /**
         * Sets a predicate for the target instance {@link Instance#getApplication() application}.
         *
         * @param application the {@link Instance#getApplication() application} predicate
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B application(Predicate<String> application) {
            this.application = Check.notNull(application, "application");
            return self();
        }

        /**
         * Sets a {@link Instance#matches(Map) Instance query} the target instance must satisfy.
         *
         * @param query the instance query predicate
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B query(Map<String, Object> query) {
            this.query = Check.notNull(query, "query");
            return self();
        }

        /**
         * Returns this {@link InstanceMatch.Builder}.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            // The cast is unchecked because of erasure. It holds only when a subclass declares
            // itself as B, as ServerQuery does.
            return (B) this;
        }

        /**
         * Sets a match to the {@link Instance#getUser() user}.
         * <p>
         * A shortcut for {@link #user(Predicate)} with an equality predicate.
         *
         * @param user the desired user
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B user(String user) {
            // A null argument here never matches a non-null user, because equals on a string
            // returns false for null.
            return user(usr -> usr.equals(user));
        }

        /**
         * Sets a predicate for the target instance {@link Instance#getUser() user}.
         *
         * @param user the {@link Instance#getUser() user} predicate
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B user(Predicate<String> user) {
            this.user = Check.notNull(user, "user");
            return self();
        }

        /**
         * Sets a match to the {@link Instance#getMachine() machine}.
         * <p>
         * A shortcut for {@link #machine(Predicate)} with an equality predicate.
         *
         * @param machine the desired machine
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B machine(String machine) {
            return machine(mach -> mach.equals(machine));
        }

        /**
         * Sets a predicate for the target instance {@link Instance#getMachine() machine}.
         *
         * @param machine the {@link Instance#getMachine() machine} predicate
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B machine(Predicate<String> machine) {
            this.machine = Check.notNull(machine, "machine");
            return self();
        }

        /**
         * Sets if only {@link Instance} from the current instance will be matched.
         * <p>
         * When <code>true</code> only {@link Instance} from the current (local) instance are matched.
         * <p>
         * When <code>false</code> both local and external {@link Instance} may match.
         * <p>
         * <b>Note:</b> By default this option is set to <code>true</code>.
         *
         * @param localOnly if only local {@link Instance} are matched
         * @return this {@link InstanceMatch.Builder} for further configuration
         */
        public B localOnly(boolean localOnly) {
            this.localOnly = localOnly;
            return self();
        }

        /**
         * @return a {@link InstanceMatch} based on this {@link InstanceMatch.Builder}'s configuration
         */
        public InstanceMatch build() {
            // Builds a snapshot of the current predicates and flag. Later setter calls on this
            // builder do not affect it, but the query map is shared.
            return new InstanceMatch(this);
        }

        /**
         * Creates a {@link Predicate} view of this {@link InstanceMatch.Builder}.
         *
         * @return the created {@link Predicate} view
         */
        public Predicate<Instance> asMatchPredicate() {
            // Builds a fresh InstanceMatch on every test. The predicate therefore follows changes
            // made to this builder after it was created, and it allocates per call.
            return i -> build().matches(i);
        }
    }
}
