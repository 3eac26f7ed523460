/*
 * Reads and writes ContextDelta.RemoveCommand as a JSON object whose single path field feeds the
 * constructor and is written back by getPath.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;

public class RemoveCommandMixin extends ContextDelta.RemoveCommand {
    @JsonCreator
    public RemoveCommandMixin(@JsonProperty("path") String path) {
        super(path);
    }

    @JsonProperty("path")
    @Override
    public String getPath() {
        return super.getPath();
    }
}
