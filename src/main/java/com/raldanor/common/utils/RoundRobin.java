/*
 * Cycles through a pool's resources and stores the position in the pool's cursor, so successive
 * calls return successive entries and wrap back to the first.
 */
package com.raldanor.common.utils;

import java.util.List;

class RoundRobin implements LoadBalancePolicy {

	@Override
	public Object chooseResource(ResourcePool aResource) {
		
		Object chosen = null;
		if (aResource != null) {
			List<Object> targets  = aResource.getResourceList();
			if (!targets.isEmpty()) {
				int cursor = aResource.getCursor();
				if (cursor == ResourcePool.UNINITIALIZED_CURSOR) {
					cursor = 0;
				} else {
					// With 3 resources and cursor 2, (2 + 1) % 3 gives 0, so the next pick is the
					// first entry again.
					cursor = (cursor +1) % targets.size();
				}
				aResource.setCursor(cursor);
				chosen = targets.get(cursor);
			}
		}
		return chosen; 	
	}

	@Override
	public Object getNext(ResourcePool aResource) {
		return chooseResource(aResource);
	}
}
