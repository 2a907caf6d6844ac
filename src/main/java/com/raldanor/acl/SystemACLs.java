package com.raldanor.acl;

/**
 *
 * Collection of constant values with the name of the well known system ACLs
 *
 */
public final class SystemACLs {

    /**
     * Constant with the ACL that grants access only to RaldaNor Admins
     */
    public static final String ADMIN_ONLY_ACL =
        "allow-to[applications:admin], " + //$NON-NLS-1$
        "allow-to[vdi:admin], " + //$NON-NLS-1$
        "admin-only"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows to view all triggers
     */
    public static final String VIEW_ALL_TRIGGERS_ACL = "view-all-triggers"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows to view and manage al triggers
     */
    public static final String MANAGE_ALL_TRIGGERS_ACL = "manage-all-triggers"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows to view all spoolers
     */
    public static final String VIEW_ALL_SPOOLERS_ACL = "view-all-spoolers"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows to view and manage al spoolers
     */
    public static final String MANAGE_ALL_SPOOLERS_ACL = "manage-all-spoolers"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows the execution of actions using a different OS user
     */
    public static final String RUN_OS_ACTION_AS_USER_ACL = "run-os-action-as-user"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows the execution of scripts using a different OS user
     */
    public static final String RUN_AS_USER_ACL = "run-as-user"; //$NON-NLS-1$

    /**
     * Constant with the ACL that allows to access a privileged configuration resource
     */
    public static final String READ_PRIVILEGED_CONFIGURATION_ACL = "read-privileged-configuration"; //$NON-NLS-1$

    /**
     * Never instantiated: every member is a static constant. ADMIN_ONLY_ACL is a list of three
     * ACLs in the comma-separated, bracketed form that SimpleACLSelector accepts.
     */
    private SystemACLs() {
        // utility class
    }
}
