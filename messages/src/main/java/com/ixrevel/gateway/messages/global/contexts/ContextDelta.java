package com.ixrevel.gateway.messages.global.contexts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A change to a context's data: either a Reset that replaces all of it, or an Update of top-level
 * keys (added, updated, removed) followed by commands on dot-separated paths.
 */
public abstract class ContextDelta {

    protected ContextDelta() {
    }

    public abstract boolean isReset();

    /**
     * A null map resets to empty data.
     */
    public static ContextDelta reset(Map<String, Object> data) {
        return new Reset(data == null ? Collections.emptyMap() : data);
    }

    /**
     * Starts an update against the data as it is now, which decides whether a key is added or
     * updated.
     */
    public static Builder from(Map<String, Object> current) {
        return new Builder(current);
    }

    public static class Reset extends ContextDelta {
        private final Map<String, Object> data;

        private Reset(Map<String, Object> data) {
            this.data = data;
        }

        public Map<String, Object> getData() {
            return data;
        }

        @Override
        public boolean isReset() {
            return true;
        }
    }

    public static class Update extends ContextDelta {
        private final Map<String, Object> added;
        private final Map<String, Object> updated;
        private final Set<String> removed;
        private final List<Command> commands;

        private Update(Map<String, Object> added, Map<String, Object> updated, Set<String> removed, List<Command> commands) {
            this.added = added;
            this.updated = updated;
            this.removed = removed;
            this.commands = commands;
        }

        public Map<String, Object> getAdded() {
            return added;
        }

        public Map<String, Object> getUpdated() {
            return updated;
        }

        public Set<String> getRemoved() {
            return removed;
        }

        public List<Command> getCommands() {
            return commands;
        }

        @Override
        public boolean isReset() {
            return false;
        }

        /**
         * Returns new data; the old map and the maps nested in it are left unchanged.
         */
        public Map<String, Object> apply(Map<String, Object> old) {
            final Map<String, Object> result = new LinkedHashMap<>(old);
            result.putAll(added);
            result.putAll(updated);
            removed.forEach(result::remove);
            commands.forEach(command -> apply(result, command));
            return result;
        }

        @SuppressWarnings("unchecked")
        private static void apply(Map<String, Object> data, Command command) {
            final String[] keys = command.getPath().split("\\.");
            Map<String, Object> parent = data;
            for (int i = 0; i < keys.length - 1; i++) {
                final Object child = parent.get(keys[i]);
                if (!(child instanceof Map) && command.getType() == Command.Type.REMOVE) {
                    return;
                }
                // Maps on the path are copied, so data shared with the old value is not changed.
                final Map<String, Object> copy = child instanceof Map
                    ? new LinkedHashMap<>((Map<String, Object>) child)
                    : new LinkedHashMap<>();
                parent.put(keys[i], copy);
                parent = copy;
            }
            if (command instanceof SetCommand) {
                parent.put(keys[keys.length - 1], ((SetCommand) command).getValue());
            } else {
                parent.remove(keys[keys.length - 1]);
            }
        }
    }

    public abstract static class Command {
        public enum Type {
            SET,
            REMOVE
        }

        private final String path;

        protected Command(String path) {
            this.path = path;
        }

        public abstract Type getType();

        public String getPath() {
            return path;
        }
    }

    public static class SetCommand extends Command {
        private final Object value;

        public SetCommand(String path, Object value) {
            super(path);
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public Type getType() {
            return Type.SET;
        }
    }

    public static class RemoveCommand extends Command {
        public RemoveCommand(String path) {
            super(path);
        }

        @Override
        public Type getType() {
            return Type.REMOVE;
        }
    }

    /**
     * Builds an Update from whatever the subclass collected.
     */
    public abstract static class BuilderBase {
        protected BuilderBase() {
        }

        protected abstract Map<String, Object> copyAdded();

        protected abstract Map<String, Object> copyUpdated();

        protected abstract Set<String> copyRemoved();

        protected abstract List<Command> copyCommands();

        /**
         * Top-level changes only; collected commands are left out.
         */
        public ContextDelta update() {
            return new Update(copyAdded(), copyUpdated(), copyRemoved(), Collections.emptyList());
        }

        public ContextDelta updatePaths() {
            return new Update(copyAdded(), copyUpdated(), copyRemoved(), copyCommands());
        }
    }

    public static class Builder extends BuilderBase {
        private final Map<String, Object> current;
        private final Map<String, Object> added = new LinkedHashMap<>();
        private final Map<String, Object> updated = new LinkedHashMap<>();
        private final Set<String> removed = new LinkedHashSet<>();
        private final List<Command> commands = new ArrayList<>();

        private Builder(Map<String, Object> current) {
            this.current = current == null ? Collections.emptyMap() : current;
        }

        /**
         * Sets a top-level key; a null value removes it. The last call for a key wins.
         */
        public Builder set(String key, Object value) {
            added.remove(key);
            updated.remove(key);
            removed.remove(key);
            if (value == null) {
                removed.add(key);
            } else if (current.containsKey(key)) {
                updated.put(key, value);
            } else {
                added.put(key, value);
            }
            return this;
        }

        /**
         * Sets a value at a dot-separated path, creating the maps on the way; a null value removes
         * it.
         */
        public Builder setPath(String path, Object value) {
            commands.add(value == null ? new RemoveCommand(path) : new SetCommand(path, value));
            return this;
        }

        @Override
        protected Map<String, Object> copyAdded() {
            return new LinkedHashMap<>(added);
        }

        @Override
        protected Map<String, Object> copyUpdated() {
            return new LinkedHashMap<>(updated);
        }

        @Override
        protected Set<String> copyRemoved() {
            return new LinkedHashSet<>(removed);
        }

        @Override
        protected List<Command> copyCommands() {
            return new ArrayList<>(commands);
        }
    }
}
