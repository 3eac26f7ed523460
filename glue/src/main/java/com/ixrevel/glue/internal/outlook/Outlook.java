/*
 * Implements Mail by asking a remote method over interop to create an email item, then asking
 * another method to show the created item. compose lets the caller fill a builder and turns the
 * builder into the argument map. The value returned by the create call is passed unchanged as the
 * show call's arguments. Any failure status or missing return value becomes a failed stage
 * carrying a GlueException.
 */
package com.ixrevel.glue.internal.outlook;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.office.mail.Mail;
import com.ixrevel.glue.office.mail.NewEmailOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

public class Outlook implements Mail {
    private final Interop interop;

    private static final String OUTLOOK_CREATE_ITEM = "T42.Outlook.CreateItem";
    private static final String OUTLOOK_SHOW_ITEM = "T42.Outlook.ShowItem";

    public Outlook(final Interop interop) {
        this.interop = interop;
    }

    static final class EmailBuilder extends NewEmailOptions.Builder<EmailBuilder> {

        /**
         * Wraps to and cc each as a one-element array holding a map with one "emails" entry; the
         * body is sent under "bodyHtml".
         */
        Map<String, Object> buildValue() {
            Map<String, Object> emailOptions = new HashMap<>();
            emailOptions.put("to", new Object[]{Collections.singletonMap("emails", to)});
            emailOptions.put("cc", new Object[]{Collections.singletonMap("emails", cc)});
            emailOptions.put("subject", subject);
            emailOptions.put("bodyHtml", body);

            return emailOptions;
        }
    }

    @Override
    public CompletionStage<?> compose(final Consumer<NewEmailOptions.Builder<?>> options) {
        EmailBuilder builder = new EmailBuilder();
        options.accept(builder);

        Map<String, Object> callArgs = new HashMap<>();
        callArgs.put("itemType", "email");
        callArgs.put("t42value", builder.buildValue());

        return interop.invoke(OUTLOOK_CREATE_ITEM, callArgs)
            .thenCompose(result -> {
                // A non-success status fails the stage with the status message, or with a null
                // message if the status has none.
                if(!result.getStatus().isSuccess()) {
                    return CompletableFutures.failedFuture(new GlueException(result.getStatus().message().orElse(null)));
                }

                // The created item's returned value is forwarded as the show call's arguments; if
                // the create call returned nothing, the stage fails instead.
                return result.getReturned()
                    .map(r -> interop.invoke(OUTLOOK_SHOW_ITEM, r))
                    .orElse(CompletableFutures.failedFuture(new GlueException("Response from email creation is missing a return value")));
            });
    }
}
