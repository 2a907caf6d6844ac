package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.List;

/**
 * Utility class to compute the ACL selectors.
 */
abstract class ACLSelector {
    static final String ID = "id";

    static final String ACL = "ef:acl";

    /**
     * The logger is keyed by the concrete selector class.
     */
    final Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Returns a List of ACLS Ids that match the input selector.
     *
     * @param selector a selector that denotes the ACL Id's.
     * @return a List of Strings that represent ACLs id's, or an empty List.
     */
    abstract List<String> select(String selector);
}
