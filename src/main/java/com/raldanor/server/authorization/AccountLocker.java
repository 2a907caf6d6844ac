/*
 * Tracks failed logins per username and reports locked accounts.
 */
package com.raldanor.server.authorization;

public interface AccountLocker
{
    boolean isLocked(String username);

    void recordFailedLogin(String username);

    void resetFailedLogins(String username);
}
