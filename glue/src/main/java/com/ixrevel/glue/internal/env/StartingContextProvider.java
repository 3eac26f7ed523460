package com.ixrevel.glue.internal.env;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.concurrent.CompletionStage;

/**
 * Instance starting context provider.
 *
 */
public interface StartingContextProvider {

	/**
	 * @param instanceId instance id which starting context needs to be retrieved, can be null, in which case the default starting context is returned
	 * @return eventually provides the starting context or {@code null} if not found
	 */
	CompletionStage<StartingContext> getStartingContext(@Nullable String instanceId);

}
