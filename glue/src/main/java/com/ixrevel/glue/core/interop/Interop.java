package com.ixrevel.glue.core.interop;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationHandler;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.core.interop.invoke.SynchronousMethodInvocationHandler;
import com.ixrevel.glue.core.interop.stream.publish.StreamProducer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;
import com.ixrevel.glue.core.interop.stream.receive.StreamPublisher;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

/**
 * Provides access to the Glue Data Fabric's interop feature.
 */
public interface Interop
{
	/**
	 * Gets the instance associated with the current Glue Data Fabric client.
	 *
	 * @return the instance of the current client.
	 */
	Instance instance();

	/**
	 * Gets all servers available on the network managed by the Glue Data Fabric.
	 *
	 * @return the currently available servers.
	 */
	default Collection<Instance> getServers()
	{
		return getServers(instance -> true);
	}

	/**
	 * Gets all methods that can be invoked by other clients on the Glue Data Fabric network.
	 *
	 * @return the available methods
	 */
	default Collection<ServerMethod> getMethods()
	{
		// Goes through getMethods(Predicate), so the same non-blocking thread rule applies here.
		return getMethods(method -> true);
	}

	/**
	 * Gets all the currently available methods that satisfy a predicate. Must not be called from a non-blocking
	 * thread.
	 *
	 * @param methodFilter the predicate.
	 * @return the matching methods.
	 * @see #methods(Predicate, Duration)
	 */
	default Collection<ServerMethod> getMethods(Predicate<ServerMethod> methodFilter)
	{
		// Blocks until the future completes, hence the thread check; the zero timeout returns only
		// methods known now, without waiting for more.
		Check.notInNonBlockingThread("getMethods");
		return CompletableFutures.getUninterruptibly(methods(methodFilter, Duration.ZERO));
	}

	/**
	 * Gets all the currently available servers that satisfy a predicate.
	 *
	 * @param instanceFilter the predicate.
	 * @return the matching servers.
	 */
	Collection<Instance> getServers(Predicate<Instance> instanceFilter);

	/**
	 * Gets all the currently available methods that satisfy a predicate.
	 *
	 * @param methodFilter the filter
	 * @param timeout      the amount of time to wait for methods. A timeout of {@linkplain Duration#isZero() zero},
	 *                     means the method will query the currently available methods, and will not wait for any
	 *                     additional methods.
	 * @return the matching methods.
	 */
	CompletionStage<Collection<ServerMethod>> methods(Predicate<ServerMethod> methodFilter,
													  Duration timeout);

	/**
	 * Listens for announced server methods.
	 *
	 * @param subscriber the method that receives callbacks when methods are added / removed.
	 * @return a future that is completed (with an {@linkplain AsynchronousCloseable}) when all the currently available
	 * methods are passed to {@code subscriber.onAdded(...)}. In order to cancel the subscription, the caller will
	 * need to {@linkplain AsynchronousCloseable#close() close} it.
	 * @see #methods(Predicate, Duration)
	 */
	CompletionStage<AsynchronousCloseable> methods(ServerMethodSubscriber subscriber);

	/**
	 * Listens for servers that become available or unavailable.
	 *
	 * @param consumer the method that receives callbacks when servers are added / removed.
	 * @return a future that is completed (with an {@linkplain AsynchronousCloseable}) when all the currently available
	 * servers are passed to {@code consumer.onAdded(...)}. In order to cancel the subscription, the caller will
	 * need to {@linkplain AsynchronousCloseable#close() close} it.
	 * @see #getServers()
	 * @see #methods(ServerMethodSubscriber)
	 * @see #methods(Predicate, Duration)
	 */
	CompletionStage<AsynchronousCloseable> servers(InstanceSubscriber consumer);

	<T, R> CompletionStage<MethodInvocationResult<R>> invoke(Collection<ServerMethod> methods,
															 T argument,
															 InvocationOptions invocationOptions,
															 ReifiedType<R> resultType);

	CompletionStage<MethodInvocationResult<Map<String, Object>>> invoke(String methodName,
																		Map<String, Object> invocationTarget);

	<T, R> CompletionStage<MethodRegistration> registerAsync(MethodDefinition method,
															 MethodInvocationHandler<T, R> handler);

	/**
	 * Used to supply callbacks to {@link #methods(ServerMethodSubscriber)}.
	 */
	interface ServerMethodSubscriber
	{

		/**
		 * Called when the specified method becomes available and can be invoked.
		 *
		 * @param method the newly available method.
		 */
		default void onAdded(ServerMethod method)
		{
		}

		/**
		 * Called when the specified method can no longer be invoked.
		 *
		 * @param method the no longer available method.
		 */
		default void onRemoved(ServerMethod method)
		{
		}
	}

	/**
	 * Used to supply update callbacks to {@link #servers(InstanceSubscriber)}.
	 */
	interface InstanceSubscriber
	{
		/**
		 * Called each time a server becomes available to the interop network.
		 *
		 * @param server the newly available server
		 */
		default void onAdded(Instance server)
		{
		}

		/**
		 * Called each time a server gets disconnected from the interop network.
		 *
		 * @param server the no longer available server
		 */
		default void onRemoved(Instance server)
		{
		}
	}

	/**
	 * Registers a definition holding only the name, with no object types or metadata.
	 */
	default <T, R> CompletionStage<MethodRegistration> registerAsync(String methodName, MethodInvocationHandler<T, R> handler)
	{
		return registerAsync(MethodDefinition.forName(methodName), handler);
	}

	/**
	 * Registers a definition holding only the name, with no object types or metadata.
	 */
	default <T, R> CompletionStage<MethodRegistration> register(String methodName, SynchronousMethodInvocationHandler<T, R> handler)
	{
		return register(MethodDefinition.forName(methodName), handler);
	}

	default <T, R> CompletionStage<MethodRegistration> register(MethodDefinition method, SynchronousMethodInvocationHandler<T, R> methodImplementation)
	{
		// Wraps the synchronous handler in CompletableFutures.supplySync so it fits the
		// asynchronous registration path.
		return this.<T, R>registerAsync(method, (argument, invocationContext) -> CompletableFutures.supplySync(() -> methodImplementation.handle(argument, invocationContext)));
	}

	<T, R> CompletionStage<StreamPublisher<R>> stream(ServerMethod method, T argument, ReifiedType<R> resultType);

	<T, R> CompletionStage<StreamPublisher<R >> stream(String methodName, T argument, ReifiedType<R> resultType);

	/**
	 * Untyped variant: stream items arrive as string-to-object maps.
	 */
	default <T> CompletionStage<StreamPublisher<Map<String, Object>>> stream(String methodName, T argument)
	{
		return stream(methodName, argument, ReifiedType.OBJECT_MAP);
	}

	/**
	 * Untyped variant: stream items arrive as string-to-object maps.
	 */
	default CompletionStage<StreamPublisher<Map<String, Object>>> stream(ServerMethod method, Map<String, Object> argument)
	{
		return stream(method, argument, ReifiedType.OBJECT_MAP);
	}

	<T> CompletionStage<StreamProducer> register(MethodDefinition method, StreamSubscriptionRequestHandler<T> streamInitializer);
}
