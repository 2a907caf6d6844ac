package com.raldanor.common.utils;

import java.io.Serializable;

/**
 * Both methods take the pool to choose from and return null when it offers no resource.
 */
public interface LoadBalancePolicy extends Serializable
{

    //--------------------------------------------------------------------------

    /**
     * Get access to a specific resource of this context chosen using some policy.
     *
     * @param resource
     *            the {@link ResourcePool} from which to choose the resource
     *
     * @return the chosen resource (or null, if no resource is available)
     */
    Object chooseResource(final ResourcePool resource);

    /**
     * Get access to the next resource of this context chosen using some policy.
     *
     * @param resource
     *            the {@link ResourcePool} from which to choose the resource
     *
     * @return the chosen resource (or null, if no resource is available)
     */
    Object getNext(final ResourcePool resource);

    //--------------------------------------------------------------------------

}
