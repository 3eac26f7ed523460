/*
 * Identifies the application that sends messages. The id must be non-null and non-empty, or the
 * constructor throws IllegalArgumentException. A null type becomes ApplicationType.DEFAULT, so
 * getType never returns null.
 */
package com.ixrevel.sticky.windows;

import java.util.Optional;

public final class ApplicationData {

    private final String id;
    private final ApplicationType type;

    public ApplicationData(String id) {
        this(id, null);
    }

    public ApplicationData(String id, ApplicationType type) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id must not be null or empty");
        }
        this.id = id;
        this.type = Optional.ofNullable(type).orElse(ApplicationType.DEFAULT);
    }

    public String getId() {
        return id;
    }

    public ApplicationType getType() {
        return type;
    }
}
