package com.ixrevel.gateway.windows.authentication;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProviderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowsAuthenticationProviderTest {

    @Test
    void registeredAsAGatewayAuthenticationProvider() {
        // Listed by type without instantiating it: its constructor opens a Windows SSPI context.
        assertTrue(ServiceLoader.load(GatewayAuthenticationProvider.class).stream()
                .anyMatch(provider -> provider.type() == WindowsAuthenticationProvider.class));
    }

    @Test
    @EnabledOnOs(OS.WINDOWS)
    void foundByNameOnWindows() {
        assertInstanceOf(WindowsAuthenticationProvider.class, GatewayAuthenticationProviderFactory.createProvider("win"));
    }
}
