/*
 * Event whose source is the host Glue and which carries a second Glue instance; getHost() returns
 * that source and glue() returns the carried instance, which must not be null.
 */
package com.ixrevel.glue.internal.acs;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.internal.core.Check;

public final class GlueApplicationStartedEvent extends GlueEvent<Glue> {
    private final Glue glue;

    public GlueApplicationStartedEvent(Glue host, Glue glue) {
        super(host);
        this.glue = Check.notNull(glue, "glue");
    }

    public Glue getHost() {
        return super.getSource();
    }

    public Glue glue() {
        return glue;
    }

    @FunctionalInterface
    public interface Listener extends GlueEvent.Listener<GlueApplicationStartedEvent> {
    }
}
