/*
 * Holds bus routing options: an optional routing key and an optional target map. Instances are
 * made only through the nested fluent builder, which collects target entries in its own map. build
 * copies that map into the options, and toBuilder seeds a fresh builder from existing options so
 * they can be changed without altering them.
 */
package com.ixrevel.glue.core.bus;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bus message options.
 * Provides additional information on how message shall be routed.
 */
@SuppressWarnings("unused")
public final class MessageOptions {


    /**
     * Shared options with no routing key and a null target. Bus's two-argument publish and
     * subscribe pass this.
     */
    public static final MessageOptions EMPTY = MessageOptions.builder().build();
    public static MessageOptions forRoutingKey(String routingKey) {
        return builder().withRoutingKey(routingKey).build();
    }
    private final String routingKey;

    private final Map<String, Object> target;


    private MessageOptions(Builder<?> builder) {
        this.routingKey = builder.routingKey;
        // When Check.isEmpty reports the builder's target empty, null is stored, so getTarget
        // gives null rather than an empty map. Otherwise the map is copied, so later builder
        // changes do not reach this object.
        this.target = Check.isEmpty(builder.target) ? null : new LinkedHashMap<>(builder.target);
    }


    @Nullable
    public String getRoutingKey() {
        return routingKey;
    }


    /**
     * Gets target.
     */
    @Nullable
    public Map<String, Object> getTarget() {
        return target;
    }


    /** Creates a builder. */
    public Builder<?> toBuilder() {
        return new Builder<>(this);
    }


    /** Creates a builder. */
    public static Builder<?> builder() {
        return new Builder<>(null);
    }



    /**
     * Fluent-API message-options builder.
     *
     * @param <B> builder type
     */
    public static class Builder<B extends Builder<B>> {


        @Nullable
        private String routingKey;
        private final Map<String, Object> target = new LinkedHashMap<>();


        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }


        protected Builder(@Nullable MessageOptions options) {
            // builder() passes null here, which resets both fields through with.
            with(options);
        }


        /** Sets a routing key. */
        public B withRoutingKey(@Nullable String routingKey) {
            this.routingKey = routingKey;
            return self();
        }


        /** Sets a target. */
        public B withTarget(@Nullable Map<String, Object> target) {
            // Replaces rather than merges. Passing null just clears the target.
            this.target.clear();
            if (target != null) this.target.putAll(target);
            return self();
        }


        public B addTarget(@Nullable Map<String, Object> target) {
            // Merges without overwriting. Existing application A plus {application: B, user: U}
            // yields application A and user U.
            if (target != null) target.forEach(this.target::putIfAbsent);
            return self();
        }


        public B withTargetApplication(String application) {
            // Writes the fixed key into the same target map, overwriting any earlier value for it.
            // The user and machine setters below work the same way.
            this.target.put("application", application);
            return self();
        }


        public B withTargetUser(String user) {
            this.target.put("user", user);
            return self();
        }


        public B withTargetMachine(String machine) {
            this.target.put("machine", machine);
            return self();
        }


        /** Builds-up with given state. */
        public B with(@Nullable MessageOptions options) {
            // Copies both fields from options, or sets the routing key to null and clears the
            // target when options is null.
            return self().withRoutingKey(options == null ? null : options.getRoutingKey()).withTarget(options == null ? null : options.getTarget());
        }


        /** Builds a new object. */
        public MessageOptions build() {
            return new MessageOptions(this);
        }

    }

}
