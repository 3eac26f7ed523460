/*
 * Collects a notification's settings in a Builder and freezes them on build: the type is fixed
 * when the builder is created, title, description and details method may be set in any order, and
 * actions accumulate in insertion order. Title and type are checked at build, while description
 * and details method may stay null and are exposed as Optional.
 */
package com.ixrevel.glue.desktop.notifications;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Options of a notification. Immutable once built; title and type are required.
 */
public final class NotificationOptions {
    private final String title;
    private final String type;
    @Nullable
    private final String description;
    @Nullable
    private final String detailsMethod;
    private final List<NotificationAction> actions;

    private NotificationOptions(Builder builder) {
        title = Check.notNull(builder.title, "title");
        type = Check.notNull(builder.type, "type");
        description = builder.description;
        detailsMethod = builder.detailsMethod;
        // Copies the builder's list before wrapping it, so actions added to the same builder after
        // build do not appear in options already built.
        actions = Collections.unmodifiableList(new ArrayList<>(builder.actions));
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * The interop method that shows the notification's details.
     */
    public Optional<String> getDetailsMethod() {
        return Optional.ofNullable(detailsMethod);
    }

    public List<NotificationAction> getActions() {
        return actions;
    }

    public static class Builder {
        private final String type;
        private String title;
        private String description;
        private String detailsMethod;
        private final List<NotificationAction> actions = new ArrayList<>();

        public Builder(String type) {
            this.type = type;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withDetailsMethod(String detailsMethod) {
            this.detailsMethod = detailsMethod;
            return this;
        }

        /**
         * Each call appends, so calling it twice with the same action lists it twice; a null
         * action reaches Check.notNull here, at once, not at build.
         */
        public Builder withAction(NotificationAction action) {
            actions.add(Check.notNull(action, "action"));
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
