/*
 * Lets a Jetty HTTP client reach its destination through a local port that performs a handshake
 * first. DvcProxy points the client at localhost on the given port, and its factory wraps each new
 * endpoint in a DvcProxyConnection. That connection reads until a HandshakeParser reports a full
 * handshake, writes four fixed bytes back, and once that write succeeds upgrades the endpoint to
 * the wrapped factory's connection. Any read, write or upgrade failure closes the connection and
 * fails the promise in the shared context.
 */
package com.ixrevel.glue.internal.gateway.dvc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.jetty.client.HttpDestination;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslClientConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Promise;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DvcConnection {

	/**
	 * Acts as the Callback for its own reply write, so succeeded and failed finish the handshake;
	 * failed also handles read and upgrade errors.
	 */
	static class DvcProxyConnection extends AbstractConnection implements Callback {
		private static final Logger LOG = Log.getLogger(DvcProxyConnection.class);
		private final ClientConnectionFactory connectionFactory;
		private final Map<String, Object> context;
		private final HandshakeParser parser = new HandshakeParser();

		public DvcProxyConnection(final EndPoint endPoint, final Executor executor, final ClientConnectionFactory connectionFactory, final Map<String, Object> context) {
			super(endPoint, executor);
			this.connectionFactory = connectionFactory;
			this.context = context;
		}

		@Override
		public void onOpen() {
			super.onOpen();
			this.fillInterested();
		}

		private void writeHandshake() {
			// Reply with the GO signal once the handshake has been received
			ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 13, 11, 12, 0 });
			this.getEndPoint().write(this, buffer);
		}

		public void succeeded() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Written handshake");
			}

			this.tunnel();
		}

		public void failed(final Throwable x) {
			close();
			// Fails the connection promise that Jetty's HttpClient keeps under this context key,
			// so the request waiting for the connection sees x.
			Promise<org.eclipse.jetty.client.api.Connection> promise = (Promise) this.context.get("http.connection.promise");
			promise.failed(x);
		}

		public void onFillable() {
			try {
				while (true) {
					ByteBuffer buffer = ByteBuffer.allocate(256);
					// Jetty's fill appends after the limit, so a zero limit marks the new buffer
					// as empty before filling.
					buffer.limit(0);
					int filled = getEndPoint().fill(buffer);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Read Dvc handshake, {} bytes", filled);
					}

					if (filled < 0) {
						throw new IOException("Dvc tunnel failed, connection closed");
					}

					// No data yet: register interest again and return; the parser keeps any
					// partial handshake bytes for the next onFillable.
					if (filled == 0) {
						this.fillInterested();
						return;
					}

					if (this.parser.parse(buffer)) {
						break;
					}
				}

				this.onHandshakeReceived(this.parser.getHandshake());
			} catch (Throwable x) {
				failed(x);
			}
		}

		private void onHandshakeReceived(String handshake) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Handshake received: {}", handshake);
			}

			this.writeHandshake();
		}

		private void tunnel() {
			try {
				HttpDestination destination = (HttpDestination) this.context.get("http.destination");
				this.context.put("ssl.peer.host", destination.getHost());
				this.context.put("ssl.peer.port", destination.getPort());
				ClientConnectionFactory connectionFactory = this.connectionFactory;
				if (destination.isSecure()) {
					// For a secure destination, TLS built from the client's own SSL context,
					// buffer pool and executor is layered over the wrapped factory.
					connectionFactory = new SslClientConnectionFactory(destination.getHttpClient().getSslContextFactory(), destination.getHttpClient().getByteBufferPool(), destination.getHttpClient().getExecutor(), connectionFactory);
				}

				Connection newConnection = connectionFactory.newConnection(this.getEndPoint(), context);
				// The same endpoint now feeds the new connection, so bytes after the handshake go
				// straight to it.
				this.getEndPoint().upgrade(newConnection);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Dvcs tunnel established: {} over {}", this, newConnection);
				}
			} catch (Throwable x) {
				failed(x);
			}
		}
	}

	static class DvcClientConnectionFactory implements ClientConnectionFactory {
		private final ClientConnectionFactory connectionFactory;

		DvcClientConnectionFactory(ClientConnectionFactory connectionFactory) {
			this.connectionFactory = connectionFactory;
		}

		@Override
		public Connection newConnection(EndPoint endPoint, Map<String, Object> context) {
			HttpDestination destination = (HttpDestination)context.get("http.destination");
			Executor executor = destination.getHttpClient().getExecutor();
			DvcConnection.DvcProxyConnection connection = new DvcConnection.DvcProxyConnection(endPoint, executor, this.connectionFactory, context);
			return this.customize(connection, context);
		}
	}

	public static class DvcProxy extends ProxyConfiguration.Proxy {
		public DvcProxy(int port) {
			// false marks the hop to localhost as plain; TLS to the destination is added later in
			// tunnel.
			super(new Origin.Address("localhost", port), false);
		}

		public ClientConnectionFactory newClientConnectionFactory(ClientConnectionFactory connectionFactory) {
			return new DvcClientConnectionFactory(connectionFactory);
		}
	}

}
