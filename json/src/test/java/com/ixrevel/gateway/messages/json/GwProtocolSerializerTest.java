/*
 * Round-trip test of the gateway JSON serializer, with one table of rows per domain family. Every
 * row goes through writesWhatItReads. A Class argument means the JSON is first read by
 * deserializeGwMessage and must produce that class, while a message argument skips reading. Either
 * way the message is then written by serializeObject and compared with the row's JSON as parsed
 * trees. row() lets each JSON text be written with single quotes.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.SuccessResponse;
import com.ixrevel.gateway.messages.agm.*;
import com.ixrevel.gateway.messages.global.AuthenticationChallenge;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.Ping;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.global.contexts.*;
import com.ixrevel.gateway.messages.metrics.DefineMetrics;
import com.ixrevel.gateway.messages.metrics.MetricDatapoint;
import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;
import com.ixrevel.gateway.messages.metrics.PublishMetrics;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Each row is a wire message and either the class the gateway JSON must be read into, or the
 * message the client builds. Read messages must write back the same JSON, so every field is bound
 * both ways and in the right constructor position; built messages must write exactly the JSON.
 */
class GwProtocolSerializerTest {
    /**
     * One serializer instance serves every row, so reading and writing in each row use the same
     * configuration.
     */
    private static final GwProtocolSerializer SERIALIZER = new GwProtocolSerializer();

    private static Arguments row(Object classOrMessage, String json) {
        // Turns every apostrophe into a double quote, so "{'a':1}" becomes {"a":1}; a row
        // therefore cannot hold an apostrophe inside a JSON string.
        return Arguments.of(classOrMessage, json.replace('\'', '"'));
    }

    /**
     * Besides read rows, this holds two built rows. Ping takes its type and domain from its
     * message type. The ErrorResponse is built with a null context and domain agm, and its
     * expected JSON has no context key and domain agm, so null fields must be left out and the
     * error's domain must come from its constructor.
     */
    static Stream<Arguments> global() {
        return Stream.of(
            row(HelloRequest.class, "{'type':'hello','domain':'global','request_id':'r1','identity':{'application':'app','user':'u'},'authentication':{'method':'secret','login':'u','secret':'p'}}"),
            row(WelcomeResponse.class, "{'type':'welcome','domain':'global','request_id':'r1','peer_id':'p1','available_domains':[{'uri':'context','version':2,'description':'d'}],'resolved_identity':{'user':'u','machine':'m'},'options':{'access_token':'t'}}"),
            row(ErrorResponse.class, "{'type':'error','domain':'global','request_id':'r1','peer_id':'p1','reason_uri':'global.errors.authentication.failure','reason':'no','context':{'k':1}}"),
            row(SuccessResponse.class, "{'type':'success','domain':'bus','request_id':'r1','peer_id':'p1'}"),
            row(new Ping(), "{'type':'ping','domain':'global'}"),
            row(new ErrorResponse("i1", "p1", "agm.errors.invocation.failure", "boom", null, "agm"),
                "{'type':'error','domain':'agm','request_id':'i1','peer_id':'p1','reason_uri':'agm.errors.invocation.failure','reason':'boom'}"));
    }

    /**
     * The context-updated row keeps reset null and a set command whose value is null, so reading
     * then writing must keep both nulls. Its command list also mixes set and remove, which are
     * told apart only by their type key.
     */
    static Stream<Arguments> contexts() {
        return Stream.of(
            row(CreateContext.class, "{'type':'create-context','domain':'global','request_id':'r1','peer_id':'p1','name':'n','data':{'a':1},'lifetime':'retained'}"),
            row(ContextCreated.class, "{'type':'context-created','domain':'global','request_id':'r1','peer_id':'p1','context_id':'c1'}"),
            row(SubscribeContext.class, "{'type':'subscribe-context','domain':'global','request_id':'r1','peer_id':'p1','context_id':'c1'}"),
            row(SubscribedContext.class, "{'type':'subscribed-context','domain':'global','request_id':'r1','peer_id':'p1','context_id':'c1','data':{'a':1}}"),
            row(UnsubscribeContext.class, "{'type':'unsubscribe-context','domain':'global','request_id':'r1','peer_id':'p1','context_id':'c1'}"),
            row(UpdateContext.class, "{'type':'update-context','domain':'global','request_id':'r1','peer_id':'p1','context_id':'c1','delta':{'reset':{'a':1}}}"),
            row(ContextUpdated.class, "{'type':'context-updated','domain':'global','peer_id':'p1','updater_id':'u2','context_id':'c1','delta':{'added':{'a':1},'updated':{'b':2},'removed':['c'],'reset':null,"
                + "'commands':[{'type':'set','path':'data.x','value':null},{'type':'remove','path':'data.y'}]}}"),
            row(ContextAdded.class, "{'type':'context-added','domain':'global','peer_id':'p1','creator_id':'p2','context_id':'c1','name':'n'}"),
            row(ContextDestroyed.class, "{'type':'context-destroyed','domain':'global','peer_id':'p1','context_id':'c1','reason':'gone'}"));
    }

