/*
 * Pairs an intent handler with its allowMultiple flag; both are stored as given, unchecked.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.desktop.intents.IntentHandler;

final class IntentHandlerInfo
{
	final IntentHandler handler;
	final boolean allowMultiple;

	IntentHandlerInfo(IntentHandler handler, boolean allowMultiple)
	{
		this.handler = handler;
		this.allowMultiple = allowMultiple;
	}
}
