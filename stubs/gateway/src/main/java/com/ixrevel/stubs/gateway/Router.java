/*
 * Keeps in memory the peers, invocations, stream subscriptions, bus subscriptions and shared
 * contexts of the connections handed to it, and handles each JSON message under the object's lock.
 * A connection starts with connect and must send global/hello before any other message. disconnect
 * removes its methods, streams, bus subscriptions and context memberships and notifies the
 * affected peers. Invocation and subscription ids minted here route a server's yield, error,
 * accepted, publish or drop back to the waiting caller or subscriber.
 */
package com.ixrevel.stubs.gateway;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;
import com.ixrevel.gateway.messages.json.GwProtocolSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Stands in for the platform's gateway: the routing state of one run of {@link StubGateway}. Every
 * message is read as a JSON tree and handled under one lock; every push carries the recipient's
 * peer_id and the domain the SDK's peer listens on (agm, bus, metrics; contexts under global).
 */
final class Router {

    private static final Logger log = LoggerFactory.getLogger(Router.class);
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() { };
    private static final AtomicInteger seq = new AtomicInteger();

    /** One client socket; {@link #id} is its peer id once welcomed. */
    static final class Peer {
        final Consumer<String> out;
        final String name = "#" + seq.incrementAndGet();
        String id;
        ObjectNode identity;
        final Set<String> domains = new HashSet<>();
        final Map<String, JsonNode> methods = new LinkedHashMap<>();
        final Map<String, JsonNode> metrics = new LinkedHashMap<>();
        final Map<String, JsonNode> values = new LinkedHashMap<>();

        Peer(Consumer<String> out) {
            this.out = out;
        }

        String who() {
            return id != null ? id : name;
        }
    }

    private record Invocation(String callerId, String requestId, String serverId) { }

    private static final class Sub {
        final String id, subscriberId, requestId, serverId, methodId;
        String streamId; // set once the server accepted

        Sub(String id, String subscriberId, String requestId, String serverId, String methodId) {
            this.id = id;
            this.subscriberId = subscriberId;
            this.requestId = requestId;
            this.serverId = serverId;
            this.methodId = methodId;
        }
    }

    private record BusSub(String id, String peerId, String topic, String routingKey) { }

    private static final class Context {
        final String id, name, creatorId;
        Map<String, Object> data;
        final Set<String> subscribers = new LinkedHashSet<>();