    static Stream<Arguments> agm() {
        // Shared by the register and methods-added rows; its ten keys match the ten Method fields,
        // so every field must read and write under these names.
        String method = "{'id':'m1','name':'M','display_name':'D','description':'d','version':1,'flags':{'streaming':true},'object_types':['o'],'input_signature':'Int i','result_signature':'Int r','restrictions':'x'}";
        // Several wire types here, such as publish, subscribe, subscribed, unsubscribe and event,
        // recur in the bus rows, so assertInstanceOf checks that the reader picks the class by
        // domain as well as type. Rows that leave out optional fields, such as agm publish without
        // sequence or snapshot, require those nulls to stay out when written.
        return Stream.of(
            row(RegisterRequest.class, "{'type':'register','domain':'agm','request_id':'r1','peer_id':'p1','methods':[" + method + "]}"),
            row(UnregisterRequest.class, "{'type':'unregister','domain':'agm','request_id':'r1','peer_id':'p1','methods':['m1']}"),
            row(MethodsAdded.class, "{'type':'methods-added','domain':'agm','peer_id':'p1','server_id':'s1','methods':[" + method + "]}"),
            row(MethodsRemoved.class, "{'type':'methods-removed','domain':'agm','peer_id':'p1','server_id':'s1','methods':['m1']}"),
            row(PeerAdded.class, "{'type':'peer-added','domain':'agm','peer_id':'p1','new_peer_id':'p2','identity':{'user':'u'},'meta':{'local':false}}"),
            row(PeerRemoved.class, "{'type':'peer-removed','domain':'agm','peer_id':'p1','removed_id':'p2','reason_uri':'ru','reason':'r'}"),
            row(CallRequest.class, "{'type':'call','domain':'agm','request_id':'r1','peer_id':'p1','server_id':'s1','method_id':'m1','arguments_kv':{'a':1},'context':{}}"),
            row(Invoke.class, "{'type':'invoke','domain':'agm','invocation_id':'i1','peer_id':'p1','caller_id':'p2','method_id':'m1','arguments_kv':{'a':1}}"),
            row(Yield.class, "{'type':'yield','domain':'agm','invocation_id':'i1','peer_id':'p1','result':{'b':2}}"),
            row(ResultResponse.class, "{'type':'result','domain':'agm','request_id':'r1','peer_id':'p1','result':{'b':2}}"),
            row(SubscribeRequest.class, "{'type':'subscribe','domain':'agm','request_id':'r1','peer_id':'p1','server_id':'s1','method_id':'m1','arguments_kv':{}}"),
            row(SubscribedResponse.class, "{'type':'subscribed','domain':'agm','request_id':'r1','peer_id':'p1','subscription_id':'sub1'}"),
            row(AddInterest.class, "{'type':'add-interest','domain':'agm','subscription_id':'sub1','peer_id':'p1','method_id':'m1','caller_id':'p2','arguments_kv':{}}"),
            row(Accepted.class, "{'type':'accepted','domain':'agm','subscription_id':'sub1','peer_id':'p1','stream_id':'m1'}"),
            row(Post.class, "{'type':'post','domain':'agm','peer_id':'p1','subscription_id':'sub1','data':{'a':1}}"),
            row(Publish.class, "{'type':'publish','domain':'agm','peer_id':'p1','stream_id':'m1','data':{'a':1}}"),
            row(Event.class, "{'type':'event','domain':'agm','peer_id':'p1','subscription_id':'sub1','oob':true,'sequence':1,'snapshot':false,'data':{'a':1}}"),
            row(UnsubscribeRequest.class, "{'type':'unsubscribe','domain':'agm','request_id':'r1','peer_id':'p1','subscription_id':'sub1'}"),
            row(RemoveInterest.class, "{'type':'remove-interest','domain':'agm','peer_id':'p1','method_id':'m1','subscription_id':'sub1','caller_id':'p2','reason_uri':'ru','reason':'r'}"),
            row(DropSubscription.class, "{'type':'drop-subscription','domain':'agm','peer_id':'p1','subscription_id':'sub1'}"),
            row(SubscriptionCancelled.class, "{'type':'subscription-cancelled','domain':'agm','peer_id':'p1','subscription_id':'sub1','reason_uri':'ru','reason':'r'}"));
    }

