/*
 * Value type for an agm method definition, with ten fields fixed at construction and no setters.
 * Builder collects eight of those fields through chained setters, and build passes them to the
 * constructor in its parameter order.
 */
package com.ixrevel.gateway.messages.agm;

import java.util.List;
import java.util.Map;

/**
 * A method as registered with, and announced by, the gateway.
 */
public class Method {
    private final String id;
    private final String name;
    private final String displayName;
    private final String description;
    /**
     * Boxed so it can be null, which is what Builder always produces.
     */
    private final Integer version;
    private final Map<String, Object> flags;
    private final List<String> objectTypes;
    private final String inputSignature;
    private final String resultSignature;
    private final String restrictions;

    /**
     * Stores each argument as given, with no checks or copies, so the flags map and objectTypes
     * list stay shared with the caller; any argument may be null.
     */
    public Method(String id, String name, String displayName, String description, Integer version, Map<String, Object> flags,
                  List<String> objectTypes, String inputSignature, String resultSignature, String restrictions) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.version = version;
        this.flags = flags;
        this.objectTypes = objectTypes;
        this.inputSignature = inputSignature;
        this.resultSignature = resultSignature;
        this.restrictions = restrictions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getVersion() {
        return version;
    }

    public Map<String, Object> getFlags() {
        return flags;
    }

    public List<String> getObjectTypes() {
        return objectTypes;
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public String getResultSignature() {
        return resultSignature;
    }

    public String getRestrictions() {
        return restrictions;
    }

    /**
     * Each call returns a fresh builder whose fields all start null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Version and restrictions are left null.
     */
    public static class Builder {
        private String id;
        private String name;
        private String displayName;
        private String description;
        private Map<String, Object> flags;
        private List<String> objectTypes;
        private String inputSignature;
        private String resultSignature;

        /**
         * Private, so builder() is the only way to get one.
         */
        private Builder() {
        }

        /**
         * Each setter overwrites its field and returns the same builder for chaining; calling one
         * twice keeps the last value.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder flags(Map<String, Object> flags) {
            this.flags = flags;
            return this;
        }

        public Builder objectTypes(List<String> objectTypes) {
            this.objectTypes = objectTypes;
            return this;
        }

        public Builder inputSignature(String inputSignature) {
            this.inputSignature = inputSignature;
            return this;
        }

        public Builder resultSignature(String resultSignature) {
            this.resultSignature = resultSignature;
            return this;
        }

        /**
         * Can be called repeatedly, each time making a new Method from the current fields. For
         * example, builder().id("m1").name("M").build() gives id m1, name M and every other field
         * null.
         */
        public Method build() {
            return new Method(id, name, displayName, description, null, flags, objectTypes, inputSignature, resultSignature, null);
        }
    }
}
