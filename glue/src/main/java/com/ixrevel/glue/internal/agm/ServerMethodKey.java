/*
 * Immutable value key that pairs a non-null instance with a non-null method id. Two keys are
 * equal, and hash alike, exactly when both parts are equal, so the class suits use as a map key.
 */
package com.ixrevel.glue.internal.agm;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Check;

import java.util.Objects;

public final class ServerMethodKey {
    private final Instance instance;
    private final String methodId;

    public ServerMethodKey(Instance instance, String methodId) {
        this.instance = Check.notNull(instance, "instance");
        this.methodId = Check.notNull(methodId, "methodId");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerMethodKey that = (ServerMethodKey) o;
        return Objects.equals(instance, that.instance) &&
                Objects.equals(methodId, that.methodId);
    }

    @Override
    public int hashCode() {
        // Hashes both fields, matching equals, so equal keys always produce the same hash code.
        return Objects.hash(instance, methodId);
    }

    @Override
    public String toString() {
        return "ServerMethodKey{" +
                "instance" + instance +
                ", methodId:'" + methodId + '\'' +
                '}';
    }

    public Instance getInstance() {
        return instance;
    }

    public String getMethodId() {
        return methodId;
    }
}
