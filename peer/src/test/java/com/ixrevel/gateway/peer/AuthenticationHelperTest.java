/*
 * Tests AuthenticationHelper.authenticate against an in-memory gateway that rejects the first
 * hello and welcomes every later one, with a provider that echoes back the details it is handed.
 * One test checks that a failure reason makes the helper ask the provider again and send a new
 * hello. The other checks that a rejected gateway token is retried as a secret login for the
 * token's user.
 */
package com.ixrevel.gateway.peer;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.ixrevel.gateway.authentication.AuthenticationDetails;
import com.ixrevel.gateway.authentication.AuthenticationRequest;
import com.ixrevel.gateway.authentication.AuthenticationRequest.RequestReason;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class AuthenticationHelperTest {

    /** Answers the first hello with the given error and every later one with a welcome. */
    static class FakeGateway implements GatewayConnection {
        /**
         * Each hello is recorded in order, and the list's size picks the reply: hello 1 gets the
         * error, and every later hello gets a welcome.
         */
        final List<HelloRequest> hellos = new ArrayList<>();
        final String reasonUri;
        /**
         * Counter behind generateNextId, which returns id-0, then id-1 and so on.
         */
        int ids;

        FakeGateway(String reasonUri) {
            this.reasonUri = reasonUri;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends GatewayRequestResponse> CompletableFuture<T> sendRequest(GatewayRequestResponse request, Duration timeout) {
            // Cast without a check, so any request other than a HelloRequest throws
            // ClassCastException.
            HelloRequest hello = (HelloRequest) request;
            hellos.add(hello);
            // Only the first reply is an error, carrying the constructor's reason URI; later
            // replies welcome peer-1 with an empty list and map.
            GatewayRequestResponse reply = hellos.size() == 1
                ? new ErrorResponse(hello.getRequestId(), null, reasonUri, "denied", null, "global")
                : new WelcomeResponse(hello.getRequestId(), "peer-1", List.of(), Map.of(), null);
            // Already complete, so the timeout argument has no effect here.
            return CompletableFuture.completedFuture((T) reply);
        }

        @Override public String generateNextId() { return "id-" + ids++; }
        @Override public String getConnectionUri() { return "ws://localhost:1/gw"; }
        @Override public void open() { }
        @Override public void close() { }
        @Override public void addListener(GatewayConnectionListener listener) { }
        @Override public void removeListener(GatewayConnectionListener listener) { }
        @Override public CompletableFuture<Void> sendMessage(GatewayMessage message) { return CompletableFuture.completedFuture(null); }
        @Override public boolean isConnected() { return true; }
    }

    /** Hands out the details it is given and records what it was asked. */
    static class RecordingProvider implements GatewayAuthenticationProvider {
        final List<AuthenticationRequest> requests = new ArrayList<>();

        @Override
        public CompletableFuture<AuthenticationDetails> getAuthenticationDetails(AuthenticationRequest req) {
            requests.add(req);
            // Echoes the details carried in the request instead of supplying new ones.
            return CompletableFuture.completedFuture(req.getAuthenticationDetails());
        }

        @Override public CompletableFuture<Void> handleSuccessfulAuthentication(AuthenticationDetails d) { return CompletableFuture.completedFuture(null); }
        @Override public String name() { return "test"; }
    }

    /**
     * Uses a one-second request timeout, then blocks up to five seconds, so a future that never
     * completes fails the test with TimeoutException instead of hanging it.
     */
    private static WelcomeResponse authenticate(FakeGateway gateway, RecordingProvider provider, AuthenticationDetails details) throws Exception {
        return AuthenticationHelper.authenticate(gateway, provider, details, Map.of("application", "app"), Duration.ofSeconds(1))
            .get(5, TimeUnit.SECONDS);
    }

    @Test
    void authenticationFailureAsksTheProviderAgainAndSendsANewHello() throws Exception {
        FakeGateway gateway = new FakeGateway("global.errors.authentication.failure");
        RecordingProvider provider = new RecordingProvider();

        // An error reply followed by a welcome still ends in success with peer-1.
        assertEquals("peer-1", authenticate(gateway, provider, AuthenticationDetails.secret("bob", "pw", null)).getPeerId());
        assertEquals(List.of(RequestReason.Initial, RequestReason.AuthenticationFailure),
            provider.requests.stream().map(AuthenticationRequest::getReason).toList());
        // The retry must not reuse the rejected hello's request id.
        assertNotEquals(gateway.hellos.get(0).getRequestId(), gateway.hellos.get(1).getRequestId());
        assertEquals("bob", gateway.hellos.get(1).getAuthentication().get("login"));
    }

    @Test
    void rejectedGatewayTokenIsRetriedAsSecretForTheTokensUser() throws Exception {
        // Signed with HMAC256 and carrying type and user claims; the user claim, alice, is the
        // login the retry must use.
        String token = JWT.create().withClaim("type", "authentication").withClaim("user", "alice").sign(Algorithm.HMAC256("k"));
        // This reason URI is not the authentication-failure one, yet a second hello is still
        // expected.
        FakeGateway gateway = new FakeGateway("other");
        RecordingProvider provider = new RecordingProvider();

        authenticate(gateway, provider, AuthenticationDetails.gatewayToken(token));
        Map<String, Object> retried = gateway.hellos.get(1).getAuthentication();
        // The retry uses the secret method, the token's user and an empty secret.
        assertEquals(List.of("secret", "alice", ""), List.of(retried.get("method"), retried.get("login"), retried.get("secret")));
    }
}
