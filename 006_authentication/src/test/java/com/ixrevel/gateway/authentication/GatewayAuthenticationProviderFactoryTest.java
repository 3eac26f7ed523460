package com.ixrevel.gateway.authentication;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GatewayAuthenticationProviderFactoryTest {

    @Test
    void findsARegisteredProviderByName() {
        assertInstanceOf(NoneGatewayAuthenticationProvider.class, GatewayAuthenticationProviderFactory.createProvider("NONE"));
        assertThrows(IllegalArgumentException.class, () -> GatewayAuthenticationProviderFactory.createProvider("unknown"));
    }
}
