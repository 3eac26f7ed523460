/*
 * Lets Jackson read a ContextDelta through a builder and annotates how the delta types are
 * written. Each JSON field added, updated, removed, reset or commands goes to its with-method, and
 * build chooses the kind of delta from what was set: reset wins over commands, which win over
 * plain changes.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.NullSerializer;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonDeserialize(builder = ContextDeltaMixin.Builder.class)
public abstract class ContextDeltaMixin extends ContextDelta {
    @JsonPOJOBuilder
    static final class Builder extends ContextDelta.BuilderBase {
        /**
         * Defaults are empty, so a field missing from the JSON or given as null still yields an
         * empty collection rather than null.
         */
        private Map<String, Object> added = Collections.emptyMap();
        private Map<String, Object> updated = Collections.emptyMap();
        private Set<String> removed = Collections.emptySet();
        /**
         * Stays null unless the JSON has a reset object; null is what keeps build off the reset
         * branch.
         */
        private Map<String, Object> reset;
        private List<ContextDelta.Command> commands = Collections.emptyList();

        Builder withAdded(final Map<String, Object> added) {
            if (added != null) {
                // Wraps the map Jackson passed in as a read-only view; the entries are not copied.
                this.added = Collections.unmodifiableMap(added);
            }
            return this;
        }

        protected Map<String, Object> copyAdded() {
            return added;
        }

        Builder withUpdated(final Map<String, Object> updated) {
            if (updated != null) {
                this.updated = Collections.unmodifiableMap(updated);
            }

            return this;
        }

        protected Map<String, Object> copyUpdated() {
            return updated;
        }

        Builder withRemoved(final Set<String> removed) {
            if (removed != null) {
                this.removed = Collections.unmodifiableSet(removed);
            }
            return this;
        }

        Builder withReset(final Map<String, Object> reset) {
            // Unlike the other setters, a null here clears an earlier reset, because null is the
            // value build checks.
            this.reset = reset == null ? null : Collections.unmodifiableMap(reset);
            return this;
        }

        Builder withCommands(final List<Command> commands) {
            if (commands != null) {
                this.commands = Collections.unmodifiableList(commands);
            }
            return this;
        }

        protected Set<String> copyRemoved() {
            return removed;
        }

        protected List<ContextDelta.Command> copyCommands() {
            return commands;
        }

        /**
         * Example: {"reset":{},"commands":[...]} takes the reset branch because an empty map is
         * still non-null; {"commands":[{"path":"a"}]} calls updatePaths; {"added":{"a":1}} falls
         * through to update.
         */
        public ContextDelta build() {
            if (reset != null) {
                return reset(reset);
            }
            if (commands != null && !commands.isEmpty()) {
                return updatePaths();
            }

            return update();
        }
    }

    public abstract class Update {
        /**
         * An empty command list is left out of the output.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public abstract List<Command> getCommands();

        /**
         * Written as JSON null whatever value is returned.
         */
        @JsonSerialize(using = NullSerializer.class)
        public boolean isReset() {
            return false;
        }
    }

    public abstract class Reset {
        @JsonIgnore
        public boolean isReset() {
            return false;
        }

        /**
         * The data is written under the key reset, while isReset is left out.
         */
        @JsonProperty("reset")
        public abstract Map<String, Object> getData();
    }
}
