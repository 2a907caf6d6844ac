/*
 * Orders environment variable names with EF_ROOT first, then the names in EF_SYSTEM_VARS, then all
 * others. Inside each group the order is natural String order. Being Serializable, it lets a
 * sorted set or map that uses it be serialized.
 */
package com.raldanor.common.strategy;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A comparator for the RaldaNor environment. It makes sure the EF_ROOT variable goes before any other variables.
 * 
 * 
 */
public class EfEnvComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1415408344441619940L;

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public final int compare(String o1, String o2) {

        // Nulls throw at once, so a sorted collection ordered by this comparator cannot hold null
        // names.
        if ((o1 == null) || (o2 == null))
            throw new NullPointerException("Invalid null argument for EfEnvComparator");

        // Equality is tested first, so comparing EF_ROOT with itself gives 0, not -1.
        if (o1.equals(o2))
            return 0;

        if ("EF_ROOT".equals(o1))
            return -1;

        if ("EF_ROOT".equals(o2))
            return 1;

        // For example, compare("EF_USER", "ALPHA") returns -1 because only EF_USER is a system
        // name; with EF_USER against EF_AGENT both are system names, so the method falls through
        // to compareTo.
        if (EF_SYSTEM_VARS.contains(o1) && !EF_SYSTEM_VARS.contains(o2))
            return -1;

        if (EF_SYSTEM_VARS.contains(o2) && !EF_SYSTEM_VARS.contains(o1))
            return 1;

        // Both names are now in the same group; for example, "PATH" against "HOME" gives a
        // positive result.
        return o1.compareTo(o2);

    }

    /**
     * The static block fills the set during class initialisation, before any compare call. The
     * EF_ROOT entry never decides a result, because EF_ROOT is handled earlier in compare.
     */
    private static final Set<String> EF_SYSTEM_VARS = new HashSet<>();

    static {

        EF_SYSTEM_VARS.add("EF_LOGDIR");
        EF_SYSTEM_VARS.add("EF_TEMP_ROOT");
        EF_SYSTEM_VARS.add("EF_ROOT");
        EF_SYSTEM_VARS.add("EF_PLUGIN_PATH");
        EF_SYSTEM_VARS.add("EF_ROOT_CONTEXT");
        EF_SYSTEM_VARS.add("CURRENT_PATH");
        EF_SYSTEM_VARS.add("EF_AGENT");
        EF_SYSTEM_VARS.add("EF_CALLSERVICE_REQUEST");
        EF_SYSTEM_VARS.add("EF_CONTEXT");
        EF_SYSTEM_VARS.add("EF_DOWNLOAD_URL");
        EF_SYSTEM_VARS.add("EF_LOGIN_NAME");
        EF_SYSTEM_VARS.add("EF_OUTPUT_MODE");
        EF_SYSTEM_VARS.add("EF_SESSION");
        EF_SYSTEM_VARS.add("EF_SPOOLER");
        EF_SYSTEM_VARS.add("EF_SPOOLER_URI");
        EF_SYSTEM_VARS.add("EF_USER");
        EF_SYSTEM_VARS.add("EF_REST_REQUEST");
        EF_SYSTEM_VARS.add("PATH_TRANSLATED");
        EF_SYSTEM_VARS.add("QUERY_STRING");
        EF_SYSTEM_VARS.add("HTTP_REFERER");
        EF_SYSTEM_VARS.add("REMOTE_ADDR");
        EF_SYSTEM_VARS.add("REMOTE_HOST");
        EF_SYSTEM_VARS.add("REQUEST_URL");
        EF_SYSTEM_VARS.add("SERVER_NAME");
        EF_SYSTEM_VARS.add("SERVER_PORT");
        EF_SYSTEM_VARS.add("unique_id");

        // Spooler Reaper
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_IS_REAPER");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_TTL");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_URI");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_TYPE");

    }

}
