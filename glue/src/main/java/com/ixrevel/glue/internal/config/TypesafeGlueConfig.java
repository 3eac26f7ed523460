/*
 * Reads glue options from a Typesafe Config tree, with each option's path as the key. Every typed
 * getter goes through getCached. getCached keeps the first value it reads for a path in a
 * concurrent map, so later reads of that path return the stored object instead of reading the
 * Config again. Loader builds the starting instance from a Config supplier. Its default
 * constructors reload the named resource and take its "glue" subtree.
 */
package com.ixrevel.glue.internal.config;

import com.ixrevel.glue.core.GlueConfig;
import com.ixrevel.glue.internal.core.Check;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;

public class TypesafeGlueConfig implements GlueConfig {

    public static class Loader {

        public Loader() {
            this("glue");
        }

        public Loader(String resourceBasename) {
            // Clearing ConfigFactory's caches first makes load read the resources again rather
            // than return a Config loaded earlier. getConfig throws if the loaded tree has no
            // "glue" path.
            this(() -> { ConfigFactory.invalidateCaches(); return ConfigFactory.load(resourceBasename).getConfig("glue");});
        }

        public Loader(Supplier<Config> loader) {
            this.loader = Check.notNull(loader, "loader");
            // The supplier runs once, here in the constructor, so a load that fails throws from
            // the constructor.
            this.config = new TypesafeGlueConfig(loader.get());
        }

        public TypesafeGlueConfig getInitialConfig(){
            return config;
        }

        private final Supplier<Config> loader;
        private final TypesafeGlueConfig config;
    }


    public TypesafeGlueConfig(Config config) {
        this.config = config;
    }

    @Override
    public boolean isDefined(Option option) {
        // Asks the Config directly and bypasses the cache. Typesafe Config reports false from
        // hasPath for a path whose value is null.
        return config.hasPath(option.path());
    }

    @Override
    public boolean getBoolean(Option option) {
        return getCached(option.path(), config::getBoolean);
    }

    @Override
    public Long getBytes(Option option) {
        return getCached(option.path(), config::getBytes);
    }

    @Override
    public Duration getDuration(Option option) {
        return getCached(option.path(), config::getDuration);
    }

    @Override
    public Integer getInt(Option option) {
        return getCached(option.path(), config::getInt);
    }

    @Override
    public String getString(Option option) {
        return getCached(option.path(), config::getString);
    }

    @Override
    public Object getUnknown(Option option) {
        return getCached(option.path(), config::getAnyRef);
    }

    /**
     * computeIfAbsent runs the lookup only when the path has no entry yet. If the lookup throws,
     * for example on a missing path or a value of the wrong type, nothing is stored and the
     * exception reaches the caller, so the next read tries again.
     */
    private <T> T getCached(String path, Function<String, T> lookup){
        @SuppressWarnings("unchecked")
        T value = (T)cache.computeIfAbsent(path, lookup);
        return value;
    }

    private final Config config;
    private final ConcurrentMap<String, Object> cache = new ConcurrentHashMap<>();
}
