package com.ixrevel.gateway.windows.authentication;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import org.junit.jupiter.api.Test;

import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowsAuthenticationProviderTest {

    @Test
    void registeredAsAGatewayAuthenticationProvider() {
        // Listed by type without instantiating it: its constructor opens a Windows SSPI context.
        assertTrue(ServiceLoader.load(GatewayAuthenticationProvider.class).stream()
                .anyMatch(provider -> provider.type() == WindowsAuthenticationProvider.class));
    }
}
