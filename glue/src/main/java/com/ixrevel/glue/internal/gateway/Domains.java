/*
 * Finds the domain whose name equals the URI and whose version is at most the given one, returning
 * null when none qualifies.
 */
package com.ixrevel.glue.internal.gateway;

import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Arrays;

public class Domains {

    private Domains() {}
    
    @Nullable
    public static Domain findDomain(String uri, int version) {
        return Arrays.stream(Domain.values())
            .filter(domain -> domain.getDomainName().equals(uri) && domain.getVersion() <= version)
            .findAny()
            .orElse(null);
    }

}
