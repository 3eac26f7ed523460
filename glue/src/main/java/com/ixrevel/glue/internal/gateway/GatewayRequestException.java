/*
 * Signals a gateway error response as a GlueException, keeping the reason as its message and the
 * response's context map; instances are created only through forError.
 */
package com.ixrevel.glue.internal.gateway;

import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.glue.core.GlueException;

import java.util.Map;

public class GatewayRequestException extends GlueException {

    private final Map<String, Object> context;

    private GatewayRequestException(String reason, Map<String, Object> context) {
        super(reason);
        this.context = context;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public static GatewayRequestException forError(ErrorResponse response) {
        return new GatewayRequestException(response.getReason(), response.getContext());
    }
}
