package com.ixrevel.gateway.messages;

/**
 * A message sent by, or addressed to, one peer.
 */
public interface GatewayPeerMessage extends GatewayMessage {
    String getPeerId();
}
