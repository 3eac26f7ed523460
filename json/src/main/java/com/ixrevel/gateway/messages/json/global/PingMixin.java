/*
 * Lets Jackson build a Ping through its no-argument constructor, so no JSON field is used to
 * create it.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ixrevel.gateway.messages.global.Ping;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class PingMixin extends Ping implements GatewayMessageMixin
{
    @JsonCreator
    public PingMixin() { super(); }
}
