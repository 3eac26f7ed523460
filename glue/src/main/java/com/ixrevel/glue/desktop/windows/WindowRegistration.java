package com.ixrevel.glue.desktop.windows;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

/**
 * Defines a registration for a native window.
 */
public final class WindowRegistration {

    /**
     * Never null after construction; the builder checks the handle only at build().
     */
    private final WindowHandle<?> handle;
    /**
     * Null only when withInstanceId() was never called, since that setter rejects null.
     */
    private final String instanceId;

    private WindowRegistration(Builder builder) {
        this.handle = Check.notNull(builder.handle, "handle");
        this.instanceId = builder.instanceId;
    }

    /**
     * Returns the handle of the registered native window.
     *
     * @return the window handle.
     */
    public WindowHandle<?> getHandle() {
        return this.handle;
    }

    /**
     * Returns the instance ID to assign to the native window.
     *
     * @return the instance id.
     */
    @Nullable
    public String getInstanceId() {
        return this.instanceId;
    }

    /**
     * Instantiates the window registration with the specified handle.
     *
     * @param handle the handle of the native window.
     * @return a new registration instance.
     */
    public static WindowRegistration forHandle(final WindowHandle<?> handle) {
        // Builds a registration that has no instance ID.
        return WindowRegistration.builder(handle).build();
    }

    /**
     * Instantiates a new builder
     *
     * @param handle the handle of the native window.
     * @return a new builder.
     */
    public static Builder builder(WindowHandle<?> handle) {
        return new Builder(handle);
    }

    public static class Builder {
        private WindowHandle<?> handle;
        private String instanceId;

        /**
         * Accepts a null handle; build() then fails unless withHandle() supplies one first.
         */
        protected Builder(final WindowHandle<?> handle) {
            this.handle = handle;
        }

        /**
         * Sets the handle of the native window.
         *
         * @param handle the window handle.
         * @return the updated builder.
         */
        public Builder withHandle(WindowHandle<?> handle) {
            // Replaces the handle given to builder(); the last value set wins.
            this.handle = handle;
            return this;
        }

        /**
         * Sets the instance ID of the native window.
         *
         * @param instanceId The instance ID.
         * @return the updated builder.
         */
        public Builder withInstanceId(final String instanceId) {
            this.instanceId = Check.notNull(instanceId, "instanceId");
            return this;
        }

        /**
         * Builds a new instance of the window registration.
         *
         * @return a new registration instance.
         */
        public WindowRegistration build() {
            return new WindowRegistration(this);
        }
    }
}
