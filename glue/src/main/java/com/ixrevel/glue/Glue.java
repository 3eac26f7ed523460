/*
 * Declares the full desktop client facade. It adds environment strings and window, office,
 * channel, notification, application, layout and intent subcomponents to the core application. Its
 * static builder delegates to Tick42Glue.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.GlueApplication;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.channels.Channels;
import com.ixrevel.glue.desktop.intents.Intents;
import com.ixrevel.glue.desktop.layouts.Layouts;
import com.ixrevel.glue.desktop.notifications.Notifications;
import com.ixrevel.glue.desktop.windows.WindowManager;
import com.ixrevel.glue.internal.Tick42Glue;
import com.ixrevel.glue.office.mail.Mail;
import com.ixrevel.glue.office.spreadsheets.Spreadsheets;

import java.util.function.Consumer;

/**
 * Glue42 application.
 */
public interface Glue extends GlueApplication {


    String version();


    String env();


    String region();


    WindowManager windows();


    Mail outlook();


    Spreadsheets excel();


    Channels channels();


    Notifications notifications();


    ApplicationManager appManager();


    Layouts layouts();


    Intents intents();


    /**
     * Returns the Tick42Glue builder. Callers configure it, then call build or buildAsync to
     * obtain a Glue instance, since B and A resolve to Glue.Builder and Glue.
     */
    static Builder builder() {
        return Tick42Glue.builder();
    }


    /**
     * Glue42 application builder.
     *
     * @see GlueApplication.Builder
     */
    interface Builder extends GlueApplication.Builder<Builder, Glue> {


        /**
         * Do <b>not</b> set starting context.
         */
        Builder disableStartingContext();


        /**
         * Redeclares the inherited setter. B already resolves to Glue.Builder, so chained calls
         * stay on this builder type.
         */
        @Override
        Builder withShutdownRequestListener(Consumer<Glue> listener);

    }

}
