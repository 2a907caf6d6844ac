package com.raldanor.common.utils;

public final class LoadBalancePolicyFactory {

    public final static String POLICY_ROUND_ROBIN = "round";
    public final static String POLICY_RANDOM_ROBIN = "random";
    public final static String POLICY_SIMPLE = "simple";

    /**
     * Each policy is a single instance shared by every caller, so any state it keeps, such as
     * RandomRobin's last cursor, is shared too.
     */
    private final static SimplePolicy SIMPLE_POLICY = new SimplePolicy();
    private final static RoundRobin ROUND_ROBIN = new RoundRobin();
    private final static RandomRobin RANDOM_ROBIN = new RandomRobin();

    /**
     * This class is not meant to be instantiated.
     */
    private LoadBalancePolicyFactory() {}

    /**
     * Return a load balancing policy, defaulting to {@link SimplePolicy} if not
     * found. It is guaranteed that never a null policy is returned.
     *
     * @param policyId
     *            the unique identifier of the policy to retrieve
     *
     * @return the {@link LoadBalancePolicy} related with the policyId provided
     */
    public static LoadBalancePolicy getPolicy(final String policyId)
    {
        // Null, "simple" and any unknown id fall back to the simple policy. Matching ignores case,
        // so "ROUND" selects round robin.
        LoadBalancePolicy policy = SIMPLE_POLICY;

        if (policyId == null)
        {
            policy = SIMPLE_POLICY;
        }
        else if (POLICY_RANDOM_ROBIN.equalsIgnoreCase(policyId))
        {
            policy = RANDOM_ROBIN;
        }
        else if (POLICY_ROUND_ROBIN.equalsIgnoreCase(policyId))
        {
            policy = ROUND_ROBIN;
        }

        return policy;
    }
}
