/*
 * Names the three JSON keys used to build an available domain entry. The constructor body is empty
 * because the constructor only carries annotations.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AvailableDomainMixin
{
    /**
     * version is an int, which cannot hold null, so under Jackson's defaults a missing or null
     * version gives 0.
     */
    @JsonCreator
    public AvailableDomainMixin(
        @JsonProperty("uri") String uri,
        @JsonProperty("version") int version,
        @JsonProperty("description") String description) { }
}
