package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Defines the criteria for matching {@link ServerMethod ServerMethods}.
 */
public class MethodMatch {

    /**
     * The name is always a predicate, and it is shared with the builder. Object types and metadata
     * are private copies.
     */
    private final Predicate<String> name;
    private final Set<String> objectTypes;
    private final Map<String, Object> metadata;
    @Nullable
    private final Boolean supportsStreaming;
    private final boolean localOnly;

    /**
     * Object types and metadata are cloned, so changes made to the builder after construction do
     * not alter this match.
     */
    MethodMatch(MethodMatch.Builder<?> builder) {
        name = builder.name;
        objectTypes = builder.copyObjectTypes();
        metadata = builder.copyMetadata();
        supportsStreaming = builder.supportsStreaming;
        localOnly = builder.localOnly;
    }

    /**
     * Returns if the given {@link ServerMethod} matches the defined criteria.
     * <p>
     * The {@link ServerMethod} is considered to match the criteria of this {@link MethodMatch} when all of the following conditions are satisfied:
     *
     * <ul>
     * <li>{@link MethodDefinition#getName()} matches the specified method predicate</li>
     * <li>{@link MethodDefinition#getObjectTypes()} matches the specified object types</li>
     * <li>{@link MethodDefinition#getMetadata()} matches the specified metadata</li>
     * <li>{@link ServerMethod#isSupportsStreaming()} matches the specified streaming support</li>
     * <li>the method's instance is local or the local-only option is <code>false</code></li>
     * </ul>
     *
     * @param method the {@link ServerMethod} to test
     * @return if the given {@link ServerMethod} matches the defined criteria
     */
    public boolean matches(ServerMethod method) {
        // Short-circuits: the definition is checked first, then streaming, then locality, so later
        // checks run only when earlier ones pass.
        return matchDefinition(method.getDefinition())
                && matchStreamingSupport(method.isSupportsStreaming())
                && InstanceMatch.matchLocal(localOnly, method.getInstance().isLocal());
    }

    private boolean matchDefinition(MethodDefinition definition) {
        return matchName(definition.getName())
                && matchObjectTypes(definition.getObjectTypes())
                && matchMetadata(definition.getMetadata());
    }

    private boolean matchName(String name) {
        return this.name.test(name);
    }

    /**
     * With no object types configured, every method passes.
     */
    private boolean matchObjectTypes(Set<String> objectTypes) {
        return this.objectTypes.stream()
                .allMatch(objectTypes::contains);
    }

    /**
     * The method's metadata must contain only configured keys with equal values, and configured
     * keys the method lacks are ignored. For example, with configured {a=1, b=2}, {a=1} matches,
     * {a=1, c=3} fails on the leftover c, and {a=2} fails on the value.
     */
    private boolean matchMetadata(Map<String, Object> metadata) {
        if (this.metadata.isEmpty()) {
            return true;
        }

        // Working on a copy keeps removals away from the definition's own metadata map.
        final Map<String, Object> fields = new HashMap<>(metadata);
        // A one-element array because the lambda cannot assign a local variable.
        final boolean[] match = {true};
        this.metadata.forEach((name, value) -> {
            if (fields.containsKey(name)) {
                // remove(key, value) removes only on an equal value and returns false otherwise.
                // Once false, the && skips further removals, and the result stays false.
                match[0] = match[0] && fields.remove(name, value);
            }
        });

        return match[0] && fields.isEmpty();
    }

    private boolean matchStreamingSupport(boolean supportsStreaming) {
        // A null flag means streaming support is not checked. Otherwise the Boolean is unboxed and
        // compared by value.
        return this.supportsStreaming == null || this.supportsStreaming == supportsStreaming;
    }

    /**
     * A {@link MethodMatch} builder class that allows finer customizations of the match criteria.
     * <p>
     * When no configuration callbacks are defined, the {@link Builder} instance produces {@link MethodMatch}
     * that matches all local {@link ServerMethod ServerMethods}.
     *
     * @param <B> the concrete CRTP builder type
     */
    public static class Builder<B extends Builder<B>> {

        /**
         * Concrete LinkedHashSet and LinkedHashMap types keep insertion order and give the clone()
         * used by the copy methods.
         */
        private Predicate<String> name;
        private LinkedHashSet<String> objectTypes;
        private LinkedHashMap<String, Object> metadata;
        @Nullable
        private Boolean supportsStreaming;
        /**
         * True by default, so only local methods match unless this is changed.
         */
        private boolean localOnly = true;

