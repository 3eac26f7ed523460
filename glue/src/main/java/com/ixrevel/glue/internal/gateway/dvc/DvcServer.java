/*
 * Bridges a dynamic virtual channel to one loopback TCP client at a time. start connects the
 * channel, retrying with backoff when MAX_RETRY is positive, opens a loopback ServerSocket and
 * starts ReadChannelWriteSocketThread. Each pass of that thread writes the handshake map as JSON
 * to the channel, parses the peer's JSON reply into the runningInstance future, accepts one
 * socket, forwards the reply and leftover bytes, and starts ReadSocketWriteChannelThread for the
 * socket-to-channel direction. When a channel read fails with a recoverable code it tears down the
 * socket, publishes a new future and reconnects before the next pass.
 */
package com.ixrevel.glue.internal.gateway.dvc;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.core.Optionals;
import com.ixrevel.glue.internal.env.RunningInstanceData;
import com.ixrevel.glue.internal.gateway.dvc.DynamicVirtualChannel.ReadResult;
import com.ixrevel.glue.internal.json.GdModule;
import com.sun.jna.platform.win32.WinError;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.jetty.io.NullByteBufferPool;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.common.Parser;
import org.eclipse.jetty.websocket.common.frames.TextFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

public class DvcServer implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(DvcServer.class);
	
	/**
	 * Lenient reader for the peer's handshake: unknown properties are ignored and trailing commas
	 * and Java-style comments are accepted; it also serializes the outgoing handshake map.
	 */
	private final JsonMapper mapper = JsonMapper.builder()
		.addModule(new GdModule())
		.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
		.enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
		.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
		.build();
	private final int port;
	private final String channelName;
	private final int id;
    ServerSocket server;
    /**
     * Caps the retry backoff, in milliseconds; read from a system property, default 10000.
     */
    final static int MAX_WAIT = Integer.getInteger("INTEROPIO_CITRIX_DVCWAIT", 10000);
	/**
	 * Number of connect retries in start; the default of 0 disables retrying.
	 */
	final static int MAX_RETRY = Integer.getInteger("INTEROPIO_CITRIX_DVCRETRY", 0);
	/**
	 * Gives each server a distinct number used in its thread names.
	 */
	final static AtomicInteger IDS = new AtomicInteger();
	
	ReadChannelWriteSocketThread writeThread;

	/**
	 * Volatile because the copy thread replaces it with a fresh future on each reconnect while
	 * other threads read it through runningInstance().
	 */
	private volatile CompletableFuture<RunningInstanceData> runningInstance = new CompletableFuture<>();
	/**
	 * Insertion order is kept, so the JSON handshake lists keys in the order they were added; the
	 * map is read each time a pass writes the handshake.
	 */
	private final Map<String, String> handshake = new LinkedHashMap<>();
	private final List<Consumer<DvcServer>> onClose = new ArrayList<>();


	private Disposable startSubscription;
	@Nullable
	private Duration handshakeTimeout;
	@Nullable
	private Long handshakeMaxSize;
	
	public DvcServer() {
		this(0, null);
	} 
	
	public DvcServer(int port, @Nullable String channelName) {
		this.port = port;
		this.channelName = Optionals
				.or(
						Optional.ofNullable(channelName),
						() -> Optional.ofNullable(System.getenv("INTEROPIO_CITRIX_DVCNAME"))
				)
				.orElse("IOPVC1");
		id = IDS.getAndIncrement();
	}

	interface HandshakeCallback {
		OutputStream onHandshake(String handshake);
	}
	
	public void addHandshakeData(String key, String value) {
		this.handshake.put(key, value);
	}

	public void addOnClose(Consumer<DvcServer> action) {
		onClose.add(action);
	}
	
	public void setHandshakeTimeout(Duration handshakeTimeout) {
		this.handshakeTimeout = Check.notNullOrNegative(handshakeTimeout, "handshakeTimeout");
	}
	
	public void setHandshakeMaxSize(long handshakeMaxSize) {
		this.handshakeMaxSize = Check.notNegative(handshakeMaxSize, "handshakeMaxSize");
	}

	static class DynamicVirtualChannelError extends GlueException {

		private final int result;

		DynamicVirtualChannelError(String message, int result) {
			super(message);
			this.result = result;
		}

		public int getResult() {
			return result;
		}
	}

	public void start() {
		DynamicVirtualChannel channel = new DynamicVirtualChannel(channelName);
		
		// defer makes each subscription, including each retry, call connect again; a nonzero
		// result becomes an error carrying that code.
		Mono<DynamicVirtualChannel> dynamicVirtualChannelMono = Mono.defer(() -> {
			int result = channel.connect();
			if (result == 0) {
				return Mono.just(channel);
			} else {
				return Mono.error(new DynamicVirtualChannelError(
						"Cannot connect to Dynamic Virtual Channel " + channelName,
						result
				));
			}
		});
		
		if (MAX_RETRY > 0) {
			// Only DynamicVirtualChannelError is retried, with exponential backoff from one second
			// capped at MAX_WAIT ms; for example MAX_RETRY=3 waits roughly 1 s, 2 s and 4 s before
			// the error reaches doOnError.
			dynamicVirtualChannelMono = dynamicVirtualChannelMono.retryWhen(
					Retry.backoff(MAX_RETRY, Duration.ofSeconds(1))
					.maxBackoff(Duration.ofMillis(MAX_WAIT))
					.filter(DynamicVirtualChannelError.class::isInstance)
					.doBeforeRetry(signal -> log.info(
							"Scheduling retry {}",
							signal.totalRetries() + 1,
							signal.failure()
					))
			);
		}
		
		startSubscription = dynamicVirtualChannelMono
		.doOnSuccess(ch -> {
			log.info("Successfully connected to Dynamic Virtual Channel {}", channelName);
			
			// The thread is created before the server socket but started only once the socket
			// exists, since its run calls server.accept.
			writeThread = new ReadChannelWriteSocketThread(channel, id);
			
			try {
				// A backlog of one on the loopback address admits only local clients; port 0 picks
				// a free port, which getLocalPort reports.
				server = new ServerSocket(this.port, 1, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				// The future fails and the thread is left unstarted.
				runningInstance.completeExceptionally(e);
				log.error("Failed to create server socket", e);
				return;
			}
			
			log.debug("starting write thread.");
			writeThread.start();
		})
		.doOnError(ex -> {
			if (ex instanceof DynamicVirtualChannelError) {
				log.info(
						"Cannot connect to dynamic virtual channel {}. connect result [{}]",
						channelName,
						((DynamicVirtualChannelError) ex).getResult()
				);
			} else {
				log.error("Unexpected error starting dvc server", ex);
			}
			
			// A connect failure completes the future with null rather than exceptionally, so
			// callers see no instance instead of an error.
			runningInstance.complete(null);
		})
		.subscribe();
	}

	@Override
	public void close() throws IOException {
		if (startSubscription != null) {
			startSubscription.dispose();
			startSubscription = null;
		}
		
		if (server != null) {
			server.close();
			server = null;
		}
		
		if (writeThread != null) {
			// The interrupt ends the thread if it is in the 10-second reconnect sleep or joining
			// the reader.
			writeThread.channel.close();
			writeThread.interrupt();
		}
	}

	public int getLocalPort() {
		// Copies the field once so the null check and the port lookup see the same socket even if
		// close clears the field meanwhile.
		ServerSocket s = server;
		if (s == null) {
			throw new IllegalStateException("server is not created. did you called start.");
		}
		
		return ((InetSocketAddress)s.getLocalSocketAddress()).getPort();
	}

	public CompletableFuture<RunningInstanceData> runningInstance() {
		return runningInstance;
	}

	class ReadChannelWriteSocketThread extends Thread {
        private final DynamicVirtualChannel channel;
		private ReadSocketWriteChannelThread readThread;

		ReadChannelWriteSocketThread(DynamicVirtualChannel channel, int id) {
			super(String.format("glue-rcws-%d", id));
            this.channel = channel;
        }

        @Override
        public void run() {
			// Each pass sends this handshake, reads the peer's, and accepts a socket. It forwards
			// the handshake and any leftover bytes, then copies channel to socket until a read
			// error. On ERROR_NETNAME_DELETED and ERROR_PIPE_NOT_CONNECTED it reconnects and loops.
			Socket socket = null;
			while (true) {
				// Channel bytes that arrive after the handshake are collected here for the socket.
				List<ByteBuffer> pending = new ArrayList<>();

				if (!writeHandshake()) {
					runningInstance.completeExceptionally(new DvcException("Error writing handshake"));
					return;
				}
				
				HandshakeParser parser = parseHandshake(pending);
				String data;
				
				// A failed read leaves data null; the pass still goes on so a client already
				// served before can be accepted and turned away.
				if (parser == null) {
					runningInstance.completeExceptionally(new DvcException("Error reading handshake"));
					data = null;
				} else {
					try {
						data = parser.getHandshake();
						log.debug("Got DVC handshake: {}. Will try to parse it...", data);

                        RunningInstanceData runningInstanceData = mapper.readValue(data, RunningInstanceData.class);

						log.info("got gd instance data {}", runningInstanceData);
						runningInstance.complete(runningInstanceData);
					} catch (Exception e) {
						log.warn("Failed to parse handshake", e);
						runningInstance.completeExceptionally(e);
						data = null;
					}
				}
	            try {
	            	if (data == null && socket == null) {
	            		// the handshake failed on the first start
	            		log.debug("Initial connect handshake failed. Will not accept sockets");
	            		return;
	            	}
	            	
	            	if (log.isDebugEnabled()) {
	            		log.debug("Waiting for connections on port {}", server.getLocalPort());
	            	}
	            	
					// Blocks until one local client connects; an IOException here, including the
					// one from close closing the server socket, ends the thread.
					socket = server.accept();
					log.debug("accepted connection from {}", socket.getRemoteSocketAddress());
					// The reader is created here but started only after the handshake and pending
					// bytes reach the socket, so the client sees them first.
					readThread = new ReadSocketWriteChannelThread(channel, id, socket.getInputStream());
				} catch (IOException ex) {
					log.error("Failed to accept connection", ex);
					return;
				}

	            if (data == null) {
					// this socket was accepted to close any potential connections from the server
					// view
					try {
						socket.close();
					} catch (IOException e) {
						log.error("error closing socket", e);
					}
				} else {
	            	// write the handshake info
					try {
						// DvcProxyConnection parses this text before replying with the four bytes
						// that ReadSocketWriteChannelThread waits for.
						socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
					} catch (IOException e) {
						log.error("error writing handshake to socket", e);
						try {
							socket.close();
						} catch (IOException ex) {
							log.error("error closing socket", ex);
						}
						return;
					}

					// write data that was pending when reading the handshake
					for (ByteBuffer buffer : pending) {
						try {
							// The queued buffers were flipped, so position and remaining cover
							// exactly the leftover bytes.
							socket.getOutputStream().write(
									buffer.array(),
									buffer.position(),
									buffer.remaining()
							);
						} catch (IOException e) {
							log.error("error writing pending buffer to socket", e);
							try {
								socket.close();
							} catch (IOException ex) {
								log.error("error closing socket", ex);
							}
							return;
						}
					}

					// start read socket / write channel thread
					readThread.start();

					// start read channel / write socket loop
					ReadResult result;

					do {
						log.debug("will read channel");

						Socket finalSocket = socket;
						// A socket write error stops the read with that exception, which ends the
						// do-while below.
						result = channel.read(chunk -> {
							int remaining = chunk.remaining();
							try {
								if (log.isDebugEnabled()) {
									log.debug("Writing {} bytes to socket", remaining);
								}
								
								byte[] bytes = new byte[remaining];
								chunk.get(bytes);
								finalSocket.getOutputStream().write(bytes, 0, bytes.length);
							} catch (IOException e) {
								log.error("error writing buffer to socket", e);
								return ReadResult.stopReading(e);
							}

							return ReadResult.expectMoreData();
						}, -1);
					} while (result.isExpectingMoreData());

					// read result is error code here....
					int errorCode = result.getCode();
					log.debug("error [{}] reading channel. will close socket", errorCode);
					
					try {
						// Closing the socket also ends the reader's blocking input.read, which
						// lets the join below return.
						socket.close();
					} catch (IOException e) {
						log.error("Failed to close socket", e);
					}
					
					// These two are treated as a closed connection; renewing the
					// connection might help.
					if (errorCode != WinError.ERROR_NETNAME_DELETED && errorCode != WinError.ERROR_PIPE_NOT_CONNECTED) {
						log.warn("Unrecoverable error. Exit read-socket/write-channel loop.");
						return;
					}

					try {
						log.debug("wait for read thread to complete, before re-connect");
						// Waiting keeps the old reader from writing into the channel after it is
						// reconnected.
						readThread.join();
					} catch (Exception e) {
						if (e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
							return; // exit the channel loop
						}
						
						log.error("got error", e);
					}
				}

	            // renew connection
				runningInstance = new CompletableFuture<>();
				boolean connected = false;
				do {
					try {
						int result;
						// ERROR_NOT_CONNECTED is retried every 10 s without limit. Any other nonzero code
						// ends the thread and fails the new future.
						do {
							log.debug("Reconnecting channel in 10 seconds");
							TimeUnit.SECONDS.sleep(10);

							result = channel.connect();
						} while (result == WinError.ERROR_NOT_CONNECTED);

						if (result != 0) {
							log.error(
									"Cannot re-connect to dynamic virtual channel {}. result [{}]",
									channelName,
									result
							);
							runningInstance.completeExceptionally(new DvcException("Cannot re-connect to dynamic virtual channel " + channelName));
							return;
						} else {
							connected = true;
						}
					} catch (Exception e) {
						if (e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
							runningInstance.completeExceptionally(new DvcException("Closed while re-connecting to dynamic virtual channel " + channelName));
							// exit the channel loop
							return;
						}
						
						// Other exceptions are logged and the outer loop tries again after another
						// 10-second wait.
						log.error("Error while re-connecting virtual channel {}", channelName, e);
					}
				} while (!connected);
			}
		}

		private boolean writeHandshake() {
			try {
				// The map is serialized on every pass, so each reconnect repeats the handshake
				// with its current entries.
				byte[] handshakeBuffer = mapper.writeValueAsBytes(handshake);
				int result = channel.write(handshakeBuffer, 0, handshakeBuffer.length);
				// A nonzero channel status is turned into an IOException so both failure paths log
				// and return false.
				if (result != 0) {
					throw new IOException("Error writing to dynamic channel " + result);
				}
				
				return true;
			} catch (IOException e) {
				log.error("Error writing handshake", e);
				return false;
			}
		}
		
		@Nullable
        private HandshakeParser parseHandshake(List<ByteBuffer> pending) {
			HandshakeParser parser = new HandshakeParser();
			if (handshakeMaxSize != null) {
				parser.expectMaxSize(handshakeMaxSize);
			}
			
        	// -1 is passed to read when no handshake timeout is set, the same value the copy loop
        	// uses.
        	int timeOut = -1;
        	if (handshakeTimeout != null) {
        		long timeoutLong = handshakeTimeout.toMillis();
        		
        		// read takes int milliseconds; for example 30 days is 2,592,000,000 ms, above
        		// Integer.MAX_VALUE of 2,147,483,647, and is rejected instead of wrapping
        		// negative.
        		if (timeoutLong > Integer.MAX_VALUE) {
        			throw new IllegalArgumentException("timeout too big");
        		}
        		
        		timeOut = (int)timeoutLong;
                parser.expectTimeout(timeoutLong);
            }

        	// The handshake may arrive over several reads; the loop calls read again until the
        	// parser reports done.
        	do {
				ReadResult result = channel.read(buffer -> {
					boolean notEmpty = buffer.hasRemaining();
					
					if (parser.parse(buffer)) {
						if (buffer.hasRemaining()) {
							// The rest of the chunk after the handshake is copied for the socket, since the
							// buffer is pooled native memory reused once read returns.
							pending.add(ByteBuffer.allocate(buffer.remaining()).put(buffer).flip());
						}
					} else {
						if (notEmpty) {
							log.warn("got empty buffer when reading handshake from channel");
						}
					}

					if (parser.isError()) {
						return ReadResult.stopReading(parser.getError());
					}

					// Once the parser is done the callback stops the read with status 0; bytes
					// after the handshake in the same chunk were already queued in pending.
					return parser.isDone()
							? ReadResult.stopReading(0)
							: ReadResult.expectMoreData();
				}, timeOut);
				
				// A read that returns still expecting data was not ended by this callback, so the
				// attempt gives up with null.
				if (result.isExpectingMoreData()) {
					log.error("error reading handshake form channel {}", result);
					return null;
				}
			} while (!parser.isDone());
            
            return parser;
        }
    }

    /**
     * Copies client bytes from the socket into the channel once the client has sent the four GO
     * bytes.
     */
    static class ReadSocketWriteChannelThread extends Thread {
        private final DynamicVirtualChannel channel;
		private final InputStream input;

        ReadSocketWriteChannelThread(DynamicVirtualChannel channel, int id, InputStream input) {
        	super(String.format("glue-rswc-%d", id));
            this.channel = Check.notNull(channel, "channel");
			this.input = Check.notNull(input, "input");
        }

        @Override
        public void run() {
            byte[] readBuffer = new byte[4096];
            
            // Nothing is forwarded until the client shows it read the handshake; otherwise the
            // thread ends without touching the channel.
            if (!readConnectionHandshake(input)) {
            	log.error("No handshake received");
            	return;
            }
            
        	// Debug-only decoder that parses forwarded bytes as WebSocket frames and logs text
        	// payloads; it does not affect what is forwarded.
        	Parser parser = new Parser(WebSocketPolicy.newServerPolicy(), new NullByteBufferPool());
            parser.setIncomingFramesHandler(frame -> {
                if (frame instanceof TextFrame) {
	            	log.info("{}", ((TextFrame)frame).getPayloadAsUTF8());
	            	
	            }
            });
            
            while (true) try {
            	int bytesRead;
				log.debug("will read socket input");
				bytesRead = input.read(readBuffer);
				// End of stream means the client closed the socket; the thread ends, which lets
				// the copy loop's join return.
				if (bytesRead == -1) {
					break;
				}

				if (log.isDebugEnabled()) {
					log.debug("Sending {} bytes to channel", bytesRead);
				}

				// The bytes are sent before the debug parse, so logging never delays or changes
				// what the channel receives.
				int result = channel.write(readBuffer, 0, bytesRead);

				if (log.isDebugEnabled()) {
					String text = new String(readBuffer, 0, bytesRead);
					// Chunks beginning with an HTTP GET request line are skipped, as that text is
					// not WebSocket frame data.
					if (!text.startsWith("GET /")) {
						log.debug("About to parse {} bytes", bytesRead);
						parser.parse(ByteBuffer.wrap(readBuffer, 0, bytesRead));
					}
				}

				if (result != 0) {
					log.error("Error writing to dynamic channel {}", result);
					return;
				}
			} catch (IOException e) {
				log.error("Failed to read from socket", e);
				return;
			}

			log.debug("socket closed");
        }

        private boolean readConnectionHandshake(final InputStream input) {
        	try {
        		int expected = 4;
        		byte[] handshake = new byte[expected];
        		int current = 0;

        		do {
        			// Asks only for the bytes still missing; for example a first read of 1 byte
        			// leaves current 1 and expected 3, and a read of 3 more completes it.
        			int read = input.read(handshake, current, expected);
        			if (read < 0) {
        				return false;
        			}
        			current += read;
        			expected -= read;
				} while (expected > 0);
        		
        		// Must match the exact four bytes DvcProxyConnection writes; any other value
        		// rejects the client.
        		if (!Arrays.equals(handshake, new byte[] {13, 11, 12, 0})) {
        			return false;
        		}

        		log.debug("Got GO signal");
        		return true;
			} catch (IOException e) {
        		log.error("Error reading handshake", e);
        		return false;
			}
		}
    }
}
