package com.ixrevel.glue.desktop.windows;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.time.Duration;
import java.util.Optional;

/**
 * The {@code WindowOptions} class defines various options that are used when creating windows/tabs.
 * <p>
 * Instances of the class are immutable.
 */
public final class WindowOptions {
    /**
     * Never null once built: the builder defaults it to an empty string, and a null set through
     * title() fails the check in the constructor.
     */
    private final String title;
    /**
     * Null means no explicit channel name. Whether a channel is enabled is tracked separately by
     * channelEnabled.
     */
    @Nullable
    private final String channel;
    private final boolean channelEnabled;
    private final WindowMode mode;
    private final WindowOnTopState onTopState;
    private final WindowButtons windowButtons;

    /**
     * Copies the builder's state, so later builder calls do not change this instance. title, mode
     * and onTopState must be non-null here even though title() and onTopState() accept null, so a
     * bad value surfaces only at build().
     */
    private WindowOptions(Builder<?> builder) {
        this.title = Check.notNull(builder.title, "title");
        this.channel = builder.channel;
        this.channelEnabled = builder.channelEnabled;

        this.mode = Check.notNull(builder.mode, "mode");
        this.onTopState = Check.notNull(builder.onTopState, "onTopState");
        // A null set through windowButtons() falls back to the default buttons instead of failing.
        this.windowButtons = Optional.ofNullable(builder.windowButtons)
                .orElseGet(WindowButtons::defaultButtonOptions);
    }

    /**
     * Returns the title of the created window/tab.
     *
     * @return the title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the channel of the created window/tab, if any.
     *
     * @return the channel.
     */
    public Optional<String> getChannel() {
        return Optional.ofNullable(this.channel);
    }


    /**
     * Returns whether the channel of the created window/tab will be enabled.
     *
     * @return enabled state of the channel.
     */
    public boolean isChannelEnabled() {
        // Can be false while getChannel() still returns a name, since disableChannel() leaves an
        // earlier channel name set.
        return channelEnabled;
    }

    /**
     * Returns the mode of the created tab.
     *
     * @return mode of the created tab.
     */
    public WindowMode getMode() {
        return this.mode;
    }

    /**
     * Returns the onTopState of the created window.
     *
     * @return onTopState of the created window.
     */
    public WindowOnTopState getOnTopState() {
        return this.onTopState;
    }

    /**
     * Returns the window control buttons options.
     *
     * @return window control buttons options.
     */
    public WindowButtons getWindowButtons() {
        return this.windowButtons;
    }

    /**
     * Self-typed builder: B is the concrete subclass, so chained calls keep the subclass's own
     * methods available.
     */
    public abstract static class Builder<B extends Builder<B>> {
        protected final WindowHandle<?> handle;
        protected String title = "";

        @Nullable
        protected String channel;
        /**
         * Defaults to 60 seconds. It is kept on the builder for subclasses and is not copied into
         * WindowOptions.
         */
        protected Duration timeout = Duration.ofSeconds(60);
        protected boolean channelEnabled;
        protected WindowMode mode = WindowMode.TAB;
        protected WindowOnTopState onTopState = WindowOnTopState.NO;
        protected WindowButtons windowButtons = WindowButtons.defaultButtonOptions();

        protected Builder(WindowHandle<?> handle) {
            this.handle = handle;
        }

        /**
         * The unchecked cast holds only if every subclass declares itself as B.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        /**
         * Sets the title of the child window/tab.
         *
         * @param title the title of the window/tab.
         * @return the updated builder.
         */
        public B title(String title) {
            this.title = title;
            return self();
        }

        /**
         * Specifies the operation timeout.
         *
         * @param timeout the timeout.
         * @return the updated builder.
         */
        public B timeout(Duration timeout) {
            // Null and negative durations are rejected here at set time, unlike title() and
            // onTopState(), which are checked only at build().
            this.timeout = Check.notNullOrNegative(timeout, "timeout");
            return self();
        }

        /**
         * Requests that the new instance of the joined window/tab be subscribed to the current channel.
         *
         * @return the updated builder.
         */
        public B channel() {
            this.channelEnabled = true;
            return self();
        }

        /**
         * Requests that the new instance of the joined window/tab be subscribed to the specified {@code channel}.
         *
         * @param channel the channel to subscribe to.
         * @return the updated builder.
         */
        public B channel(String channel) {
            // A null channel leaves the same state as channel(): enabled, with no explicit name.
            this.channelEnabled = true;
            this.channel = channel;
            return self();
        }

        /**
         * Disables the channel
         *
         * @return the updated builder.
         */
        public B disableChannel() {
            // Only clears the flag; a channel name set earlier is kept.
            this.channelEnabled = false;
            return self();
        }

        /**
         * Sets the mode for the joined tab.
         *
         * @param mode mode of joined tab.
         * @return the updated builder.
         */
        public B mode(WindowMode mode) {
            this.mode = Check.notNull(mode, "mode");
            return self();
        }

        /**
         * Sets the onTop state for the joined window. Ignored for tabs.
         *
         * @param onTopState onTop state for the joined window.
         * @return the updated builder.
         */
        public B onTopState(WindowOnTopState onTopState) {
            // Not checked here; a null is rejected later by build().
            this.onTopState = onTopState;
            return self();
        }

        /**
         * Sets the options of the window's control buttons.
         *
         * @param windowButtons the options of the window's control buttons.
         * @return the updated builder.
         */
        public B windowButtons(WindowButtons windowButtons) {
            this.windowButtons = windowButtons;
            return self();
        }

        /**
         * Builds the window options.
         *
         * @return WindowOptions instance.
         */
        public WindowOptions build() {
            return new WindowOptions(this);
        }
    }
}