        /**
         * Creates a {@link Builder}.
         */
        protected Builder(Predicate<String> name, Set<String> objectTypes, Map<String, Object> metadata) {
            // The given collections are copied, so the caller may keep changing its own set and
            // map. The name is stored as given.
            this.name = name;
            this.objectTypes = new LinkedHashSet<>(objectTypes);
            this.metadata = new LinkedHashMap<>(metadata);
        }

        /**
         * Sets a match to the {@link ServerMethod} name.
         * <p>
         * A shortcut for {@link #name(Predicate)} with an equality predicate.
         *
         * @param name the desired method name
         * @return this {@link Builder} for further configuration
         */
        public B name(String name) {
            // Calls equals on the method's name, so a null argument never matches.
            return name(n -> n.equals(name));
        }

        /**
         * Sets a match to the {@link ServerMethod} name matching the given regex.
         * <p>
         * A shortcut for {@link #name(Predicate)} with a <code>Predicate</code> that checks if the pattern
         * {@link Pattern#matches(String, CharSequence) matches}.
         *
         * @param regex the regular expression to which this pattern is to be compiled to
         * @return this {@link Builder} for further configuration
         */
        public B nameMatches(String regex) {
            // Compiles the pattern once here rather than on every test.
            return nameMatches(Pattern.compile(Check.notNull(regex, "regex")));
        }

        /**
         * Sets a match to the {@link ServerMethod} name matching the given pattern.
         * <p>
         * A shortcut for {@link #name(Predicate)} with a <code>Predicate</code> that checks if the pattern
         * {@link Pattern#matcher(CharSequence) matches}.
         *
         * @param pattern the compiled regular expression pattern
         * @return this {@link Builder} for further configuration
         */
        public B nameMatches(Pattern pattern) {
            Check.notNull(pattern, "pattern");
            // matches() requires the whole name to match. The pattern "get" does not accept
            // "getData".
            return name(n -> pattern.matcher(n).matches());
        }

        /**
         * Sets a predicate for the target {@link MethodDefinition#getName() ServerMethod name}.
         *
         * @param name the {@link MethodDefinition#getName() method name} predicate
         * @return this {@link Builder} for further configuration
         */
        public B name(Predicate<String> name) {
            this.name = Check.notNull(name, "name");
            return self();
        }

        /**
         * Sets a {@link ServerMethod#isSupportsStreaming() supportsStreaming} flag the target
         * {@link ServerMethod} must have.
         * <p>
         * A shortcut for {@link #supportsStreaming(boolean)} with <code>true</code>.
         *
         * @return this {@link Builder} for further configuration
         */
        public B supportsStreaming() {
            return supportsStreaming(true);
        }

        /**
         * Sets a {@link ServerMethod#isSupportsStreaming() supportsStreaming} flag the target
         * {@link ServerMethod} must have.
         *
         * @param supportsStreaming if the target {@link ServerMethod} should support streaming or not
         * @return this {@link Builder} for further configuration
         */
        public B supportsStreaming(boolean supportsStreaming) {
            // No setter takes a null, so once set the flag cannot return to "any" on this builder.
            this.supportsStreaming = supportsStreaming;
            return self();
        }

        /**
         * Sets if only {@link ServerMethod} from the current instance will be matched.
         * <p>
         * When <code>true</code> only {@link ServerMethod} from the current (local) instance are matched.
         * <p>
         * When <code>false</code> both local and external {@link ServerMethod} may match.
         * <p>
         * <b>Note:</b> By default this option is set to <code>true</code>.
         *
         * @param localOnly if only local {@link ServerMethod} are matched
         * @return this {@link Builder} for further configuration
         */
        public B localOnly(boolean localOnly) {
            this.localOnly = localOnly;
            return self();
        }

        protected Set<String> copyObjectTypes() {
            // A shallow copy of strings. The cast is unchecked because clone() returns Object.
            return (Set<String>) objectTypes.clone();
        }

        protected Map<String, Object> copyMetadata() {
            // A shallow copy: the metadata values themselves are shared with the builder.
            return (Map<String, Object>) metadata.clone();
        }

        /**
         * Returns this {@link MethodMatch.Builder}.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }
    }

}
