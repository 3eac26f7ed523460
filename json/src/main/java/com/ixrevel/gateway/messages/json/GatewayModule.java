/*
 * Tells a Jackson mapper how to write and read gateway messages. The constructor only names the
 * module and gives it version 1.0.0; the work happens in setupModule, which the mapper calls when
 * the module is registered. setupModule builds serializer and deserializer sets for MetricType and
 * the context command Type, routes reads of the abstract GatewayMessage to
 * GatewayMessageDeserializer, and attaches a mixin to each message class and to several nested
 * value classes. Dispatch and binding work in two steps: GatewayMessageDeserializer picks the
 * concrete class from "domain" and "type", and the mixin attached here for that class then
 * controls how its fields are bound.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.SuccessResponse;
import com.ixrevel.gateway.messages.agm.Accepted;
import com.ixrevel.gateway.messages.agm.AddInterest;
import com.ixrevel.gateway.messages.agm.CallRequest;
import com.ixrevel.gateway.messages.agm.DropSubscription;
import com.ixrevel.gateway.messages.agm.Event;
import com.ixrevel.gateway.messages.agm.Invoke;
import com.ixrevel.gateway.messages.agm.Method;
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
import com.ixrevel.gateway.messages.global.AvailableDomain;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.JoinRequest;
import com.ixrevel.gateway.messages.global.LeaveRequest;
import com.ixrevel.gateway.messages.global.WelcomeOptions;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.global.contexts.ContextAdded;
import com.ixrevel.gateway.messages.global.contexts.ContextCreated;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;
import com.ixrevel.gateway.messages.global.contexts.ContextDestroyed;
import com.ixrevel.gateway.messages.global.contexts.ContextUpdated;
import com.ixrevel.gateway.messages.global.contexts.CreateContext;
import com.ixrevel.gateway.messages.global.contexts.SubscribeContext;
import com.ixrevel.gateway.messages.global.contexts.SubscribedContext;
import com.ixrevel.gateway.messages.global.contexts.UnsubscribeContext;
import com.ixrevel.gateway.messages.global.contexts.UpdateContext;
import com.ixrevel.gateway.messages.json.agm.AcceptedMixin;
import com.ixrevel.gateway.messages.json.agm.AddInterestMixin;
import com.ixrevel.gateway.messages.json.agm.CallRequestMixin;
import com.ixrevel.gateway.messages.json.agm.DropSubscriptionMixin;
import com.ixrevel.gateway.messages.json.agm.EventMixin;
import com.ixrevel.gateway.messages.json.agm.InvokeMixin;
import com.ixrevel.gateway.messages.json.agm.MethodMixin;
import com.ixrevel.gateway.messages.json.agm.MethodsAddedMixin;
import com.ixrevel.gateway.messages.json.agm.MethodsRemovedMixin;
import com.ixrevel.gateway.messages.json.agm.PeerAddedMixin;
import com.ixrevel.gateway.messages.json.agm.PeerRemovedMixin;
import com.ixrevel.gateway.messages.json.agm.PostMixin;
import com.ixrevel.gateway.messages.json.agm.PublishMixin;
import com.ixrevel.gateway.messages.json.agm.RegisterRequestMixin;
import com.ixrevel.gateway.messages.json.agm.RemoveInterestMixin;
import com.ixrevel.gateway.messages.json.agm.ResultResponseMixin;
import com.ixrevel.gateway.messages.json.agm.SubscribeRequestMixin;
import com.ixrevel.gateway.messages.json.agm.SubscribedResponseMixin;
import com.ixrevel.gateway.messages.json.agm.SubscriptionCancelledMixin;
import com.ixrevel.gateway.messages.json.agm.UnregisterRequestMixin;
import com.ixrevel.gateway.messages.json.agm.UnsubscribeRequestMixin;
import com.ixrevel.gateway.messages.json.agm.YieldMixin;
import com.ixrevel.gateway.messages.json.global.AuthenticationChallengeMixin;
import com.ixrevel.gateway.messages.json.global.AvailableDomainMixin;
import com.ixrevel.gateway.messages.json.global.HelloRequestMixin;
import com.ixrevel.gateway.messages.json.global.JoinRequestMixin;
import com.ixrevel.gateway.messages.json.global.LeaveRequestMixin;
import com.ixrevel.gateway.messages.json.global.WelcomeOptionsMixin;
import com.ixrevel.gateway.messages.json.global.WelcomeResponseMixin;
import com.ixrevel.gateway.messages.json.global.contexts.CommandMixin;
import com.ixrevel.gateway.messages.json.global.contexts.CommandTypeSerialization;
import com.ixrevel.gateway.messages.json.global.contexts.ContextAddedMixin;
import com.ixrevel.gateway.messages.json.global.contexts.ContextCreatedMixin;
import com.ixrevel.gateway.messages.json.global.contexts.ContextDeltaMixin;
import com.ixrevel.gateway.messages.json.global.contexts.ContextDestroyedMixin;
import com.ixrevel.gateway.messages.json.global.contexts.ContextUpdatedMixin;
import com.ixrevel.gateway.messages.json.global.contexts.CreateContextMixin;
import com.ixrevel.gateway.messages.json.global.contexts.RemoveCommandMixin;
import com.ixrevel.gateway.messages.json.global.contexts.SetCommandMixin;
import com.ixrevel.gateway.messages.json.global.contexts.SubscribeContextMixin;
import com.ixrevel.gateway.messages.json.global.contexts.SubscribedContextMixin;
import com.ixrevel.gateway.messages.json.global.contexts.UnsubscribeContextMixin;
import com.ixrevel.gateway.messages.json.global.contexts.UpdateContextMixin;
import com.ixrevel.gateway.messages.json.metrics.DefineMetricsMixin;
import com.ixrevel.gateway.messages.json.metrics.MetricDefinitionMixin;
import com.ixrevel.gateway.messages.json.metrics.MetricTypeSerialization;
import com.ixrevel.gateway.messages.json.metrics.PublishMetricsMixin;
import com.ixrevel.gateway.messages.metrics.DefineMetrics;
import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;
import com.ixrevel.gateway.messages.metrics.PublishMetrics;

/**
 * Jackson module that wires every gateway message class to its mixin, plus custom serializers for
 * a few value types.
 */
