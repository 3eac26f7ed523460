/*
 * Collects invocation responses through a builder and exposes them as a read-only result of maps.
 * Iteration walks every stored response, while getMethod, getReturned and getStatus all read the
 * first response only. CallBuilder builds a SINGLE result from every response added to it.
 * FireAndForgetBuilder builds an EMPTY result that holds just the last response added.
 */
package com.ixrevel.glue.internal.agm;

import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResponse;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AgmMethodInvocationResult implements MethodInvocationResult<Map<String, Object>> {

    public static class CallBuilder extends Builder<CallBuilder> {
        private final List<AgmInvocationResponse> responses = new ArrayList<>();

        @Override
        public CallBuilder add(AgmInvocationResponse response) {
            responses.add(response);
            return self();
        }

        @Override
        public AgmMethodInvocationResult build() {
            // The constructor copies the builder's list, so responses added after build do not
            // reach the result that was built.
            return new AgmMethodInvocationResult(Type.SINGLE, responses);
        }
    }

    static class FireAndForgetBuilder extends Builder<FireAndForgetBuilder> {
        private AgmInvocationResponse response;

        @Override
        public FireAndForgetBuilder add(AgmInvocationResponse response) {
            // Each call replaces the previous response; if nothing is added before build, the
            // result holds a single null.
            this.response = response;
            return self();
        }

        @Override
        public AgmMethodInvocationResult build() {
            return new AgmMethodInvocationResult(Type.EMPTY, Collections.singletonList(response));
        }
    }

    abstract static class Builder<B extends Builder<B>> {

        protected B self() {
            // This is an unchecked cast, and it is correct only while each subclass passes its own
            // type as B, as both builders here do.
            return (B) this;
        }

        public abstract B add(AgmInvocationResponse response);

        public abstract AgmMethodInvocationResult build();
    }

    private final Type type;
    private final List<MethodInvocationResponse<Map<String, Object>>> responses;

    private AgmMethodInvocationResult(Type type, Collection<? extends MethodInvocationResponse<Map<String, Object>>> responses) {
        this.type = type;
        this.responses = new ArrayList<>(responses);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Iterator<MethodInvocationResponse<Map<String, Object>>> iterator() {
        return responses.iterator();
    }

    @Override
    public ServerMethod getMethod() {
        // With no responses, get(0) throws IndexOutOfBoundsException, and getReturned and
        // getStatus below behave the same way.
        return responses.get(0).getMethod();
    }

    @Override
    public Optional<Map<String, Object>> getReturned() {
        return responses.get(0).getReturned();
    }

    @Override
    public MethodInvocationResponse.Status getStatus() {
        return responses.get(0).getStatus();
    }
}
