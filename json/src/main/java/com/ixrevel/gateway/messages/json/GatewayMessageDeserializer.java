/*
 * Jackson deserializer that picks the concrete GatewayMessage class from two string fields,
 * "domain" and "type", before binding the full object. It first reads the message into a tree so
 * that those fields can be inspected in any position. It then looks up the class in a static table
 * built once from every GatewayMessageType. Finally it replays the tree through a fresh parser
 * into that class.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.TextNode;
import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayMessageType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GatewayMessageDeserializer extends JsonDeserializer<GatewayMessage> {

    /**
     * Outer key is a domain name and inner key is a message type name; the table is filled once at
     * class load and only read afterwards.
     */
    private static final Map<String, Map<String, Class<? extends GatewayMessage>>> mappings = new HashMap<>();

    static {
        for (GatewayMessageType type: GatewayMessageType.values()) {
            for (Domain domain: type.getDomain()) {
                String uri = domain.getDomainName();
                // A type listed under several domains gets an entry in each domain's map; a
                // repeated domain and type pair keeps the class put last.
                Map<String, Class<? extends GatewayMessage>> classByType = mappings.computeIfAbsent(uri, k -> new HashMap<>());
                classByType.put(type.getType(), type.getMsgClass());
            }
        }
    }

    private static Class<? extends GatewayMessage> findMsgClass(final JsonParser parser, final String domain, final String type) throws JsonProcessingException {
        Map<String, Class<? extends GatewayMessage>> classByType = mappings.get(domain);
        Class<? extends GatewayMessage> msgClass = classByType == null ? null : classByType.get(type);
        // A missing "domain" or "type" field reaches here as null and fails the lookup, so the
        // error message shows "null" for that field.
        if (msgClass == null) throw new JsonParseException(parser, "Can not find GatewayMessage for domain: " + domain + " and type: " + type);
        return msgClass;
    }

    @Override
    public GatewayMessage deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        TreeNode messageTree = p.readValueAsTree();

        TextNode typeNode = (TextNode) messageTree.get("type");
        String type = typeNode != null ? typeNode.asText() : null;

        TextNode domainNode = (TextNode) messageTree.get("domain");
        String domain = domainNode != null ? domainNode.asText() : null;

        Class<? extends GatewayMessage> msgClass = findMsgClass(p, domain, type);

        JavaType jacksonType = ctxt.getTypeFactory().constructType(msgClass);

        // Passing the codec lets the replay parser bind nested objects; nextToken moves it onto
        // the opening token, which readValue expects as current.
        JsonParser nodeParser = messageTree.traverse(ctxt.getParser().getCodec());
        nodeParser.nextToken();

        return ctxt.readValue(nodeParser, jacksonType);
    }
}
