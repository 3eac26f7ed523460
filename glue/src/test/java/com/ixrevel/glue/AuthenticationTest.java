/*
 * Checks three ways an application joining the test gateway can sign in, and checks that a refused
 * login fails later calls with the gateway's reason. The three ways are a secret, a gateway token
 * and a named provider. A watcher application starts first and arms one join future per
 * application, so each sign-in is confirmed by the user name on the joined instance. The token
 * helper polls the gateway's token table for a token already issued to a user, which feeds the
 * gateway-token login.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.interop.Instance;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static com.ixrevel.glue.StartingOptionsTest.joins;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class AuthenticationTest {

    /** A token the gateway issued to the user at sign-in (welcome's access_token), usable as a gateway token. */
    static String token(TestGateway gw, String user) throws InterruptedException {
        // Polls the token map up to 100 times, about 10 s in total. The sleep runs in the update
        // clause, so the first pass is immediate and a pass only waits after finding nothing.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (Map.Entry<String, String> e : gw.gateway.tokens().entrySet()) {
                if (e.getValue().equals(user)) {
                    // Returns the first key whose value is the user. If one user holds several
                    // tokens, which one is returned depends on the map's iteration order.
                    return e.getKey();
                }
            }
        }
        // fail always throws, so this return only gives the method the String result the compiler
        // needs.
        return fail("no token for " + user);
    }

    @Test
    void signsInWithASecretAGatewayTokenAndTheNamedNoneProvider() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue watcher = gw.app("watcher");
            // The joins are armed before the applications start, so the watcher cannot miss an
            // instance that joins quickly.
            CompletableFuture<Instance> a = joins(watcher, "a"), b = joins(watcher, "b"), c = joins(watcher, "c");
            gw.app("a", "auth { method = secret, username = alice, password = pw }");
            assertEquals("alice", a.get(10, SECONDS).getUser());
            // Reuses the token alice got at her secret sign-in, so b is expected to join as alice
            // too.
            gw.app("b", "auth { method = gateway-token, token = \"" + token(gw, "alice") + "\" }");
            assertEquals("alice", b.get(10, SECONDS).getUser());
            gw.app("c", "auth { provider = NONE, username = carol }");
            assertEquals("carol", c.get(10, SECONDS).getUser());
        }
    }

    @Test
    void aRefusedLoginFailsTheCallsWithTheGatewaysReason() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            // An empty username is refused by the gateway, and the reason names a secret login
            // that was empty.
            Glue refused = gw.app("r", "auth.username = \"\"");
            ExecutionException e = assertThrows(ExecutionException.class,
                () -> refused.metrics().featureMetric("f", "a", null).toCompletableFuture().get(10, SECONDS));
            assertTrue(e.getCause().getMessage().contains("authentication failed (secret, empty login)"), e.getCause().toString());
            // A call of a different kind checks that the same refusal also fails context
            // subscriptions, not only metrics.
            e = assertThrows(ExecutionException.class, () -> refused.contexts().subscribe("c").toCompletableFuture().get(10, SECONDS));
            assertTrue(e.getCause().getMessage().contains("authentication failed (secret, empty login)"), e.getCause().toString());
        }
    }
}
