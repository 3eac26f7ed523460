package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Outlook with its interop add-in: a peer of its own on the gateway (application "Outlook").
 * {@code T42.Outlook.CreateItem} builds an e-mail item from the recipients, subject and body it is sent and returns it;
 * {@code T42.Outlook.ShowItem} shows an item it built: logs it and keeps it in {@link #shown()}.
 */
@SuppressWarnings("unchecked")
public final class OutlookStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(OutlookStandIn.class);
    private final Glue glue;
    private final Map<Object, Map<String, Object>> items = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> shown = new CopyOnWriteArrayList<>();

    private OutlookStandIn(Glue glue) {
        this.glue = glue;
    }

    /** Connects to the gateway and returns once both methods are registered. */
    public static OutlookStandIn start(URI gateway) {
        OutlookStandIn outlook = new OutlookStandIn(Platform.connect(gateway, "Outlook"));
        CompletableFuture.allOf(
            outlook.glue.interop().<Map<String, Object>, Map<String, Object>>register("T42.Outlook.CreateItem",
                (arg, caller) -> outlook.create(arg)).toCompletableFuture(),
            outlook.glue.interop().<Map<String, Object>, Map<String, Object>>register("T42.Outlook.ShowItem",
                (arg, caller) -> outlook.show(arg)).toCompletableFuture()).join();
        return outlook;
    }

    /** {itemType: "email", t42value: {to/cc: [{emails: [..]}], subject, bodyHtml}} → {id, itemType, to, cc, subject, bodyHtml}. */
    private Map<String, Object> create(Map<String, Object> arg) {
        if (!"email".equals(arg.get("itemType"))) {
            throw new IllegalArgumentException("cannot create an item of type " + arg.get("itemType"));
        }
        Map<String, Object> value = (Map<String, Object>) arg.get("t42value");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", UUID.randomUUID().toString());
        item.put("itemType", "email");
        item.put("to", emails(value.get("to")));
        item.put("cc", emails(value.get("cc")));
        item.put("subject", value.get("subject"));
        item.put("bodyHtml", value.get("bodyHtml"));
        items.put(item.get("id"), item);
        return item;
    }

    /** The addresses of every recipient entry, in order. */
    private static List<Object> emails(Object recipients) {
        List<Object> emails = new ArrayList<>();
        for (Object recipient : recipients == null ? List.of() : (List<Object>) recipients) {
            emails.addAll((List<Object>) ((Map<String, Object>) recipient).get("emails"));
        }
        return emails;
    }

    private Map<String, Object> show(Map<String, Object> arg) {
        Map<String, Object> item = items.get(arg.get("id"));
        if (item == null) {
            throw new IllegalArgumentException("no item " + arg.get("id"));
        }
        log.info("showing e-mail {}", item);
        shown.add(item);
        return Collections.emptyMap();
    }

    /** The items shown so far, oldest first. */
    public List<Map<String, Object>> shown() {
        return Collections.unmodifiableList(shown);
    }

    @Override
    public void close() {
        glue.closeAsync().toCompletableFuture().join();
    }
}