    /**
     * Classes are fully qualified because their simple names clash with the agm wildcard import.
     * The event row carries a bare string as data, which must survive a round trip too.
     */
    static Stream<Arguments> bus() {
        return Stream.of(
            row(com.ixrevel.gateway.messages.bus.Publish.class, "{'type':'publish','domain':'bus','peer_id':'p1','topic':'t','routing_key':'k','target_identity':{'application':'a'},'data':{'a':1}}"),
            row(com.ixrevel.gateway.messages.bus.SubscribeRequest.class, "{'type':'subscribe','domain':'bus','request_id':'r1','peer_id':'p1','topic':'t','routing_key':'k'}"),
            row(com.ixrevel.gateway.messages.bus.SubscribedResponse.class, "{'type':'subscribed','domain':'bus','request_id':'r1','peer_id':'p1','subscription_id':'sub1'}"),
            row(com.ixrevel.gateway.messages.bus.Event.class, "{'type':'event','domain':'bus','peer_id':'p1','subscription_id':'sub1','publisher_identity':{'application':'a'},'data':'x'}"),
            row(com.ixrevel.gateway.messages.bus.UnsubscribeRequest.class, "{'type':'unsubscribe','domain':'bus','request_id':'r1','peer_id':'p1','subscription_id':'sub1'}"));
    }

    static Stream<Arguments> metrics() {
        // The composite definition is built with two null arguments, and its expected JSON holds
        // just name and type, so those nulls must be left out when written.
        Map<String, MetricDefinition> composite = Collections.singletonMap("f", new MetricDefinition("f", MetricType.STRING, null, null));
        // Metrics rows are built messages only, so they check writing alone; the datapoint built
        // from 5 and 7L must be written as value 5 and timestamp 7.
        return Stream.of(
            row(new DefineMetrics("p1", List.of(new MetricDefinition("/App/m", MetricType.OBJECT, composite, "d", null))),
                "{'type':'define','domain':'metrics','peer_id':'p1','metrics':[{'name':'/App/m','type':'object','composite':{'f':{'name':'f','type':'string'}},'description':'d'}]}"),
            row(new PublishMetrics("p1", List.of(new MetricDatapoint("/App/m", 5, 7L))),
                "{'type':'publish','domain':'metrics','peer_id':'p1','values':[{'name':'/App/m','value':5,'timestamp':7}]}"));
    }

    /**
     * Runs once for every row of all five providers.
     */
    @ParameterizedTest
    @MethodSource({"global", "contexts", "agm", "bus", "metrics"})
    void writesWhatItReads(Object classOrMessage, String json) throws Exception {
        GatewayMessage message;
        if (classOrMessage instanceof Class) {
            // The target class is not passed in, so the serializer must choose it from the JSON
            // alone; a wrong type or domain lookup shows up in the next assertion.
            message = SERIALIZER.deserializeGwMessage(json);
            assertInstanceOf((Class<?>) classOrMessage, message);
        } else {
            // Built rows test only writing; the cast holds because every non-Class argument above
            // is a GatewayMessage.
            message = (GatewayMessage) classOrMessage;
        }
        // A plain mapper only parses both sides into trees. Tree equality ignores key order and
        // spacing but fails on any missing key, extra key, or null written where the key should be
        // absent.
        ObjectMapper mapper = new ObjectMapper();
        assertEquals(mapper.readTree(json), mapper.readTree(SERIALIZER.serializeObject(message)));
    }
}
