package com.ixrevel.sticky.config;

import java.util.EnumSet;
import java.util.UUID;

/**
 * Options of a window registered with the sticky-windows agent. Built only from a {@link Builder};
 * unset builder values become defaults here, as in {@link ScreenPlacement}.
 */
public class Options {
    private final String id;
    private final String title;
    private final boolean showLink;
    private final String linkId;
    private final Boolean readOnlyLink;
    private final WindowType windowType;
    private final boolean sticky;
    private final Boolean configuredSticky;
    private final EnumSet<StandardButtons> standardButtons;
    private final Placement placement;
    private final boolean alwaysOnTop;

    protected Options(Builder builder) {
        // Without an id (or with a null one) the window gets a new random id. Options.builder(copy)
        // carries the id over, so it stays the same through copies.
        id = builder.id == null ? UUID.randomUUID().toString() : builder.id;
        title = builder.title;
        showLink = builder.showLink;
        linkId = builder.linkId;
        readOnlyLink = builder.readOnlyLink;
        windowType = builder.windowType == null ? WindowType.DEFAULT : builder.windowType;
        // configuredSticky stays null when not configured. An unset sticky falls back to it, then to true.
        configuredSticky = builder.configuredSticky;
        sticky = builder.sticky != null ? builder.sticky : configuredSticky == null || configuredSticky;
        standardButtons = builder.standardButtons == null ? EnumSet.copyOf(StandardButtons.DEFAULT)
                                                          : EnumSet.copyOf(builder.standardButtons);
        // No placement stays null; the window manager then applies a default ScreenPlacement.
        placement = builder.placement;
        alwaysOnTop = builder.alwaysOnTop;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder holding every value of {@code options}, id included.
     */
    public static Builder builder(Options options) {
        Builder builder = new Builder();
        builder.id = options.id;
        builder.title = options.title;
        builder.showLink = options.showLink;
        builder.linkId = options.linkId;
        builder.readOnlyLink = options.readOnlyLink;
        builder.windowType = options.windowType;
        builder.sticky = options.sticky;
        builder.configuredSticky = options.configuredSticky;
        builder.standardButtons = options.standardButtons;
        builder.placement = options.placement;
        builder.alwaysOnTop = options.alwaysOnTop;
        return builder;
    }

    /**
     *  Builder is used to construct an {@link Options} instance
     */
    public static class Builder {
        private String id;
        private String title;
        private boolean showLink;
        private String linkId;
        private Boolean readOnlyLink;
        private WindowType windowType;
        private Boolean sticky;
        private Boolean configuredSticky;
        private EnumSet<StandardButtons> standardButtons;
        private Placement placement;
        private boolean alwaysOnTop;

        public Builder() {
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * @return the title set so far, or null if none was set
         */
        public String getTitle() {
            return title;
        }

        public Builder withShowLink(boolean showLink) {
            this.showLink = showLink;
            return this;
        }

        public Builder withLinkId(String linkId) {
            this.linkId = linkId;
            return this;
        }

        public Builder withReadOnlyLink(Boolean readOnlyLink) {
            this.readOnlyLink = readOnlyLink;
            return this;
        }

        public Builder withWindowType(WindowType windowType) {
            // Null is allowed and makes build use WindowType.DEFAULT.
            this.windowType = windowType;
            return this;
        }

        public Builder withSticky(boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        public Builder withConfiguredSticky(Boolean configuredSticky) {
            this.configuredSticky = configuredSticky;
            return this;
        }

        public Builder withStandardButtons(EnumSet<StandardButtons> standardButtons) {
            // Null is allowed and makes build use StandardButtons.DEFAULT; an empty set means no buttons.
            this.standardButtons = standardButtons;
            return this;
        }

        public Builder withPlacement(Placement placement) {
            this.placement = placement;
            return this;
        }

        public Builder withAlwaysOnTop(boolean alwaysOnTop) {
            this.alwaysOnTop = alwaysOnTop;
            return this;
        }

        public Options build() {
            return new Options(this);
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowLink() {
        return showLink;
    }

    public String getLinkId() {
        return linkId;
    }

    public Boolean isReadOnlyLink() {
        return readOnlyLink;
    }

    public WindowType getType() {
        return windowType;
    }

    public boolean isSticky() {
        return sticky;
    }

    /**
     * @return the configured stickiness, or null when not configured
     */
    public Boolean isConfiguredSticky() {
        return configuredSticky;
    }

    public EnumSet<StandardButtons> getStandardButtons() {
        return EnumSet.copyOf(standardButtons);
    }

    public Placement getPlacement() {
        return placement;
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    @Override
    public String toString() {
        return String.format("Options{id='%s', title='%s', showLink=%s, linkId='%s', readOnlyLink=%s, type=%s, "
                             + "sticky=%s, configuredSticky=%s, standardButtons=%s, placement=%s, alwaysOnTop=%s}", id, title,
                             showLink, linkId, readOnlyLink, windowType, sticky, configuredSticky, standardButtons, placement, alwaysOnTop);
    }
}
