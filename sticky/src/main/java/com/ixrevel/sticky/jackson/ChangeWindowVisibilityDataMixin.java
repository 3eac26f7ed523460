/*
 * Maps ChangeWindowVisibilityData to and from JSON, using the key isVisible on both the creator
 * and the getter so written output matches the constructor parameter.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.sticky.windows.ChangeWindowVisibilityData;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link ChangeWindowVisibilityData} class.
 *
 */
public abstract class ChangeWindowVisibilityDataMixin extends ChangeWindowVisibilityData {
    @JsonCreator
    public ChangeWindowVisibilityDataMixin(@JsonProperty("localId") String localId,
                                           @JsonProperty("applicationId") String applicationId,
                                           @JsonProperty("isVisible") boolean isVisible) {
        super(localId, applicationId, isVisible);
    }

    /**
     * Without the rename this getter would be written as visible. The bare JsonInclude means
     * ALWAYS, so false is still written under the NON_DEFAULT inclusion that JsonFactory sets.
     */
    @Override
    @JsonInclude
    @JsonProperty("isVisible")
    public boolean isVisible() {
        return super.isVisible();
    }
}
