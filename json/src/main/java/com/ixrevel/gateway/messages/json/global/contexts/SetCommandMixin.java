package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;

/**
 * Binds the set command's "path" and "value" fields for both reading and writing.
 */
public class SetCommandMixin extends ContextDelta.SetCommand {
    @JsonCreator
    public SetCommandMixin(@JsonProperty("path") String path, @JsonProperty("value") Object value) {
        super(path, value);
    }

    @JsonProperty("path")
    @Override
    public String getPath() {
        return super.getPath();
    }

    /**
     * Written even when null, so every set command carries a value.
     */
    @JsonProperty("value")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @Override
    public Object getValue() {
        return super.getValue();
    }
}
