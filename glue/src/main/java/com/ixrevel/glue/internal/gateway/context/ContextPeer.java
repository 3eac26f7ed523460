/*
 * Contract for a peer that shares named contexts through a gateway: start and stop it, list known
 * names, and create or join, update, path-update or reset a context, each yielding its
 * subscription.
 */
package com.ixrevel.glue.internal.gateway.context;

import java.util.Collection;
import java.util.Map;

import reactor.core.publisher.Mono;

public interface ContextPeer
{
    Mono<String> peerId();

    void start();

    void stop();

    Collection<String> names();

    Mono<ContextSubscription> subscribe(String name, Map<String, Object> initialState);

    Mono<ContextSubscription> update(String name, Map<String, Object> defaultValue, Map<String, Object> updatedFields);

    Mono<ContextSubscription> updatePaths(String name,
                                          Map<String, Object> defaultValue,
                                          Map<String, Object> updateFieldsPath);

    Mono<ContextSubscription> reset(String name, Map<String, Object> initialState);
}
