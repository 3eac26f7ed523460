/*
 * Acts as the lookup table of the protocol: each constant ties a wire type string to a message
 * class and the domains it appears in, and GatewayMessage's default getType and getDomain read it
 * through a message's getMessageType. The same type string recurs across domains, so only the pair
 * of type and domain picks a constant. Publish appears in agm, bus and metrics, and subscribe,
 * subscribed, unsubscribe and event appear in both agm and bus. ERROR and SUCCESS take every
 * domain, which makes getSingleDomainName throw for them.
 */
package com.ixrevel.gateway.messages;

import com.ixrevel.gateway.messages.agm.Accepted;
import com.ixrevel.gateway.messages.agm.AddInterest;
import com.ixrevel.gateway.messages.agm.CallRequest;
import com.ixrevel.gateway.messages.agm.DropSubscription;
import com.ixrevel.gateway.messages.agm.Event;
import com.ixrevel.gateway.messages.agm.Invoke;
import com.ixrevel.gateway.messages.agm.MethodsAdded;
import com.ixrevel.gateway.messages.agm.MethodsRemoved;
import com.ixrevel.gateway.messages.agm.PeerAdded;
import com.ixrevel.gateway.messages.agm.PeerRemoved;
import com.ixrevel.gateway.messages.agm.Post;
import com.ixrevel.gateway.messages.agm.Publish;
import com.ixrevel.gateway.messages.agm.RegisterRequest;
import com.ixrevel.gateway.messages.agm.RemoveInterest;
import com.ixrevel.gateway.messages.agm.ResultResponse;
import com.ixrevel.gateway.messages.agm.SubscribeRequest;
import com.ixrevel.gateway.messages.agm.SubscribedResponse;
import com.ixrevel.gateway.messages.agm.SubscriptionCancelled;
import com.ixrevel.gateway.messages.agm.UnregisterRequest;
import com.ixrevel.gateway.messages.agm.UnsubscribeRequest;
import com.ixrevel.gateway.messages.agm.Yield;
import com.ixrevel.gateway.messages.global.AuthenticationChallenge;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.JoinRequest;
import com.ixrevel.gateway.messages.global.LeaveRequest;
import com.ixrevel.gateway.messages.global.Ping;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.global.contexts.ContextAdded;
import com.ixrevel.gateway.messages.global.contexts.ContextCreated;
import com.ixrevel.gateway.messages.global.contexts.ContextDestroyed;
import com.ixrevel.gateway.messages.global.contexts.ContextUpdated;
import com.ixrevel.gateway.messages.global.contexts.CreateContext;
import com.ixrevel.gateway.messages.global.contexts.SubscribeContext;
import com.ixrevel.gateway.messages.global.contexts.SubscribedContext;
import com.ixrevel.gateway.messages.global.contexts.UnsubscribeContext;
import com.ixrevel.gateway.messages.global.contexts.UpdateContext;
import com.ixrevel.gateway.messages.metrics.DefineMetrics;
import com.ixrevel.gateway.messages.metrics.PublishMetrics;

/**
 * Wire type, message class and domains of every gateway message. A wire type is unique within
 * each of its domains.
 */
