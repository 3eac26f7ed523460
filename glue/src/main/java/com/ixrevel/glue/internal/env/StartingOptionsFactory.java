/*
 * Reads startup settings from two named variables through an injected lookup function and parses
 * their JSON into StartingOptions or StartingContext. Parsing uses one shared JsonFactory with
 * GdModule registered. Each environment reader tries its own variable first and then the other
 * one. startingContextFromInterop calls a remote method and falls back to the environment readers
 * when that call gives nothing usable. The constructor checks once which variables are present,
 * and the config-mode flag comes from that check.
 */
package com.ixrevel.glue.internal.env;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResponse;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Optionals;
import com.ixrevel.glue.internal.json.GdModule;
import com.ixrevel.sticky.jackson.JsonFactory;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartingOptionsFactory {

    public static final String GD_STARTING_OPTIONS = "_GD_STARTING_OPTIONS_";
    public static final String GD_STARTING_CONTEXT = "_GD_STARTING_CONTEXT_";
    static final String GD_STARTING_CONTEXT_AGM_METHOD = "T42.ACS.OnClientConnected";

    private static final Logger logger = LoggerFactory.getLogger(StartingOptionsFactory.class);

    /**
     * Built once in the static block and shared by the static parse methods and all instances, so
     * every conversion uses the same mapper setup.
     */
    private static final JsonFactory factory;
    static {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new GdModule());
        factory = new JsonFactory(mapper);
    }

    private final Function<String, String> extractor;
    private final boolean configModeInterop;

    public StartingOptionsFactory() {
        // By default the lookup reads process environment variables through the
        // CommandLineArgumentContextSupport wrapper.
        this(CommandLineArgumentContextSupport.wrap(System::getenv));
    }

    public StartingOptionsFactory(Function<String, String> extractor) {
        this.extractor = extractor;

        final String options = extractor.apply(GD_STARTING_OPTIONS);
        final String context = extractor.apply(GD_STARTING_CONTEXT);
        // True only when the options variable is set and the context variable is not. For example,
        // both set gives false, and only options set gives true.
        this.configModeInterop = options != null && context == null;

        logger.debug("config mode: interop? {}, options set: {}, context set: {}", this.configModeInterop,
                options != null, context != null);
    }

    /**
     * The returned future is completed by the handler on success and on failure alike, always with
     * the fallback result when the call fails.
     */
    CompletableFuture<Optional<StartingContext>> startingContextFromInterop(final Interop interop) {
        if (logger.isDebugEnabled())
            logger.debug("Retrieving StartingContext from interop via method {}.", GD_STARTING_CONTEXT_AGM_METHOD);

        final CompletableFuture<Optional<StartingContext>> startingContext = new CompletableFuture<>();

        interop.invoke(GD_STARTING_CONTEXT_AGM_METHOD, Collections.emptyMap())
                .whenComplete((r, e) -> {
                    // fromJson returns null on a parse error, and map turns that null into an
                    // empty Optional. So a malformed reply leads to the environment fallback just
                    // as a null or empty reply does.
                    Optional<StartingContext> result = Optionals.<StartingContext>or(
                            Optional.ofNullable(r).flatMap(MethodInvocationResponse::getReturned)
                                    .map(factory::serialize)
                                    .map(json -> fromJson(json, StartingContext.class)),
                            this::startingContextFromEnvironment); //fall back to the environment when interop yields nothing

                    // The result is computed before the error is checked, so on failure the
                    // warning logs whatever the environment fallback produced.
                    if (e != null) {
                        logger.warn("Failed to fetch StartingContext via AGM. Final result for the starting context is: {}", result);
                    } else {
                        logger.info("Found StartingContext. Applying.");
                    }

                    startingContext.complete(result);
                });

        return startingContext;
    }

    public Optional<StartingOptions> startingOptionsFromEnvironment() {
        // Both variables are parsed as StartingOptions here, with the options variable taking
        // priority.
        return Optionals.or(Optional.ofNullable(deserializeVariable(GD_STARTING_OPTIONS, StartingOptions.class)),
                () -> Optional.ofNullable(deserializeVariable(GD_STARTING_CONTEXT, StartingOptions.class))); //fall back to the other variable
    }

    public Optional<StartingContext> startingContextFromEnvironment() {
        // Mirrors startingOptionsFromEnvironment but gives the context variable priority and
        // parses into StartingContext.
        return Optionals.or(Optional.ofNullable(deserializeVariable(GD_STARTING_CONTEXT, StartingContext.class)),
                () -> Optional.ofNullable(deserializeVariable(GD_STARTING_OPTIONS, StartingContext.class))); //fall back to the other variable
    }

    public StartingOptions getEmptyOptions() {
        // Parses an empty JSON object, so every field keeps its deserialization default; a parse
        // failure yields null.
        return fromJson("{}", StartingOptions.class);
    }


    public static StartingOptions parseOptions(Object options) {
        // Converts any object, such as a map received over interop, by serializing it to JSON and
        // reading it back as the target type; returns null if that fails.
        return fromJson(factory.serialize(options), StartingOptions.class);
    }

    public static StartingContext parseContext(Object context) {
        return fromJson(factory.serialize(context), StartingContext.class);
    }

    public boolean isConfigModeInterop() {
        return configModeInterop;
    }

    private static <T> T fromJson(String json, Class<T> target) {
        try {
            // Every exception from the emptiness check or from deserialization is caught, logged
            // and turned into null, so callers never see it thrown.
            return factory.deserialize(Check.notEmpty(json, "json"), target);
        } catch (Exception ex) {
            logger.error("Unable to retrieve starting context from json {}", json, ex);
            return null;
        }
    }

    private <T> T deserializeVariable(String environmentVariable, Class<T> target) {
        if (logger.isDebugEnabled())
            logger.debug("Retrieving {} from environment variable {}", target.getSimpleName(), environmentVariable);

        // Returns null both when the variable is unset and when its value fails to parse; callers
        // wrap the result in Optional.ofNullable.
        return Optional.ofNullable(extractor.apply(environmentVariable))
                .map(json -> fromJson(json, target))
                .orElseGet(() -> {
                    logger.debug("Environment variable {} is empty", environmentVariable);
                    return null;
                });

    }
}
