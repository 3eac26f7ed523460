/*
 * Resolves a provider by name. A null or blank name yields the built-in NONE provider; otherwise
 * the providers registered through ServiceLoader are searched, and an unknown name is an error.
 */
package com.ixrevel.gateway.authentication;

import java.util.ServiceLoader;

public class GatewayAuthenticationProviderFactory {

    public static GatewayAuthenticationProvider createProvider(final String name) {
        // Whitespace-only names such as "  " count as blank, so no service lookup happens.
        if (name == null || name.trim().isEmpty()) {
            return new NoneGatewayAuthenticationProvider();
        }

        ServiceLoader<GatewayAuthenticationProvider> providers = ServiceLoader.load(GatewayAuthenticationProvider.class);
        for (GatewayAuthenticationProvider provider : providers) {
            // The match is exact and case-sensitive, and the first matching provider in loader
            // order wins.
            if (name.equals(provider.name())) {
                return provider;
            }
        }

        throw new IllegalArgumentException("No GatewayAuthenticationProvider registered for name " + name);
    }
}
