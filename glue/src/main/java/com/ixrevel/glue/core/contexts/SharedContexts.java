/*
 * Lists context names, opens typed subscriptions to contexts by name, and pushes merges or path
 * updates to a named context without needing a Context object.
 */
package com.ixrevel.glue.core.contexts;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface SharedContexts
{
	Collection<String> names();

	<T> CompletionStage<Context<T>> subscribe(String context, ReifiedType<T> type, @Nullable T defaultValue);

	/**
	 * With no default given, delegates with an empty map as the default data.
	 */
	default CompletionStage<Context<Map<String, Object>>> subscribe(String context)
	{
		return subscribe(context, Collections.emptyMap());
	}

	/**
	 * Fixes the data type to ReifiedType.OBJECT_MAP, so the subscribed context holds a plain
	 * string-keyed map.
	 */
	default CompletionStage<Context<Map<String, Object>>> subscribe(String context, Map<String, Object> defaultData)
	{
		return subscribe(context, ReifiedType.OBJECT_MAP, defaultData);
	}

	CompletionStage<Void> update(String context, Map<String, Object> data);

	CompletionStage<Void> updatePaths(String context, Map<String, Object> dataDictionary);
}