public enum GatewayMessageType {
    // global
    HELLO("hello", HelloRequest.class, Domain.GLOBAL),
    WELCOME("welcome", WelcomeResponse.class, Domain.GLOBAL),
    AUTHENTICATION_CHALLENGE("authentication-challenge", AuthenticationChallenge.class, Domain.GLOBAL),
    JOIN("join", JoinRequest.class, Domain.GLOBAL),
    LEAVE("leave", LeaveRequest.class, Domain.GLOBAL),
    PING("ping", Ping.class, Domain.GLOBAL),
    // replies of every domain
    ERROR("error", ErrorResponse.class, Domain.values()),
    /**
     * Like ERROR, SUCCESS is given Domain.values(), so it also lists CONTEXT; SuccessResponse
     * overrides getDomain and carries its domain as a string.
     */
    SUCCESS("success", SuccessResponse.class, Domain.values()),
    // contexts, in the global domain
    CREATE_CONTEXT("create-context", CreateContext.class, Domain.GLOBAL),
    CONTEXT_CREATED("context-created", ContextCreated.class, Domain.GLOBAL),
    SUBSCRIBE_CONTEXT("subscribe-context", SubscribeContext.class, Domain.GLOBAL),
    SUBSCRIBED_CONTEXT("subscribed-context", SubscribedContext.class, Domain.GLOBAL),
    UNSUBSCRIBE_CONTEXT("unsubscribe-context", UnsubscribeContext.class, Domain.GLOBAL),
    UPDATE_CONTEXT("update-context", UpdateContext.class, Domain.GLOBAL),
    CONTEXT_ADDED("context-added", ContextAdded.class, Domain.GLOBAL),
    CONTEXT_UPDATED("context-updated", ContextUpdated.class, Domain.GLOBAL),
    CONTEXT_DESTROYED("context-destroyed", ContextDestroyed.class, Domain.GLOBAL),
    // agm
    REGISTER("register", RegisterRequest.class, Domain.AGM),
    UNREGISTER("unregister", UnregisterRequest.class, Domain.AGM),
    CALL("call", CallRequest.class, Domain.AGM),
    INVOKE("invoke", Invoke.class, Domain.AGM),
    YIELD("yield", Yield.class, Domain.AGM),
    RESULT("result", ResultResponse.class, Domain.AGM),
    SUBSCRIBE("subscribe", SubscribeRequest.class, Domain.AGM),
    SUBSCRIBED("subscribed", SubscribedResponse.class, Domain.AGM),
    UNSUBSCRIBE("unsubscribe", UnsubscribeRequest.class, Domain.AGM),
    ADD_INTEREST("add-interest", AddInterest.class, Domain.AGM),
    REMOVE_INTEREST("remove-interest", RemoveInterest.class, Domain.AGM),
    ACCEPTED("accepted", Accepted.class, Domain.AGM),
    EVENT("event", Event.class, Domain.AGM),
    /**
     * Same wire type as TOPIC_PUBLISH and PUBLISH_METRICS; only the domain separates the three,
     * and each maps to a different class.
     */
    PUBLISH("publish", Publish.class, Domain.AGM),
    POST("post", Post.class, Domain.AGM),
    DROP_SUBSCRIPTION("drop-subscription", DropSubscription.class, Domain.AGM),
    SUBSCRIPTION_CANCELLED("subscription-cancelled", SubscriptionCancelled.class, Domain.AGM),
    METHODS_ADDED("methods-added", MethodsAdded.class, Domain.AGM),
    METHODS_REMOVED("methods-removed", MethodsRemoved.class, Domain.AGM),
    PEER_ADDED("peer-added", PeerAdded.class, Domain.AGM),
    PEER_REMOVED("peer-removed", PeerRemoved.class, Domain.AGM),
    // bus
    TOPIC_PUBLISH("publish", com.ixrevel.gateway.messages.bus.Publish.class, Domain.BUS),
    /**
     * These bus entries reuse the wire types of the agm SUBSCRIBE, SUBSCRIBED, UNSUBSCRIBE and
     * EVENT with different classes.
     */
    TOPIC_SUBSCRIBE("subscribe", com.ixrevel.gateway.messages.bus.SubscribeRequest.class, Domain.BUS),
    TOPIC_SUBSCRIBED("subscribed", com.ixrevel.gateway.messages.bus.SubscribedResponse.class, Domain.BUS),
    TOPIC_UNSUBSCRIBE("unsubscribe", com.ixrevel.gateway.messages.bus.UnsubscribeRequest.class, Domain.BUS),
    TOPIC_EVENT("event", com.ixrevel.gateway.messages.bus.Event.class, Domain.BUS),
    // metrics
    DEFINE_METRICS("define", DefineMetrics.class, Domain.METRICS),
    PUBLISH_METRICS("publish", PublishMetrics.class, Domain.METRICS);

    private final String type;
    private final Class<? extends GatewayMessage> msgClass;
    /**
     * Every constant above has at least one entry; a single entry means the domain can be derived,
     * and more than one means the message must carry it.
     */
    private final Domain[] domain;

    /**
     * Varargs lets most constants pass one Domain. ERROR and SUCCESS pass the array from
     * Domain.values(), which is a new array per call, so no other code holds it.
     */
    GatewayMessageType(String type, Class<? extends GatewayMessage> msgClass, Domain... domain) {
        this.type = type;
        this.msgClass = msgClass;
        // Stored as given; getDomain hands out clones so this array stays unchanged.
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public Class<? extends GatewayMessage> getMsgClass() {
        return msgClass;
    }

    public Domain[] getDomain() {
        // Returns a copy, so callers may change the result without altering the constant; each
        // call allocates a new array.
        return domain.clone();
    }

    /**
     * Fails for ERROR and SUCCESS, which belong to every domain; those messages carry their own.
     */
    public String getSingleDomainName() {
        // Rejects any list other than exactly one domain; for ERROR the message reads "ERROR
        // belongs to more than one domain", since an enum's toString is its name.
        if (domain.length != 1) {
            throw new IllegalStateException(this + " belongs to more than one domain");
        }
        // For example, PUBLISH_METRICS holds only METRICS, so this returns metrics.
        return domain[0].getDomainName();
    }
}
