/*
 * Contract for the object behind one window: change* methods request a change and return a stage,
 * get* and is* methods return a current value, and update* methods take a new value. In
 * InteropWindow the change* methods back the public commands, each update* method is called with a
 * reported change before its event is emitted, and the getters feed the initial event given to a
 * new listener. Closing comes from AsynchronousCloseable.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.desktop.windows.ButtonOptions;
import com.ixrevel.glue.desktop.windows.PreventClosingOptions;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowClosingEventHandler;
import com.ixrevel.glue.desktop.windows.WindowState;
import com.ixrevel.glue.internal.channels.ChannelKey;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

public interface InternalWindowPeer
    extends AsynchronousCloseable
{

    /**
     * Also used by InteropWindow to build the window's swId channel key.
     */
    String windowId();

    CompletionStage<?> changeChannel(@Nullable String channel);

    Optional<ChannelKey> channelKey();

    CompletionStage<AsynchronousCloseable> addClosingHandler(WindowClosingEventHandler handler);

    CompletionStage<List<PreventClosingOptions>> processOnClosing();

    /* window buttons */

    CompletionStage<?> addFrameButton(String id, ButtonOptions options);

    CompletionStage<?> removeFrameButton(String id);

    CompletionStage<?> resetButtons(WindowButtons buttons);

    CompletionStage<WindowButtons> getButtons();

    /* Bounds */

    CompletionStage<?> changeBounds(InternalBounds bounds);

    InternalBounds getBounds();

    void updateBounds(InternalBounds bounds);

    /* Title */

    CompletionStage<?> changeTitle(String title);

    String getTitle();

    void updateTitle(String title);

    /* Window visibility */

    CompletionStage<?> changeVisibility(boolean visible);

    boolean isVisible();

    void updateVisibility(boolean visible);

    /* State */

    CompletionStage<?> changeState(@Nullable WindowState state);

    /**
     * InteropWindow treats a null result as no state to report and gives a new state listener no
     * initial event.
     */
    WindowState getState();

    void updateState(WindowState state);

    /* Collapse */

    boolean isCollapsed();

    void updateCollapsed(boolean collapsed);

    /**
     * InteropWindow passes true to collapse, false to expand and null to toggle.
     */
    CompletionStage<?> changeCollapsed(@Nullable Boolean collapsed);

    /* Focus */

    CompletionStage<?> requestFocus();

    boolean isFocused();

    void updateFocus(boolean focused);

    /* Context */

    CompletionStage<?> changeContext(Map<String, Object> map);

    Map<String, Object> getContext();

    void updateContext(Map<String, Object> map);

    void completeClose();
}
