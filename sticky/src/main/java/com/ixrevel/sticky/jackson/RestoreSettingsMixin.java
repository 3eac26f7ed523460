/*
 * Gives Jackson a creator for RestoreOptions from the keys skipOffset, groupId and groupZOrder.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.sticky.config.RestoreOptions;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link RestoreOptions} class.
 *
 */
public abstract class RestoreSettingsMixin extends RestoreOptions {
    /**
     * skipOffset is a Boolean, so an absent key stays null rather than false, while an absent
     * groupZOrder becomes 0.
     */
    @JsonCreator
    public RestoreSettingsMixin(
            @JsonProperty("skipOffset") final Boolean skipOffset,
            @JsonProperty("groupId") final String groupId,
            @JsonProperty("groupZOrder") final int groupZOrder) {
        super(skipOffset, groupId, groupZOrder);
    }
}
