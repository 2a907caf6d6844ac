/*
 * Gives each thread its own lazily created ExecutionContext. clear empties that context and drops
 * it from the thread, so the next getContext builds a fresh one. It also clears the spooler proxy
 * map when the located SpoolerRepository is the default implementation.
 */
package com.raldanor.common.context;

import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;

/**
 * ContextUtils
 * 
 *
 */

public final class ContextUtils {

	private static final ThreadLocal<ExecutionContext> contexts = ThreadLocal.withInitial(ExecutionContext::new);

	private ContextUtils() {

	}

	public static ExecutionContext getContext() {

		return contexts.get();
	}

	public static void clear() {

		getContext().clear();
		contexts.remove();
		clearSpoolerRepository();
	}

	static void clearSpoolerRepository() {
		SpoolerRepository spoolerRepository = Utils
				.locate(SpoolerRepository.class);
		if (spoolerRepository instanceof DefaultSpoolerRepository) {
			final DefaultSpoolerRepository repo = (DefaultSpoolerRepository) spoolerRepository;
			repo.clearSpoolerProxyMap();
		}
	}

}
