/*
 * Runs the hello handshake with a gateway, asking a provider for credentials and resending them
 * until the gateway welcomes the peer. The public authenticate builds an Initial request and
 * passes it to a private recursive step. That step sends a hello and, by the reply type, either
 * completes one shared result future or builds a new request and calls itself again. A new request
 * follows a challenge, an error or a failed send. On success the provider is told, with the
 * gateway's access token swapped in when the welcome carries one.
 */
package com.ixrevel.gateway.peer;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ixrevel.gateway.authentication.AuthenticationDetails;
import com.ixrevel.gateway.authentication.AuthenticationRequest;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.authentication.NoneGatewayAuthenticationProvider;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.global.AuthenticationChallenge;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.WelcomeResponse;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class AuthenticationHelper {

	/**
	 * Used whenever the caller passes a null provider.
	 */
	private static final GatewayAuthenticationProvider DEFAULT_PROVIDER = new NoneGatewayAuthenticationProvider();

	/**
	 * The returned future completes with the welcome, or exceptionally when the provider fails to
	 * supply details or the gateway answers with an unexpected message type.
	 */
	public static CompletableFuture<WelcomeResponse> authenticate(final GatewayConnection connection, final GatewayAuthenticationProvider authProvider, final AuthenticationDetails authDetails, final Map<String, Object> identity, final Duration connectionRequestTimeout) {
		final GatewayAuthenticationProvider provider = authProvider == null
				? DEFAULT_PROVIDER
				: authProvider;
		final CompletableFuture<WelcomeResponse> result = new CompletableFuture<>();

		AuthenticationRequest initialRequest = new AuthenticationRequest(authDetails, connection.getConnectionUri(), AuthenticationRequest.RequestReason.Initial, "Initial");
		authenticate(result, connection, null, provider, initialRequest, identity, connectionRequestTimeout);
		return result;
	}

	/**
	 * A null requestId means a fresh id is generated; the same result future is passed to every
	 * recursive call, so the caller sees a single completion.
	 */
	private static void authenticate(final CompletableFuture<WelcomeResponse> result, final GatewayConnection connection, final String requestId, final GatewayAuthenticationProvider provider, final AuthenticationRequest request, final Map<String, Object> identity, final Duration connectionRequestTimeout) {
		provider.getAuthenticationDetails(request).thenAccept(ad -> {
			// LinkedHashMap keeps keys in insertion order, so "provider", when present, comes
			// first.
			Map<String, Object> authentication = new LinkedHashMap<String, Object>();
			maybeAddProvider(authentication, provider);
			authentication.put("method", ad.getMethod());
			authentication.put("token", ad.getToken());
			authentication.put("login", ad.getUsername());
			authentication.put("secret", ad.getPassword());
			authentication.put("providerContext", ad.getContext());

			HelloRequest hello = new HelloRequest(requestId == null ? connection.generateNextId() : requestId, identity, authentication);
			connection.sendRequest(hello, connectionRequestTimeout)
					.thenAccept(response -> {
						switch (response.getMessageType()) {
						case WELCOME:
							WelcomeResponse welcome = (WelcomeResponse) response;
							AuthenticationDetails adSuccess = successAuthenticationDetails(welcome, ad);
							provider.handleSuccessfulAuthentication(adSuccess);
							result.complete(welcome);
							break;
						case AUTHENTICATION_CHALLENGE:
							AuthenticationChallenge challenge = (AuthenticationChallenge) response;
							// The challenge's token replaces the previous token while method,
							// credentials, context and cookie carry over, so the provider sees the
							// server's token in the next request.
							AuthenticationDetails adChallenge = new AuthenticationDetails(ad.getMethod(), ad.getUsername(), ad.getPassword(), 
									(String)challenge.getAuthentication().get("token"), ad.getContext(), ad.getCookie());
							AuthenticationRequest req = createAuthenticationRequest(request, adChallenge);
							// Reusing the hello's id keeps the challenge answer on the same
							// exchange, unlike the error and failure retries, which pass null.
							authenticate(result, connection, hello.getRequestId(), provider, req, identity, connectionRequestTimeout);
							break;
						case ERROR:
							// The details for the retry come from the error-based builder, which
							// may switch the login method.
							req = createAuthenticationRequest(request, (ErrorResponse) response);
							authenticate(result, connection, null, provider, req, identity, connectionRequestTimeout);
							break;
						default:
							result.completeExceptionally(new IllegalStateException("Unexpected result message from gateway " + response.getMessageType()));
						}
					})
					.exceptionally(ex -> {
						AuthenticationRequest req = createAuthenticationRequest(request, ex);
						authenticate(result, connection, null, provider, req, identity, connectionRequestTimeout);
						return null;
					});
		}).exceptionally(ex -> {
			result.completeExceptionally(ex);
			return null;
		});
	}

	private static AuthenticationDetails successAuthenticationDetails(WelcomeResponse welcome, AuthenticationDetails ad) {
		// Null options or an empty token leave the details unchanged; a welcome token "abc" yields
		// method "access-token" with token "abc".
		String accessToken = welcome.getOptions() == null ? null : welcome.getOptions().getAccessToken();
		AuthenticationDetails adSuccess;
		if (accessToken != null && !accessToken.isEmpty()) {
			adSuccess = new AuthenticationDetails(
					"access-token",
					ad.getUsername(),
					ad.getPassword(),
					accessToken,
					ad.getContext(),
					ad.getCookie());
		} else {
			adSuccess = ad;
		}
		return adSuccess;
	}

	private static void maybeAddProvider(Map<String, Object> authentication, GatewayAuthenticationProvider provider) {
		String name = provider.name();
		// A provider with no name, or named "none" in any letter case, adds no "provider" key.
		if (name == null || name.isEmpty() || name.equalsIgnoreCase("NONE")) {
			return;
		}
		authentication.put("provider", name);
	}

	private static AuthenticationRequest createAuthenticationRequest(AuthenticationRequest request, AuthenticationDetails adChallenge) {
		return new AuthenticationRequest(adChallenge, request.getTargetDescription(), AuthenticationRequest.RequestReason.Challenge, "Authentication Challenge");
	}

	private static AuthenticationRequest createAuthenticationRequest(final AuthenticationRequest oldRequest, final Throwable ex) {
		return new AuthenticationRequest(oldRequest.getAuthenticationDetails(), oldRequest.getTargetDescription(), 
				AuthenticationRequest.RequestReason.Other, ex.getMessage());
	}

	/**
	 * Method "secret" gives the stored username; a token of type "authentication" gives its user
	 * claim, type "gw-request" its impersonate-peer claim; anything else falls back to the JVM's
	 * user.name.
	 */
	public static String getUsername(AuthenticationDetails details) {
		final String method = details.getMethod();
		if ("secret".equals(method)) {
			return details.getUsername();
		}

		final String token = details.getToken();
		if (token != null) {
			// A token that is not a well-formed JWT makes decode throw.
			DecodedJWT jwt = JWT.decode(token);
			Claim type = jwt.getClaim("type");
			if (type != null && type.asString() != null) {
				switch (type.asString()) {
				case "authentication":
					return jwt.getClaim("user").asString();
				case "gw-request":
					return jwt.getClaim("impersonate-peer").asString();
				}
			}
		}
		return System.getProperty("user.name");
	}

	private static AuthenticationRequest createAuthenticationRequest(final AuthenticationRequest oldRequest, final ErrorResponse response) {
		final AuthenticationDetails oldDetails = oldRequest.getAuthenticationDetails();
		// A rejected gateway token is replaced by a secret login using the token's user and an
		// empty password, marked Initial so the provider starts afresh.
		if ("gateway-token".equals(oldDetails.getMethod())) {
			final String username = getUsername(oldDetails);

			AuthenticationDetails details = new AuthenticationDetails(
					"secret", 
					username,
					"",
					null, 
					oldDetails.getContext(), 
					oldDetails.getCookie());
			return new AuthenticationRequest(details, 
					oldRequest.getTargetDescription(), AuthenticationRequest.RequestReason.Initial, response.getReason());

		} else {
			// Only this reason URI counts as an authentication failure; any other error keeps the
			// old details with reason Other.
			AuthenticationRequest.RequestReason reason = "global.errors.authentication.failure".equals(response.getReasonUri())
					? AuthenticationRequest.RequestReason.AuthenticationFailure
					: AuthenticationRequest.RequestReason.Other;

			return new AuthenticationRequest(oldDetails, 
					oldRequest.getTargetDescription(), reason, response.getReason());
		}
	}

}
