package com.raldanor.common.utils;

import java.util.List;
import java.util.Random;

/**
 * Load balancing policy that chooses a random resource from the resource list and, when asked for the next one,
 * continues in round robin from the last chosen resource.
 *
 */
class RandomRobin implements LoadBalancePolicy
{
    //--------------------------------------------------------------------------

    /**
     * The random object.
     */
    private final static Random RANDOM = new Random(System.currentTimeMillis());

    /**
     * The round robin policy.
     */
    private static RoundRobin roundRobin = new RoundRobin();

    /**
     * The last cursor used.
     */
    private int lastCursor = ResourcePool.UNINITIALIZED_CURSOR;

    //--------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.LoadBalancePolicy#chooseResource(com.raldanor.common.utils.ResourcePool)
     */
    @Override
    public Object chooseResource(final ResourcePool resource)
    {
        Object chosen = null;
        if (resource != null)
        {
            final List<Object> targets = resource.getResourceList();
            final int max = targets.size();
            if (max > 0)
            {
                // A uniform index in [0, size) is remembered for getNext. A null or empty pool
                // gives null.
                final int cursor = RANDOM.nextInt(max);
                lastCursor = cursor;
                chosen = targets.get(cursor);
            }
        }

        return chosen;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.utils.LoadBalancePolicy#getNext(com.raldanor.common.utils.ResourcePool)
     */
    @Override
    public Object getNext(final ResourcePool resource)
    {
        Object next = null;
        if (resource != null)
        {
            // Restores the remembered cursor so the round robin continues from the last pick.
            // Setting it on the pool before delegating is what makes this work.
            resource.setCursor(lastCursor);
            next = roundRobin.getNext(resource);
            // Stores the advanced cursor for the next call. The shared instance from the factory
            // means all callers share this cursor.
            lastCursor = resource.getCursor();
        }

        return next;
    }

    //--------------------------------------------------------------------------
}
