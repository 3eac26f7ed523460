/*
 * Maps Method to JSON with ten keys, from id and name through input_signature, result_signature
 * and restrictions; the creator reads them in constructor order and the getters write them under
 * the same names. Because MethodsAddedMixin declares its list as List<Method>, each element of
 * that list goes through this mapping when both mix-ins are registered.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Method;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;
import java.util.Map;

/**
 * Maps Method, the element type of the methods lists in MethodsAdded and RegisterRequest.
 */
public abstract class MethodMixin extends Method implements GatewayMessageMixin {
    /**
     * version is an Integer, so an absent key gives null rather than 0. flags and object_types
     * likewise arrive as null when missing.
     */
    @JsonCreator
    public MethodMixin(@JsonProperty("id") String id,
                       @JsonProperty("name") String name,
                       @JsonProperty("display_name") String displayName,
                       @JsonProperty("description") String description,
                       @JsonProperty("version") Integer version,
                       @JsonProperty("flags") Map<String, Object> flags,
                       @JsonProperty("object_types") List<String> objectTypes,
                       @JsonProperty("input_signature") String inputSignature,
                       @JsonProperty("result_signature") String resultSignature,
                       @JsonProperty("restrictions") String restrictions) {
        super(id, name, displayName, description, version, flags, objectTypes, inputSignature, resultSignature, restrictions);
    }

    @Override
    @JsonProperty("id")
    public abstract String getId();

    @Override
    @JsonProperty("name")
    public abstract String getName();

    @Override
    @JsonProperty("display_name")
    public abstract String getDisplayName();

    @Override
    @JsonProperty("description")
    public abstract String getDescription();

    /**
     * Returning Integer rather than int lets a Method with no version be written with a null
     * version instead of 0.
     */
    @Override
    @JsonProperty("version")
    public abstract Integer getVersion();

    /**
     * flags is an open map of untyped values, so nested JSON objects come back as maps and no flag
     * names are checked here.
     */
    @Override
    @JsonProperty("flags")
    public abstract Map<String, Object> getFlags();

    @Override
    @JsonProperty("object_types")
    public abstract List<String> getObjectTypes();

    /**
     * Both signatures are carried as opaque strings; nothing here parses or validates them.
     */
    @Override
    @JsonProperty("input_signature")
    public abstract String getInputSignature();

    @Override
    @JsonProperty("result_signature")
    public abstract String getResultSignature();

    @Override
    @JsonProperty("restrictions")
    public abstract String getRestrictions();
}
