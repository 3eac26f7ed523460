/*
 * Exposes an interop method registration as an intent listener registration: onClose and
 * closeAsync both return the stages of the wrapped registration, so closing the listener closes
 * its method.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.desktop.intents.IntentListenerRegistration;

import java.util.concurrent.CompletionStage;

final class DefaultIntentListenerRegistration implements IntentListenerRegistration
{
	private final MethodRegistration methodRegistration;

	public DefaultIntentListenerRegistration(MethodRegistration methodRegistration)
	{
		this.methodRegistration = methodRegistration;
	}

	@Override
	public CompletionStage<Void> onClose()
	{
		return methodRegistration.onClose();
	}

	@Override
	public CompletionStage<Void> closeAsync()
	{
		return methodRegistration.closeAsync();
	}
}
