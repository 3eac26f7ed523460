/*
 * Unchecked exception carrying only a message, for gateway peer failures.
 */
package com.ixrevel.gateway.peer;

public class GatewayPeerException extends RuntimeException {
	
	public GatewayPeerException(String message) {
		super(message);
	}

}