public final class GatewayModule extends SimpleModule {

    /**
     * SimpleModule is Serializable, so a fixed id keeps the serialized form of this module stable
     * across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Takes no arguments, so every instance has the same name and version and carries no
     * per-instance configuration.
     */
    public GatewayModule() {
        // The three trailing nulls leave the snapshot info, group id and artifact id unset, so the
        // version has only its major, minor and patch numbers.
        super("GatewaySerializationModule", new Version(1, 0, 0, null, null, null));
    }

    /**
     * Runs each time the module is registered with a mapper. Everything below is built fresh on
     * each call, so no instance of these helpers is shared between mappers.
     */
    @Override
    public void setupModule(final Module.SetupContext context) {

        // Filled with serializers here, then handed to the context near the end of the method.
        SimpleSerializers serializers = new SimpleSerializers();
        // Holds every deserializer this module contributes, including the GatewayMessage
        // dispatcher.
        SimpleDeserializers deserializers = new SimpleDeserializers();

        // custom serializers and deserializers
        serializers.addSerializer(MetricType.class, new MetricTypeSerialization.Serializer());
        // Pairs with the deserializer registered for the same type below. A change to the wire
        // form must be made in both, or a written message will not read back.
        serializers.addSerializer(ContextDelta.Command.Type.class, new CommandTypeSerialization.Serializer());

        // Matches the MetricType serializer above, so metric types read back in the form they were
        // written.
        deserializers.addDeserializer(MetricType.class, new MetricTypeSerialization.Deserializer());
        // This is keyed on the abstract GatewayMessage type only. Reading GatewayMessage.class
        // goes through domain/type dispatch, while asking for a concrete class binds it directly
        // through its own mixin creator.
        deserializers.addDeserializer(GatewayMessage.class, new GatewayMessageDeserializer());
        // Reads the command Type in the form written by the matching serializer above.
        deserializers.addDeserializer(ContextDelta.Command.Type.class, new CommandTypeSerialization.Deserializer());

        // mixin annotations

        context.setMixInAnnotations(GatewayMessage.class, GatewayMessageMixin.class);
        // Each call makes Jackson treat the mixin's annotations as if they were declared on the
        // target class, so the message classes need no Jackson annotations of their own. A class
        // missing from this list is handled by Jackson's default rules, which may not match the
        // gateway wire format.
        context.setMixInAnnotations(AuthenticationChallenge.class, AuthenticationChallengeMixin.class);
        context.setMixInAnnotations(HelloRequest.class, HelloRequestMixin.class);
        context.setMixInAnnotations(WelcomeResponse.class, WelcomeResponseMixin.class);
        context.setMixInAnnotations(AvailableDomain.class, AvailableDomainMixin.class);
        context.setMixInAnnotations(WelcomeOptions.class, WelcomeOptionsMixin.class);
        context.setMixInAnnotations(JoinRequest.class, JoinRequestMixin.class);
        context.setMixInAnnotations(LeaveRequest.class, LeaveRequestMixin.class);
        // SuccessResponseMixin and ErrorResponseMixin, like GatewayMessageMixin, live in this
        // package, which is why they have no import.
        context.setMixInAnnotations(SuccessResponse.class, SuccessResponseMixin.class);
        context.setMixInAnnotations(ErrorResponse.class, ErrorResponseMixin.class);
        // The context classes follow. Their mixins come from the global.contexts json package.
        context.setMixInAnnotations(ContextAdded.class, ContextAddedMixin.class);
        context.setMixInAnnotations(ContextDestroyed.class, ContextDestroyedMixin.class);
        context.setMixInAnnotations(CreateContext.class, CreateContextMixin.class);
        context.setMixInAnnotations(ContextCreated.class, ContextCreatedMixin.class);
        context.setMixInAnnotations(SubscribeContext.class, SubscribeContextMixin.class);
        context.setMixInAnnotations(UnsubscribeContext.class, UnsubscribeContextMixin.class);
        context.setMixInAnnotations(SubscribedContext.class, SubscribedContextMixin.class);
        context.setMixInAnnotations(UpdateContext.class, UpdateContextMixin.class);
        context.setMixInAnnotations(ContextUpdated.class, ContextUpdatedMixin.class);
        // The delta itself is configured here, and each nested type it uses, from Command to
        // Reset, gets its own entry below.
        context.setMixInAnnotations(ContextDelta.class, ContextDeltaMixin.class);
        // Command, RemoveCommand and SetCommand are each given a separate mixin, so each class has
        // its own entry.
        context.setMixInAnnotations(ContextDelta.Command.class, CommandMixin.class);
        context.setMixInAnnotations(ContextDelta.RemoveCommand.class, RemoveCommandMixin.class);
        context.setMixInAnnotations(ContextDelta.SetCommand.class, SetCommandMixin.class);
        // Update and Reset reuse nested classes of ContextDeltaMixin instead of separate top-level
        // mixins.
        context.setMixInAnnotations(ContextDelta.Update.class, ContextDeltaMixin.Update.class);
        context.setMixInAnnotations(ContextDelta.Reset.class, ContextDeltaMixin.Reset.class);
        // The metric definition is a value class used inside the metric messages, and it needs its
        // own mixin to be bound.
        context.setMixInAnnotations(MetricDefinition.class, MetricDefinitionMixin.class);
        context.setMixInAnnotations(DefineMetrics.class, DefineMetricsMixin.class);
        context.setMixInAnnotations(PublishMetrics.class, PublishMetricsMixin.class);
        // The agm classes follow. Several share simple names with the bus classes configured at
        // the end, so only these agm ones are imported.
        context.setMixInAnnotations(PeerAdded.class, PeerAddedMixin.class);
        context.setMixInAnnotations(PeerRemoved.class, PeerRemovedMixin.class);
        context.setMixInAnnotations(RegisterRequest.class, RegisterRequestMixin.class);
        // Method is a nested value class, not a message, and gets its own mixin so it can be bound
        // inside register and methods-added messages.
        context.setMixInAnnotations(Method.class, MethodMixin.class);
        context.setMixInAnnotations(UnregisterRequest.class, UnregisterRequestMixin.class);
        context.setMixInAnnotations(MethodsAdded.class, MethodsAddedMixin.class);
        context.setMixInAnnotations(MethodsRemoved.class, MethodsRemovedMixin.class);
        // A call request and the matching invoke, yield and result are each listed separately,
        // since every concrete class needs its own mixin.
        context.setMixInAnnotations(CallRequest.class, CallRequestMixin.class);
        context.setMixInAnnotations(Invoke.class, InvokeMixin.class);
        context.setMixInAnnotations(Yield.class, YieldMixin.class);
        context.setMixInAnnotations(ResultResponse.class, ResultResponseMixin.class);
        // SubscribeRequest and SubscribedResponse here are the agm types. The bus types with the
        // same names are registered further down under their full names.
        context.setMixInAnnotations(SubscribeRequest.class, SubscribeRequestMixin.class);
        context.setMixInAnnotations(AddInterest.class, AddInterestMixin.class);
        context.setMixInAnnotations(Accepted.class, AcceptedMixin.class);
        context.setMixInAnnotations(SubscribedResponse.class, SubscribedResponseMixin.class);
        context.setMixInAnnotations(Publish.class, PublishMixin.class);
        context.setMixInAnnotations(Post.class, PostMixin.class);
        context.setMixInAnnotations(Event.class, EventMixin.class);
        // UnsubscribeRequest here is the agm type, imported above. The bus class of the same name
        // is set up at the end of the method.
        context.setMixInAnnotations(UnsubscribeRequest.class, UnsubscribeRequestMixin.class);
        context.setMixInAnnotations(RemoveInterest.class, RemoveInterestMixin.class);
        context.setMixInAnnotations(DropSubscription.class, DropSubscriptionMixin.class);
        context.setMixInAnnotations(SubscriptionCancelled.class, SubscriptionCancelledMixin.class);

        // Bus messages

        context.setMixInAnnotations(com.ixrevel.gateway.messages.bus.SubscribeRequest.class, com.ixrevel.gateway.messages.json.bus.SubscribeRequestMixin.class);
        // Bus classes share simple names with agm ones, so they and their mixins are fully
        // qualified here. Importing them would clash.
        context.setMixInAnnotations(com.ixrevel.gateway.messages.bus.SubscribedResponse.class, com.ixrevel.gateway.messages.json.bus.SubscribedResponseMixin.class);
        // Event and Publish below likewise have agm classes of the same names configured above, so
        // these lines name the bus types in full.
        context.setMixInAnnotations(com.ixrevel.gateway.messages.bus.UnsubscribeRequest.class, com.ixrevel.gateway.messages.json.bus.UnsubscribeRequestMixin.class);
        context.setMixInAnnotations(com.ixrevel.gateway.messages.bus.Event.class, com.ixrevel.gateway.messages.json.bus.EventMixin.class);
        context.setMixInAnnotations(com.ixrevel.gateway.messages.bus.Publish.class, com.ixrevel.gateway.messages.json.bus.PublishMixin.class);

        // Adds the serializers built above to the mapper through the context.
        context.addSerializers(serializers);
        // Registers the GatewayMessage dispatcher and the two value-type deserializers with the
        // mapper.
        context.addDeserializers(deserializers);

        // Lets SimpleModule apply whatever was registered on this instance through its own
        // inherited add methods. In the shown code the constructor registers nothing there.
        super.setupModule(context);
    }
}
