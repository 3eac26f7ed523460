/*
 * Defines metrics and publishes their values as messages of the metrics domain. It keeps every
 * definition it has recorded so it can send them again after a join. defineMetric wraps its
 * arguments in a MetricDefinition; once the peer id is known, the State validates and stores it
 * and a single-item DefineMetrics is sent. publishValue sends a single-item PublishMetrics and
 * stores nothing. On a successful join, all stored definitions are replayed in one DefineMetrics
 * under the new peer id, so the State list is shared by callers of defineMetric and by that
 * replay.
 */
package com.ixrevel.glue.internal.gateway.metrics;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProviderFactory;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.metrics.DefineMetrics;
import com.ixrevel.gateway.messages.metrics.MetricDatapoint;
import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;
import com.ixrevel.gateway.messages.metrics.PublishMetrics;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.gateway.AbstractPeer;
import com.ixrevel.glue.internal.gateway.GatewayHandshaker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import reactor.core.publisher.Mono;

public class DefaultMetricsPeer extends AbstractPeer implements MetricsPeer
{
	private final State state = new State();

	public DefaultMetricsPeer(GatewayConnection connection, GatewayHandshaker handshaker)
	{
		// Uses whatever provider the factory returns for a null argument.
		this(connection, handshaker, GatewayAuthenticationProviderFactory.createProvider(null));
	}

	public DefaultMetricsPeer(GatewayConnection connection, GatewayHandshaker handshaker, GatewayAuthenticationProvider authenticationProvider)
	{
		super(connection, handshaker, authenticationProvider, Domain.METRICS);
	}

	@Override
	public Mono<Void> defineMetric(String name, MetricType type, Map<String, MetricDefinition> composite)
	{
		MetricDefinition definition = new MetricDefinition(name, type, composite, null, null);
		// Validation and storing run inside the mapping of the peer id, not when this method is
		// called. An invalid definition therefore comes out as an error of the returned Mono,
		// which the warning below logs, rather than as an exception from this call. A definition
		// is stored before the send, so later replays include it.
		return send(peerId().map(peerId -> new DefineMetrics(peerId, Collections.singletonList(state.add(definition)))))
				.doOnError(ex -> log.warn("failed to define metric {} of type {}({})", name, type, composite, ex));
	}

	@Override
	public Mono<Void> publishValue(String name, Object value, long timestamp)
	{
		MetricDatapoint datapoint = new MetricDatapoint(name, value, timestamp);
		return send(peerId().map(peerId -> new PublishMetrics(peerId, Collections.singletonList(datapoint))))
				.doOnError(ex -> log.warn("failed to publish metric {} value {}@{}", name, value, timestamp, ex));
	}

	@Override
	protected Mono<Void> onJoinSuccess(WelcomeResponse welcome)
	{
		String peerId = welcome.getPeerId();
		log.debug("Peer {} successfully joined in metrics domain", peerId);
		// The returned Mono is the replay's, so it completes after the stored definitions are
		// resent, or at once when none are stored.
		return replay(peerId);
	}

	private Mono<Void> replay(String peerId)
	{
		List<MetricDefinition> all = state.all();

		// With no stored definitions nothing is sent, so an empty DefineMetrics never goes out.
		if (all.isEmpty())
		{
			return Mono.empty();
		}

		// Passes the stored list itself, not a copy.
		return send(Mono.just(new DefineMetrics(peerId, all)));
	}

	@Override
	protected Mono<Void> onJoinError(WelcomeResponse welcome, ErrorResponse error)
	{
		log.error("Error joining peer {} in metrics domain: {}", error.getPeerId(), error.getReason());
		return Mono.empty();
	}

	private static void validateDefinition(MetricDefinition definition)
	{
		Check.notEmpty(definition.getName(), "name");
		MetricType type = Check.notNull(definition.getType(), "type");

		// Only OBJECT definitions need a composite. Each nested definition is checked by the same
		// rules to any depth, so one bad nested entry fails the whole definition.
		if (type == MetricType.OBJECT)
		{
			Map<String, MetricDefinition> composite = Check.notNull(definition.getComposite(), "composite");
			composite.values().forEach(DefaultMetricsPeer::validateDefinition);
		}
	}

	final static class State
	{
		/**
		 * Added to by any thread that defines a metric while a rejoin sends it whole.
		 */
		private final List<MetricDefinition> definitions = new CopyOnWriteArrayList<>();

		MetricDefinition add(MetricDefinition definition)
		{
			validateDefinition(definition);
			definitions.add(definition);
			return definition;
		}

		List<MetricDefinition> all()
		{
			// Returns the backing list itself; as a CopyOnWriteArrayList, each iteration of it
			// works on a snapshot taken when that iteration starts.
			return definitions;
		}
	}

}
