/*
 * Counts failed logins per username in a shared Hazelcast IMap of EvictingQueue timestamps, and
 * treats an account as locked while its stored queue is full and its lockout time is positive.
 * recordFailedLogin takes a per-key map lock and appends the current time. If the queue fills with
 * its oldest entry inside a 60-second window, the full queue is stored with the lockout time as
 * TTL. Otherwise it is stored with the window as TTL, so old attempts expire. The lock ends when
 * that TTL expires or resetFailedLogins deletes the entry. Admins and users may have different
 * lockout times.
 */
package com.raldanor.server.authorization;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.AccountDataStructureProvider;
import com.google.common.collect.EvictingQueue;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class DefaultAccountLocker implements AccountLocker {

    private static final String EF_LOCKOUT_AFTER_ATTEMPTS_PROP = "ef.account.lockout.after.attempts";

    private static final String EF_LOCKOUT_TIME_USERS_PROP = "ef.account.lockout.time.users";

    private static final String EF_LOCKOUT_TIME_ADMINS_PROP = "ef.account.lockout.time.admins";

    private static final int DEFAULT_LOCKOUT_AFTER_ATTEMPTS = 6;

    private static final int DEFAULT_LOCKOUT_TIME_USERS = 30;

    private static final int DEFAULT_LOCKOUT_TIME_ADMINS = 30;

    /**
     * Timeframe for failed attempts in milliseconds, currently hardcoded
     */
    private static final long ATTEMPTS_TIMEFRAME_MS;

    static {
        long timeframeSeconds = 60L;
        // 60 seconds, or 60,000 ms.
        ATTEMPTS_TIMEFRAME_MS = TimeUnit.SECONDS.toMillis(timeframeSeconds);
    }

    /**
     * Queues read from this map are modified locally and then written back with set, which also
     * sets each entry's TTL.
     */
    private final IMap<String, EvictingQueue<Long>> failedLoginsMap;

    // --------------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------------

    @Inject
    public DefaultAccountLocker(AccountDataStructureProvider accountDsp) {

        failedLoginsMap = accountDsp.getFailedLogins();
    }

    @Override
    public boolean isLocked(String username) {
        // The lockout time is recomputed on each call; a configured time of zero minutes makes the
        // account never count as locked.
        return isLocked(failedLoginsMap.get(username), getLockoutTime(username));
    }

    private boolean isLocked(EvictingQueue<Long> queue, long lockoutTime) {
        // a full queue of failed attempts means the account is locked
        return queue != null && queue.remainingCapacity() == 0 && lockoutTime > 0L;
    }

    /**
     * Logics for failed logins: only the last 'n' failed attempts are stored.
     * If the queue gets full and the oldest stored attempt is within the
     * attempts time frame, the account is locked: the full queue is stored
     * with a ttl equal to the lockout time. Otherwise the oldest attempt is
     * dropped when the queue is full and the queue is stored with a ttl equal
     * to the attempts time frame.
     */
    @Override
    public void recordFailedLogin(String username) {

        // Empty usernames are never counted.
        if (Utils.isVoid(username)) {
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        EvictingQueue<Long> queue;
        long lockoutTime;

        try {
            lockoutTime = getLockoutTime(username);

            boolean alreadyLocked = false, accountLocked = false;

            // lock key for synchronization
            long timeout = 20L;
            // Waits up to 20 seconds for the per-username lock; if it is not obtained, this
            // attempt is not stored.
            if (failedLoginsMap.tryLock(username, timeout, TimeUnit.SECONDS)) {

                try {
                    queue = getQueue(username);

                    alreadyLocked = isLocked(queue, lockoutTime);

                    // A locked account gets no new timestamp, so repeated attempts do not extend
                    // the lock's TTL.
                    if (alreadyLocked) {
                        // if it's still locked, do nothing
                    } else {

                        // With capacity 6 and failures at 0, 10, 20, 30, 40 and 50 s, the sixth
                        // add fills the queue with oldest 0. Since 50,000 ≤ 60,000, the entry is
                        // stored for 30 minutes by default and the account is locked. A sixth
                        // failure at 70 s instead drops the 0 s entry and keeps five attempts.
                        queue.add(currentTimestamp);

                        long oldestTimestamp = queue.peek();

                        // (queue.remainingCapacity() == 0 means that there are
                        // 'lockout' failed attempts stored)
                        // AND
                        // the oldest of them is within the time frame
                        if (queue.remainingCapacity() == 0
                                && currentTimestamp - oldestTimestamp <= ATTEMPTS_TIMEFRAME_MS
                                && lockoutTime > 0L) {

                            failedLoginsMap.set(username, queue, lockoutTime, TimeUnit.MILLISECONDS);
                            accountLocked = true;

                        } else {
                            if (queue.remainingCapacity() == 0) {
                                // Polling keeps every stored non-locking queue below capacity, so
                                // a full queue in the map always marks a lock.
                                queue.poll(); // remove oldest one
                            }

                            // reset ttl time for failed attempts
                            failedLoginsMap.set(username, queue, ATTEMPTS_TIMEFRAME_MS,
                                    TimeUnit.MILLISECONDS);
                        }
                    }

                } finally {
                    failedLoginsMap.unlock(username);
                }
            } else { // couldn't acquire lock. Log this
                getLog().error(
                        String.format("Couldn't acquire lock for account (%s), timeout (%d)" + " seconds",
                                username, timeout));
            }

            if (!alreadyLocked) {
                if (accountLocked) {
                        getLog().error(
                            String.format("Account for user (%s) has been locked "
                                    + "for (%d) minutes", username,
                                TimeUnit.MILLISECONDS.toMinutes(lockoutTime)));
                } else {
                        getLog().info(
                            String.format("Record failed login for user (%s), timestamp" + " (%d) ms",
                                        username, currentTimestamp));
                }
            }
        } catch (InterruptedException e) {
            getLog().warn("Current thread has been interrupted");
        }
    }

    @Override
    public void resetFailedLogins(String username) {

        if (Utils.isVoid(username)) {
            return;
        }

        // Deleting the entry clears both the failure history and any active lock.
        failedLoginsMap.delete(username);

        getLog().debug(String.format("Resetting failed account logins for user (%s)", username));
    }

    private long getLockoutTime(final String username) {

        int lockoutTimeMin;

        // When the admin-only check passes for the username, the admin lockout time applies;
        // otherwise the user time applies.
        if (AuthorizationChecks.checkAuthorization(username, "admin-only",
                "read", "deny")) {
            lockoutTimeMin = getLockoutTimeAdmins();
        } else {
            lockoutTimeMin = getLockoutTimeUsers();
        }

        // Configured minutes become milliseconds, for example 30 gives 1,800,000.
        return TimeUnit.MINUTES.toMillis(lockoutTimeMin);
    }

    // --------------------------------------------------------------------------
    // PRIVATE METHODS
    // --------------------------------------------------------------------------

    private EvictingQueue<Long> getQueue(String username) {

        EvictingQueue<Long> queue = failedLoginsMap.get(username);

        if (queue == null) {
            // Capacity is read from the property only when a new queue is created; existing queues
            // keep the capacity they were created with.
            queue = EvictingQueue.create(getLockoutAttempts());
        }

        return queue;
    }

    private int getLockoutAttempts() {

        int attempts = Utils.getIntProperty(EF_LOCKOUT_AFTER_ATTEMPTS_PROP, DEFAULT_LOCKOUT_AFTER_ATTEMPTS);

        // Zero or negative attempt counts fall back to 6, since an EvictingQueue needs a usable
        // capacity for the lock rule.
        if (attempts <= 0) {
            getLog().warn(
                    String.format("Invalid value for %s (%d), defaulting to (%d)",
                            EF_LOCKOUT_AFTER_ATTEMPTS_PROP, attempts, DEFAULT_LOCKOUT_AFTER_ATTEMPTS));
            attempts = DEFAULT_LOCKOUT_AFTER_ATTEMPTS;
        }

        return attempts;
    }

    private int getLockoutTimeUsers() {
        return Utils.getIntProperty(EF_LOCKOUT_TIME_USERS_PROP, DEFAULT_LOCKOUT_TIME_USERS);
    }

    private int getLockoutTimeAdmins() {
        return Utils.getIntProperty(EF_LOCKOUT_TIME_ADMINS_PROP, DEFAULT_LOCKOUT_TIME_ADMINS);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