        Context(String name, String creatorId, Map<String, Object> data) {
            // From the name, so a context re-created after a restart has its old id: the SDK keeps the
            // first id it got for a name (ContextData.subscribed/created, DefaultContextPeer.handleContextAdded).
            this.id = "ctx-" + UUID.nameUUIDFromBytes(String.valueOf(name).getBytes(StandardCharsets.UTF_8));
            this.name = name;
            this.creatorId = creatorId;
            this.data = data;
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, String> tokens;
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Map<String, Invocation> invocations = new HashMap<>();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final Map<String, BusSub> busSubs = new LinkedHashMap<>();
    private final Map<String, Context> contexts = new LinkedHashMap<>();

    /** @param tokens access tokens issued so far (token to user); outlives a restart */
    Router(Map<String, String> tokens) {
        this.tokens = tokens;
        new GwProtocolSerializer(json); // registers the project's mappings, so a ContextDelta can be read
    }

    synchronized Peer connect(Consumer<String> out) {
        Peer p = new Peer(out);
        log.info("{} connected", p.name);
        return p;
    }

    synchronized void disconnect(Peer p) {
        log.info("{} disconnected", p.who());
        drop(p, "global.reasons.peer_left", "peer left");
    }

    synchronized void onMessage(Peer p, String text) {
        JsonNode m;
        try {
            m = json.readTree(text);
        } catch (Exception e) {
            log.warn("<- {} unreadable message dropped: {}", p.who(), text);
            return;
        }
        String domain = str(m, "domain"), type = str(m, "type"), rid = str(m, "request_id");
        if ("ping".equals(type)) {
            log.debug("<- {} ping", p.who());
            return;
        }
        log.info("<- {} {}/{}{}", p.who(), domain, type, rid == null ? "" : " request " + rid);
        if (p.id == null && !"hello".equals(type)) {
            fail(p, rid, domain, "global.errors.invalid_peer", "no hello on this connection yet");
            return;
        }
        try {
            route(p, m, domain, type, rid);
        } catch (RuntimeException e) {
            log.warn("   failed on {}/{} from {}", domain, type, p.who(), e);
            fail(p, rid, domain, "global.errors.failure", "gateway stand-in failed: " + e);
        }
    }

    private void route(Peer p, JsonNode m, String domain, String type, String rid) {
        switch (domain + "/" + type) {
            case "global/hello" -> hello(p, m, rid);
            case "global/join" -> join(p, m, rid);
            case "global/leave" -> {
                leave(p, str(m, "destination"), "global.reasons.peer_left", "peer left");
                success(p, rid, "global");
            }
            case "global/create-context" -> createContext(p, m, rid);
            case "global/subscribe-context" -> subscribeContext(p, m, rid);
            case "global/unsubscribe-context" -> unsubscribeContext(p, m, rid);
            case "global/update-context" -> updateContext(p, m, rid);
            case "agm/register" -> register(p, m, rid);
            case "agm/unregister" -> unregister(p, m, rid);
            case "agm/call" -> call(p, m, rid);
            case "agm/yield" -> result(p, m);
            case "agm/error" -> agmError(p, m, rid);
            case "agm/subscribe" -> subscribe(p, m, rid);
            case "agm/accepted" -> accepted(p, m);
            case "agm/publish" -> publish(p, m);
            case "agm/post" -> post(p, m);
            case "agm/unsubscribe" -> unsubscribe(p, m, rid);
            case "agm/drop-subscription" -> dropSubscription(p, m);
            case "bus/subscribe" -> busSubscribe(p, m, rid);
            case "bus/unsubscribe" -> {
                BusSub s = busSubs.get(str(m, "subscription_id"));
                if (s == null || !s.peerId.equals(p.id)) {
                    fail(p, rid, "bus", "bus.errors.unknown_subscription", "no subscription " + str(m, "subscription_id"));
                } else {
                    busSubs.remove(s.id);
                    success(p, rid, "bus");
                }
            }
            case "bus/publish" -> busPublish(p, m);
            case "metrics/define" -> keep(p.metrics, m.path("metrics"), p, "metric definitions");
            case "metrics/publish" -> keep(p.values, m.path("values"), p, "metric values");
            default -> fail(p, rid, domain, "global.errors.unhandled_message", "unhandled message " + domain + "/" + type);
        }
    }

    // ---- global ----

    private void hello(Peer p, JsonNode m, String rid) {
        JsonNode auth = m.path("authentication");
        String method = str(auth, "method"), token = str(auth, "token"), login = str(auth, "login");
        String user = "gateway-token".equals(method) || "access-token".equals(method)
                ? (token == null ? null : tokens.get(token))
                : (login == null || login.isEmpty() ? null : login);
        if (user == null) {
            fail(p, rid, "global", "global.errors.authentication.failure",
                    "authentication failed (" + method + (token != null ? ", unknown token" : ", empty login") + ")");
            return;
        }
        if (p.id != null) {
            drop(p, "global.reasons.peer_left", "new hello on the same connection");
        }
        p.id = newId("peer");
        p.identity = m.get("identity") instanceof ObjectNode i ? i.deepCopy() : json.createObjectNode();
        if (!p.identity.hasNonNull("user")) {
            p.identity.put("user", user);
        }
        p.identity.put("id", p.id);
        if (!p.identity.hasNonNull("instance")) {
            p.identity.put("instance", newId("instance")); // started by hand: the gateway gives it one
        }
        peers.put(p.id, p);
        String accessToken = token(user);
        tokens.put(accessToken, user);

        ObjectNode w = reply(p, rid, "global", "welcome");
        var domains = w.putArray("available_domains");
        domains.addObject().put("uri", "global").put("version", 1);
        domains.addObject().put("uri", "context").put("version", 2);
        domains.addObject().put("uri", "agm").put("version", 1);
        domains.addObject().put("uri", "bus").put("version", 1);
        domains.addObject().put("uri", "metrics").put("version", 1);
        w.set("resolved_identity", p.identity);
        w.putObject("options").put("access_token", accessToken);
        send(p, w);
        contexts.values().forEach(c -> send(p, contextAdded(p, c)));
    }

    private void join(Peer p, JsonNode m, String rid) {
        String d = str(m, "destination");
        if (!"agm".equals(d) && !"bus".equals(d) && !"metrics".equals(d)) {
            fail(p, rid, "global", "global.errors.invalid_domain", "cannot join domain " + d);
            return;
        }
        boolean joined = p.domains.add(d);
        success(p, rid, "global");
        if (joined && "agm".equals(d)) {
            for (Peer o : agmPeers()) {
                if (o != p) {
                    send(p, peerAdded(p, o));
                    if (!o.methods.isEmpty()) {
                        send(p, methodsAdded(p, o, o.methods.values()));
                    }
                    send(o, peerAdded(o, p));
                }
            }
        }
    }

    /** The peer leaves one domain (null: all, and the gateway): its methods, streams and subscriptions go with it. */
    private void leave(Peer p, String domain, String reasonUri, String reason) {
        Set<String> gone = domain == null ? new HashSet<>(p.domains) : p.domains.contains(domain) ? Set.of(domain) : Set.of();
        p.domains.removeAll(gone);
        if (gone.contains("agm")) {
            p.methods.clear();
            for (Peer o : agmPeers()) {
                send(o, msg(o, "agm", "peer-removed").put("removed_id", p.id).put("reason_uri", reasonUri).put("reason", reason));
            }
            for (Iterator<Sub> it = subs.values().iterator(); it.hasNext(); ) {
                Sub s = it.next();
                Peer server = peers.get(s.serverId), subscriber = peers.get(s.subscriberId);
                if (s.serverId.equals(p.id)) {
                    it.remove();
                    if (subscriber != null && subscriber != p) {
                        send(subscriber, cancelled(subscriber, s, reasonUri, "server " + reason));
                    }
                } else if (s.subscriberId.equals(p.id)) {
                    it.remove();
                    if (server != null) {
                        send(server, removeInterest(server, s).put("reason_uri", reasonUri).put("reason", "subscriber " + reason));
                    }
                }
            }
            for (Iterator<Map.Entry<String, Invocation>> it = invocations.entrySet().iterator(); it.hasNext(); ) {
                Invocation i = it.next().getValue();
                if (i.callerId.equals(p.id)) {
                    it.remove();
                } else if (i.serverId.equals(p.id)) {
                    it.remove();
                    Peer caller = peers.get(i.callerId);
                    if (caller != null) {
                        fail(caller, i.requestId, "agm", "agm.errors.invocation.failure", "server " + p.id + " left");
                    }
                }
            }
        }
        if (gone.contains("bus")) {
            busSubs.values().removeIf(s -> s.peerId.equals(p.id));
        }
        if (gone.contains("metrics")) {
            p.metrics.clear();
            p.values.clear();
        }
    }

    private void drop(Peer p, String reasonUri, String reason) {
        if (p.id != null) {
            leave(p, null, reasonUri, reason);
            contexts.values().forEach(c -> c.subscribers.remove(p.id));
            peers.remove(p.id);
        }
    }

    // ---- contexts (global domain) ----

    private void createContext(Peer p, JsonNode m, String rid) {
        String name = str(m, "name");
        Context c = contexts.values().stream().filter(x -> Objects.equals(x.name, name)).findFirst().orElse(null);
        if (c != null) {
            c.subscribers.add(p.id);
            send(p, subscribedContext(p, rid, c));
            return;
        }
        Map<String, Object> data = m.hasNonNull("data") ? json.convertValue(m.get("data"), MAP) : new LinkedHashMap<>();
        c = new Context(name, p.id, data);
        c.subscribers.add(p.id);
        contexts.put(c.id, c);
        send(p, reply(p, rid, "global", "context-created").put("context_id", c.id));
        for (Peer o : peers.values()) {
            if (o != p) {
                send(o, contextAdded(o, c));
            }
        }
    }

    private void subscribeContext(Peer p, JsonNode m, String rid) {
        Context c = context(p, m, rid);
        if (c != null) {
            c.subscribers.add(p.id);
            send(p, subscribedContext(p, rid, c));
        }
    }

    private void unsubscribeContext(Peer p, JsonNode m, String rid) {
        Context c = context(p, m, rid);
        if (c != null) {
            c.subscribers.remove(p.id);
            success(p, rid, "global");
        }
    }

    private void updateContext(Peer p, JsonNode m, String rid) {
        Context c = context(p, m, rid);
        if (c == null) {
            return;
        }
        try {
            ContextDelta delta = json.treeToValue(m.get("delta"), ContextDelta.class);
            c.data = delta.isReset()
                    ? new LinkedHashMap<>(((ContextDelta.Reset) delta).getData())
                    : ((ContextDelta.Update) delta).apply(c.data);
        } catch (Exception e) {
            fail(p, rid, "global", "global.errors.invalid_delta", "cannot apply delta: " + e.getMessage());
            return;
        }
        success(p, rid, "global");
        for (String id : c.subscribers) {
            Peer o = peers.get(id);
            if (o != null && o != p) {
                ObjectNode n = msg(o, "global", "context-updated").put("updater_id", p.id).put("context_id", c.id);
                send(o, n.set("delta", m.get("delta")));
            }
        }
    }

    private Context context(Peer p, JsonNode m, String rid) {
        Context c = contexts.get(str(m, "context_id"));
        if (c == null) {
            fail(p, rid, "global", "global.errors.invalid_context", "no context " + str(m, "context_id"));
        }
        return c;
    }

    private ObjectNode subscribedContext(Peer p, String rid, Context c) {
        ObjectNode n = reply(p, rid, "global", "subscribed-context").put("context_id", c.id);
        return n.set("data", json.valueToTree(c.data));
    }

    private ObjectNode contextAdded(Peer to, Context c) {
        return msg(to, "global", "context-added").put("creator_id", c.creatorId).put("context_id", c.id).put("name", c.name);
    }

    // ---- agm ----

    private void register(Peer p, JsonNode m, String rid) {
        List<JsonNode> added = new ArrayList<>();
        for (JsonNode method : m.path("methods")) {
            p.methods.put(str(method, "id"), method);
            added.add(method);
        }
        success(p, rid, "agm");
        for (Peer o : agmPeers()) {
            send(o, methodsAdded(o, p, added));
        }
    }

    private void unregister(Peer p, JsonNode m, String rid) {
        List<String> removed = new ArrayList<>();
        for (JsonNode id : m.path("methods")) {
            if (p.methods.remove(id.asText()) != null) {
                removed.add(id.asText());
            }
        }
        success(p, rid, "agm");
        for (Peer o : agmPeers()) {
            ObjectNode n = msg(o, "agm", "methods-removed").put("server_id", p.id);
            removed.forEach(n.putArray("methods")::add);
            send(o, n);
        }
        for (Iterator<Sub> it = subs.values().iterator(); it.hasNext(); ) {
            Sub s = it.next();
            if (s.serverId.equals(p.id) && removed.contains(s.methodId)) {
                it.remove();
                Peer subscriber = peers.get(s.subscriberId);
                if (subscriber != null) {
                    send(subscriber, cancelled(subscriber, s, "agm.reasons.method_removed", "method unregistered"));
                }
            }
        }
    }

    private void call(Peer p, JsonNode m, String rid) {
        Peer server = server(p, m, rid);
        if (server == null) {
            return;
        }
        String invocationId = newId("inv");
        invocations.put(invocationId, new Invocation(p.id, rid, server.id));
        ObjectNode n = msg(server, "agm", "invoke").put("invocation_id", invocationId).put("caller_id", p.id);
        send(server, copy(n, m, "method_id", "arguments_kv", "arguments", "context"));
    }

    private void result(Peer p, JsonNode m) {
        Invocation i = invocations.remove(str(m, "invocation_id"));
        Peer caller = i == null ? null : peers.get(i.callerId);
        if (caller == null || i.requestId == null) {
            log.info("   yield {} from {} has no caller waiting", str(m, "invocation_id"), p.id);
            return;
        }
        ObjectNode n = reply(caller, i.requestId, "agm", "result");
        send(caller, n.set("result", m.get("result")));
    }

    /** An error from a server: the answer to an invoke (request_id = invocation_id) or to an add-interest. */
    private void agmError(Peer p, JsonNode m, String rid) {
        Invocation i = rid == null ? null : invocations.remove(rid);
        Sub s = rid == null ? null : subs.get(rid);
        Peer to = i != null ? peers.get(i.callerId) : s != null && s.streamId == null ? peers.get(s.subscriberId) : null;
        String toRequest = i != null ? i.requestId : s != null ? s.requestId : null;
        if (s != null && s.streamId == null) {
            subs.remove(s.id);
        }
        if (to == null || toRequest == null) {
            log.info("   error {} from {} has no one waiting", rid, p.id);
            return;
        }
        send(to, copy(reply(to, toRequest, "agm", "error"), m, "reason_uri", "reason", "context"));
    }

    private void subscribe(Peer p, JsonNode m, String rid) {
        Peer server = server(p, m, rid);
        if (server == null) {
            return;
        }
        Sub s = new Sub(newId("sub"), p.id, rid, server.id, str(m, "method_id"));
        subs.put(s.id, s);
        ObjectNode n = msg(server, "agm", "add-interest").put("subscription_id", s.id).put("caller_id", p.id);
        send(server, copy(n, m, "method_id", "arguments_kv", "context"));
    }

    private void accepted(Peer p, JsonNode m) {
        Sub s = ownSub(p, m, true);
        Peer subscriber = s == null ? null : peers.get(s.subscriberId);
        if (subscriber != null) {
            s.streamId = str(m, "stream_id");
            ObjectNode n = reply(subscriber, s.requestId, "agm", "subscribed").put("subscriber_id", subscriber.id);
            send(subscriber, n.put("subscription_id", s.id));
        }
    }

    private void publish(Peer p, JsonNode m) {
        String streamId = str(m, "stream_id");
        for (Sub s : subs.values()) {
            if (s.serverId.equals(p.id) && streamId != null && streamId.equals(s.streamId)) {
                event(s, m, false);
            }
        }
    }

    private void post(Peer p, JsonNode m) {
        Sub s = ownSub(p, m, true);
        if (s != null) {
            event(s, m, true);
        }
    }

    private void event(Sub s, JsonNode m, boolean oob) {
        Peer to = peers.get(s.subscriberId);
        if (to != null) {
            ObjectNode n = msg(to, "agm", "event").put("subscription_id", s.id).put("oob", oob);
            send(to, copy(n, m, "sequence", "snapshot", "data"));
        }
    }

    private void unsubscribe(Peer p, JsonNode m, String rid) {
        Sub s = ownSub(p, m, false);
        if (s == null) {
            fail(p, rid, "agm", "agm.errors.subscription.invalid", "no subscription " + str(m, "subscription_id"));
            return;
        }
        subs.remove(s.id);
        success(p, rid, "agm");
        Peer server = peers.get(s.serverId);
        if (server != null) {
            send(server, removeInterest(server, s));
        }
    }

    private void dropSubscription(Peer p, JsonNode m) {
        Sub s = ownSub(p, m, true);
        Peer subscriber = s == null ? null : peers.get(s.subscriberId);
        if (s != null) {
            subs.remove(s.id);
        }
        if (subscriber != null) {
            send(subscriber, cancelled(subscriber, s, m.hasNonNull("reason_uri") ? str(m, "reason_uri") : "agm.reasons.subscription.dropped",
                    m.hasNonNull("reason") ? str(m, "reason") : "dropped by the server"));
        }
    }

    /** The subscription named in the message, if this peer is its server (or else its subscriber). */
    private Sub ownSub(Peer p, JsonNode m, boolean asServer) {
        Sub s = subs.get(str(m, "subscription_id"));
        if (s == null || !p.id.equals(asServer ? s.serverId : s.subscriberId)) {
            log.info("   no subscription {} for {}", str(m, "subscription_id"), p.id);
            return null;
        }
        return s;
    }

    private Peer server(Peer p, JsonNode m, String rid) {
        Peer server = peers.get(str(m, "server_id"));
        String methodId = str(m, "method_id");
        if (server == null || !server.domains.contains("agm") || !server.methods.containsKey(methodId)) {
            fail(p, rid, "agm", "agm.errors.unregistered_method",
                    "method " + methodId + " is not registered by " + str(m, "server_id"));
            return null;
        }
        return server;
    }

    private List<Peer> agmPeers() {
        return peers.values().stream().filter(o -> o.domains.contains("agm")).toList();
    }

    private ObjectNode peerAdded(Peer to, Peer added) {
        ObjectNode n = msg(to, "agm", "peer-added").put("new_peer_id", added.id);
        return n.set("identity", added.identity);
    }

    private ObjectNode methodsAdded(Peer to, Peer server, Iterable<JsonNode> methods) {
        ObjectNode n = msg(to, "agm", "methods-added").put("server_id", server.id);
        methods.forEach(n.putArray("methods")::add);
        return n;
    }

    private ObjectNode removeInterest(Peer server, Sub s) {
        return msg(server, "agm", "remove-interest").put("subscription_id", s.id).put("method_id", s.methodId).put("caller_id", s.subscriberId);
    }

    private ObjectNode cancelled(Peer subscriber, Sub s, String reasonUri, String reason) {
        return msg(subscriber, "agm", "subscription-cancelled").put("subscription_id", s.id).put("reason_uri", reasonUri).put("reason", reason);
    }

    // ---- bus ----

    private void busSubscribe(Peer p, JsonNode m, String rid) {
        BusSub s = new BusSub(newId("bus"), p.id, str(m, "topic"), str(m, "routing_key"));
        if (s.topic == null) {
            fail(p, rid, "bus", "bus.errors.invalid_topic", "subscribe without a topic");
            return;
        }
        busSubs.put(s.id, s);
        send(p, reply(p, rid, "bus", "subscribed").put("subscription_id", s.id));
    }

    private void busPublish(Peer p, JsonNode m) {
        String topic = str(m, "topic"), key = str(m, "routing_key");
        JsonNode target = m.path("target_identity");
        for (BusSub s : busSubs.values()) {
            Peer to = peers.get(s.peerId);
            if (to != null && s.topic.equals(topic) && (s.routingKey == null || s.routingKey.equals(key)) && matches(to.identity, target)) {
                ObjectNode n = msg(to, "bus", "event").put("subscription_id", s.id);
                n.set("publisher_identity", p.identity);
                send(to, n.set("data", m.get("data")));
            }
        }
    }

    /** True when no target is given, or every field of the target equals the identity's. */
    private static boolean matches(JsonNode identity, JsonNode target) {
        for (Iterator<Map.Entry<String, JsonNode>> it = target.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getValue().isNull() && !e.getValue().equals(identity.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    // ---- metrics ----

    private void keep(Map<String, JsonNode> store, JsonNode items, Peer p, String what) {
        for (JsonNode item : items) {
            store.put(str(item, "name"), item);
        }
        log.info("   kept {} {} of {} ({} in all)", items.size(), what, p.id, store.size());
    }

    /** What each peer defined and last published in the metrics domain: {peer id: {application, defined: {name: ..}, values: {name: ..}}}. */
    synchronized JsonNode metrics() {
        ObjectNode all = json.createObjectNode();
        for (Peer p : peers.values()) {
            ObjectNode n = all.putObject(p.id).put("application", p.identity.path("application").asText());
            n.set("defined", json.valueToTree(p.metrics));
            n.set("values", json.valueToTree(p.values));
        }
        return all;
    }

    // ---- messages ----

    /** An unsigned JWT with the claims the SDK reads from a token ({type: "authentication", user}). */
    private String token(String user) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        ObjectNode claims = json.createObjectNode().put("type", "authentication").put("user", user).put("jti", UUID.randomUUID().toString());
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private ObjectNode msg(Peer to, String domain, String type) {
        ObjectNode n = json.createObjectNode().put("type", type).put("domain", domain);
        return to.id == null ? n : n.put("peer_id", to.id);
    }

    private ObjectNode reply(Peer to, String rid, String domain, String type) {
        return msg(to, domain, type).put("request_id", rid);
    }

    private void success(Peer to, String rid, String domain) {
        if (rid != null) {
            send(to, reply(to, rid, domain, "success"));
        }
    }

    private void fail(Peer to, String rid, String domain, String reasonUri, String reason) {
        if (rid == null) {
            log.info("   {} (no request to answer): {}", reasonUri, reason);
            return;
        }
        send(to, reply(to, rid, domain == null ? "global" : domain, "error").put("reason_uri", reasonUri).put("reason", reason));
    }

    private void send(Peer to, ObjectNode n) {
        log.info("-> {} {}/{}{}", to.who(), str(n, "domain"), str(n, "type"), n.has("request_id") ? " request " + str(n, "request_id") : "");
        try {
            to.out.accept(n.toPrettyString());
        } catch (RuntimeException e) {
            log.warn("   send to {} failed: {}", to.who(), e.toString());
        }
    }

    private static ObjectNode copy(ObjectNode to, JsonNode from, String... keys) {
        for (String k : keys) {
            if (from.has(k)) {
                to.set(k, from.get(k));
            }
        }
        return to;
    }

    /** Unique in this JVM, and unlikely to repeat one of an earlier run. */
    private static String newId(String kind) {
        return kind + "-" + seq.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 4);
    }

    private static String str(JsonNode n, String key) {
        JsonNode v = n.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }
}
