/*
 * Builds the JSON text for messages to the agent, each about one window of a single application.
 * The ApplicationData given at construction supplies the application id stamped into every window
 * message, and createApplicationData serializes that object itself. Each create method wraps its
 * arguments in a WindowData subclass and returns the serialized text.
 */
package com.ixrevel.sticky.windows;

import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.jackson.JsonFactory;

public class MessageFactory {

    /**
     * Static, so every MessageFactory in the process serializes through this one instance.
     */
    private static final JsonFactory factory = new JsonFactory();
    private final ApplicationData application;

    public MessageFactory(ApplicationData application) {
        // Rejecting null here means the application.getId calls in the create methods cannot fail
        // on a missing application.
        if (application == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        this.application = application;
    }

    public ApplicationData getApplication() {
        return application;
    }

    public String createApplicationData() {
        return factory.serialize(application);
    }

    public String createAddWindowData(String localId, long handle, String citrixId, Options options) {
        AddWindowData data = new AddWindowData(localId, application.getId(), handle, citrixId, options);
        return factory.serialize(data);
    }

    public String createRemoveWindowData(String localId) {
        RemoveWindowData data = new RemoveWindowData(localId, application.getId());
        return factory.serialize(data);
    }

    public String createChangeWindowBoundsData(String localId, Bounds bounds) {
        ChangeWindowBoundsData data = new ChangeWindowBoundsData(localId, application.getId(), bounds);
        return factory.serialize(data);
    }

    public String createChangeWindowVisibilityData(final String localId, final boolean visible) {
        ChangeWindowVisibilityData data = new ChangeWindowVisibilityData(localId, application.getId(), visible);
        return factory.serialize(data);
    }

    public String createChangeWindowTitleData(String localId, String title) {
        ChangeWindowTitleData data = new ChangeWindowTitleData(localId, application.getId(), title);
        return factory.serialize(data);
    }

    public String createChangeWindowLinkIdData(final String localId, final String linkId) {
        ChangeWindowLinkIdData data = new ChangeWindowLinkIdData(localId, application.getId(), linkId);
        return factory.serialize(data);
    }

}
