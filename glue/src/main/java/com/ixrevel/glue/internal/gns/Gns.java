/*
 * Raises desktop notifications by turning NotificationOptions into a nested map and invoking the
 * interop method "T42.GNS.Publish.RaiseNotification" with it under the key "notification". create
 * runs the caller's consumer on a fresh builder for the given type and wraps the built options.
 * raise on the result does the mapping and the invocation. Action parameter values go through
 * GnsValue.serialize.
 */
package com.ixrevel.glue.internal.gns;

import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.desktop.notifications.Notification;
import com.ixrevel.glue.desktop.notifications.NotificationAction;
import com.ixrevel.glue.desktop.notifications.NotificationOptions;
import com.ixrevel.glue.desktop.notifications.NotificationSeverity;
import com.ixrevel.glue.desktop.notifications.Notifications;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Gns implements Notifications
{
	private final Interop interop;

	public Gns(Interop interop)
	{
		this.interop = Check.notNull(interop, "interop");
	}

	@Override
	public Notification create(String type, Consumer<NotificationOptions.Builder> consumer)
	{
		NotificationOptions.Builder builder = new NotificationOptions.Builder(type);
		// The consumer fills the builder before build, so build sees its settings; the type is
		// fixed by the builder's constructor and not by the consumer.
		consumer.accept(builder);
		NotificationOptions options = builder.build();
		return new GnsNotification(options);
	}

	/**
	 * An inner, non-static class, so each notification reaches the interop of the Gns that created
	 * it.
	 */
	class GnsNotification implements Notification
	{
		private final NotificationOptions options;

		public GnsNotification(NotificationOptions options)
		{
			this.options = Check.notNull(options, "options");
		}

		@Override
		public CompletionStage<?> raise(NotificationSeverity severity)
		{
			try
			{
				Map<String, Object> notification = new HashMap<>();

				// Severity becomes a capitalized string, so LOW maps to "Low". A value outside the
				// three cases throws, and the catch below returns that as a failed stage.
				switch (Check.notNull(severity, "severity"))
				{
					case LOW:
						notification.put("severity", "Low");
						break;
					case MEDIUM:
						notification.put("severity", "Medium");
						break;
					case HIGH:
						notification.put("severity", "High");
						break;
					default:
						throw new IllegalArgumentException("unexpected severity '" + severity + "'");
				}

				notification.put("title", options.getTitle());
				notification.put("type", options.getType());

				List<NotificationAction> actions = options.getActions();

				if (!actions.isEmpty())
				{
					// The "actions" key is written only when there is at least one action. Each
					// action becomes a map with its method under "name" and an optional
					// "displayName". It also gets a "parameters" list of name/value maps, but only
					// when it has parameters.
					notification.put("actions", actions.stream().map(action ->
					{
						Map<String, Object> map = new HashMap<>();
						map.put("name", action.getMethod());
						action.getLabel().ifPresent(displayName -> map.put("displayName", displayName));
						Map<String, Object> parameters = action.getParameters();

						if (!parameters.isEmpty())
						{
							map.put("parameters", parameters.entrySet().stream().map(entry ->
							{
								Map<String, Object> parameter = new HashMap<>();
								parameter.put("name", entry.getKey());
								// A value the serializer can't handle throws here and ends up in
								// the failed stage.
								parameter.put("value", GnsValue.serialize(entry.getValue()));
								return parameter;
							}).collect(Collectors.toList()));
						}

						return map;
					}).collect(Collectors.toList()));
				}

				// The description and the details method are added only when present; the details
				// method goes under "glueRoutingDetailMethodName".
				options.getDescription().ifPresent(description -> notification.put("description", description));
				options.getDetailsMethod().ifPresent(method -> notification.put("glueRoutingDetailMethodName", method));
				Map<String, Object> arg = Collections.singletonMap("notification", notification);
				return interop.invoke("T42.GNS.Publish.RaiseNotification", arg);
			}
			catch (Exception | AssertionError ex)
			{
				// Any exception or AssertionError raised while building the map, including from
				// the checks and GnsValue.serialize, is returned as a failed stage instead of
				// being thrown to the caller.
				return CompletableFutures.failedFuture(ex);
			}
		}
	}
}
