/*
 * Always chooses the first resource of a non-empty pool, and null for a missing or empty one.
 */
package com.raldanor.common.utils;

import java.util.List;

class SimplePolicy implements LoadBalancePolicy {
	private static final RoundRobin ROUND_ROBIN = new RoundRobin();

	@Override
	public Object chooseResource(ResourcePool aResource) {
		Object chosen = null;
		if (aResource != null) {
			List<Object> targets  = aResource.getResourceList();
			if (!targets.isEmpty()) {
				chosen = targets.get(0);
			}
		}
		return chosen; 	
	}

	@Override
	public Object getNext(ResourcePool aResource) {
		Object next = null;
		if (aResource != null) {
			// Resetting the cursor to 0 makes round robin return the second entry, or the only
			// entry again for a one-item list.
			aResource.setCursor(0);
			next = ROUND_ROBIN.getNext(aResource);
		}
		return next; 	
	}
}
