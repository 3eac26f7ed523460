/*
 * Gives Instance its JSON shape through a mix-in registered by InteropModule. On writing, id and
 * pid keep those names and the extra map is flattened into top-level properties. On reading,
 * Jackson fills the Builder: known properties through its with-methods, all others through the
 * any-setter. build() then replays everything onto a real Instance.Builder.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonDeserialize(builder = InstanceMixIn.Builder.class)
public abstract class InstanceMixIn {

    /**
     * Mix-in members are matched to Instance's by name, so these fields must keep the names of
     * Instance's own fields.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("pid")
    private String pid;

    /**
     * Each entry becomes a top-level property, mirroring the builder's any-setter so extras
     * survive a write-then-read round trip.
     */
    @JsonAnyGetter
    public abstract Map<String, Object> getExtra();

    @JsonPOJOBuilder
    public static class Builder {
        private Instance.Builder delegate;

        private String id;
        @Nullable
        private String application;

        @Nullable
        private String user;

        @Nullable
        private String machine;

        @Nullable
        private Long pid;

        /**
         * LinkedHashMap keeps unknown properties in arrival order, so build() hands them to the
         * delegate in that same order.
         */
        private Map<String, Object> extra = new LinkedHashMap<>();

        public Builder withId(String id) {
            this.id = Check.notEmpty(id, "id");
            return this;
        }

        public Builder withApplication(String application) {
            this.application = Check.notEmpty(application, "application");
            return this;
        }

        public Builder withUser(String user) {
            this.user = user;
            return this;
        }

        public Builder withMachine(String machine) {
            this.machine = machine;
            return this;
        }

        public Builder withPid(long pid) {
            this.pid = Check.notNegative(pid, "pid");
            return this;
        }

        /**
         * Receives every JSON property that no with-method claims; a repeated name overwrites the
         * earlier value.
         */
        @JsonAnySetter
        public Builder with(String name, Object value) {
            extra.put(name, value);
            return this;
        }

        public Instance build() {
            // The id goes into the constructor, and the other values are copied over one by one
            // afterwards.
            delegate = new Instance.Builder(id) {};
            delegate.withPid(pid);
            delegate.withMachine(machine);
            delegate.withUser(user);
            delegate.withApplication(application);
            extra.forEach(delegate::with);
            return delegate.build();
        }
    }
}
