/*
 * Carries a frame button's image, required through Check.notNull, plus an order and tooltip that
 * may be null.
 */
package com.ixrevel.glue.desktop.windows;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

/**
 * Options of a frame button: its image and, optionally, its order and tooltip.
 */
public final class ButtonOptions {
    private final byte[] image;
    @Nullable
    private final Integer order;
    @Nullable
    private final String toolTip;

    public ButtonOptions(byte[] image, @Nullable Integer order, @Nullable String toolTip) {
        this.image = Check.notNull(image, "image");
        this.order = order;
        this.toolTip = toolTip;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * Returns null, not an empty Optional, when no order was given; callers must check before
     * unboxing.
     */
    @Nullable
    public Integer getOrder() {
        return order;
    }

    @Nullable
    public String getToolTip() {
        return toolTip;
    }
}
