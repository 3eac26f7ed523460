/*
 * Supplies Windows single sign-on credentials to the gateway by running the current user's SSPI
 * "Negotiate" handshake through Waffle. One security context is built with the provider and reused
 * by every call. An Initial request returns its current token, and each Challenge request first
 * feeds the server's Base64 reply into the context, then returns the next token.
 */
package com.ixrevel.gateway.windows.authentication;

import com.sun.jna.platform.win32.Sspi;
import com.sun.jna.platform.win32.SspiUtil;
import com.ixrevel.gateway.authentication.AuthenticationDetails;
import com.ixrevel.gateway.authentication.AuthenticationRequest;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import waffle.windows.auth.IWindowsCredentialsHandle;
import waffle.windows.auth.IWindowsSecurityContext;
import waffle.windows.auth.impl.WindowsAccountImpl;
import waffle.windows.auth.impl.WindowsCredentialsHandleImpl;
import waffle.windows.auth.impl.WindowsSecurityContextImpl;

public class WindowsAuthenticationProvider implements GatewayAuthenticationProvider {
    /**
     * Shared by all requests on this instance, and advanced by each Challenge, so calls must
     * follow the handshake order.
     */
    private final IWindowsSecurityContext context;

    static final String SECURITY_PACKAGE = "Negotiate";

    public WindowsAuthenticationProvider() {
        context = createContext();
    }

    @Override
    public CompletableFuture<AuthenticationDetails> getAuthenticationDetails(AuthenticationRequest request) {
        AuthenticationDetails details;

        switch (request.getReason()) {
            case Initial:
                details = createAuthenticationDetails();
                break;

            case Challenge:
                // A malformed Base64 string makes this throw IllegalArgumentException directly
                // instead of returning a failed future.
                byte[] token = decodeToken(request.getAuthenticationDetails().getToken());

                Sspi.SecBufferDesc continueToken = new SspiUtil.ManagedSecBufferDesc(Sspi.SECBUFFER_TOKEN, token);

                // Passing the existing handle continues the exchange rather than restarting it, so
                // getToken then yields the reply token.
                context.initialize(context.getHandle(), continueToken, "localhost");

                details = createAuthenticationDetails();
                break;

            // Any other reason gives an already failed future rather than a thrown exception.
            default:
                CompletableFuture<AuthenticationDetails> f = new CompletableFuture<>();
                f.completeExceptionally(new IllegalArgumentException("unexpected reason '" + request.getReason() + "'"));
                return f;
        }

        return CompletableFuture.completedFuture(details);
    }

    @Override
    public CompletableFuture<Void> handleSuccessfulAuthentication(AuthenticationDetails details) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String name() {
        return "win";
    }

    private AuthenticationDetails createAuthenticationDetails() {
        String token = createToken(context);

        return AuthenticationDetails.accessToken(token);
    }

    /**
     * Starts the exchange with a null handle and input, so the first token exists before any
     * request arrives.
     */
    static IWindowsSecurityContext createContext() {
        IWindowsCredentialsHandle handle = WindowsCredentialsHandleImpl.getCurrent(SECURITY_PACKAGE);
        
        handle.initialize();

        WindowsSecurityContextImpl context = new WindowsSecurityContextImpl();

        String currentUser = WindowsAccountImpl.getCurrentUsername();
        context.setPrincipalName(currentUser);
        context.setCredentialsHandle(handle);
        context.setSecurityPackage(SECURITY_PACKAGE);
        context.initialize(null, null, currentUser);

        return context;
    }

    static String createToken(IWindowsSecurityContext context) {
        return Base64.getEncoder().encodeToString(context.getToken());
    }

    static byte[] decodeToken(String token) {
        return Base64.getDecoder().decode(token);
    }
}
