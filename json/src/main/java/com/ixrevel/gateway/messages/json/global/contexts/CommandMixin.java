package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;

/**
 * Picks the command class from its existing "type" field, which the command writes itself through
 * getType.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ContextDelta.SetCommand.class, name = CommandTypeSerialization.SET),
    @JsonSubTypes.Type(value = ContextDelta.RemoveCommand.class, name = CommandTypeSerialization.REMOVE)
})
public abstract class CommandMixin {
}
