/* Stand-in for the Quaronia user/group manager library (com.quaronia.usergroupmanager), which no registry serves. */
package com.quaronia.usergroupmanager.exceptions;

/**
 * Error of the user/group manager.
 */
public class UGMException extends Exception {
    private static final long serialVersionUID = 1L;
}
