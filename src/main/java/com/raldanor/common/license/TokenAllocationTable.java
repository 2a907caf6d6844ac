/*
 * Tracks how many license tokens each HTTP session holds. It uses a distributed Hazelcast map of
 * SessionDetails keyed by session id, plus one shared atomic counter per license id that totals
 * the tokens handed out. getTokens grants tokens for a license once per session and adds them to
 * the counter. releaseToken and releaseSessionLicenses subtract them again, never taking a counter
 * below zero. Each change locks the session's key, reads its details, edits them, writes them back
 * with set and unlocks in a finally block; a session must already be in the map before getTokens
 * is called.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.hazelcast.core.IFunction;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

public class TokenAllocationTable {

    /**
     * Maps a session id to the license tokens that session holds; taken once from the provider at
     * construction.
     */
    private final IMap<String, SessionDetails> sessionMap;
    private final LicenseDataStructureProvider licenseDsp;

    @Inject
    public TokenAllocationTable(final LicenseDataStructureProvider licenseDsp) {
        this.licenseDsp = licenseDsp;
        this.sessionMap = licenseDsp.getSessionMap();
    }

    /**
     * The counter is asked from the provider on every call rather than cached, one per license id.
     */
    private IAtomicLong getCounter(final String licenseId) {
        return licenseDsp.getLicenseCounter(licenseId);
    }

    /**
     * Returns every token the session holds to the matching license counters and keeps the session
     * entry with an empty token map; an unknown session is only logged.
     */
    public void releaseSessionLicenses(final String sessionId) {
        try {
            sessionMap.lock(sessionId);

            final SessionDetails sessionInfo = sessionMap.get(sessionId);
            if (sessionInfo != null) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Releasing licenses for HTTP session (%s), %s", sessionId, sessionInfo));
                }

                for (final Map.Entry<String, Integer> entry : sessionInfo.getLicenseTokens().entrySet()) {
                    final String licenseId = entry.getKey();
                    final Integer nTokens = entry.getValue();
                    // DecrementIfAvailable is applied atomically on the counter, so releasing more
                    // than the current total sets it to zero instead of going negative.
                    final long residualTokens = getCounter(licenseId).alterAndGet(new DecrementIfAvailable(nTokens));
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(String.format("Session %s - released tokens %d from license %s, remaining %d", sessionId, nTokens, licenseId, residualTokens));
                    }

                }

                // The cleared details are written back with set so the map holds the emptied state
                // and later getTokens calls can grant tokens again.
                sessionInfo.getLicenseTokens().clear();
                sessionMap.set(sessionId, sessionInfo);

            } else {
                getLog().debug(String.format("Session %s has no license token to be released", sessionId));
            }

        } finally {
            sessionMap.unlock(sessionId);
        }
    }

    /**
     * Current total for the license, narrowed from long to int.
     */
    protected int tokens(final String licenseId) {
        return (int) getCounter(licenseId).get();
    }

    /**
     * Inverts the session map so that each license id lists the sessions holding it. A session
     * with two licenses appears in two lists, and a license no session holds is absent. It reads
     * without taking any lock.
     */
    protected Map<String, List<SessionDetails>> getLicenseSessionMap() {
        final Map<String, List<SessionDetails>> licenseSessionMap = new HashMap<String, List<SessionDetails>>();

        for (final SessionDetails sessionInfo : sessionMap.values()) {

            for (final String licenseId : sessionInfo.getLicenseTokens().keySet()) {

                final List<SessionDetails> sessionList = licenseSessionMap.computeIfAbsent(licenseId, k -> new ArrayList<SessionDetails>());
                sessionList.add(sessionInfo);
            }
        }

        return licenseSessionMap;
    }

    /**
     * nrTokens must be positive and session and licenseId non-null, otherwise
     * IllegalArgumentException is thrown before any lock is taken.
     */
    protected void getTokens(final HttpSession session, final String licenseId, final int nrTokens) {

        // Checking input parameters
        if (session == null || nrTokens <= 0 || licenseId == null) {
            throw new IllegalArgumentException(String.format("One or more of is invalid: licenseId %s - nrTokens %d - session %s", licenseId, nrTokens, session));
        }

        final String sessionId = session.getId();
        try {
            sessionMap.lock(sessionId);

            // Acquiring session info
            final SessionDetails sessionInfo = sessionMap.get(session.getId());
            if (sessionInfo == null) {
                getLog().error(String.format("Session %s is not present in the sessionMap", sessionId));
                throw new IllegalArgumentException(String.format("No info available for session %s", session));
            }

            // Checking if the client already holds a license of the required type
            if (!sessionInfo.hasTokens(licenseId)) {
                // The session entry is stored before the counter is raised, and both happen only
                // when the session holds none of this license yet.
                sessionInfo.setTokens(licenseId, nrTokens);
                sessionMap.set(sessionId, sessionInfo);
                final long updatedTokens = getCounter(licenseId).addAndGet(nrTokens);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Session %s acquired tokens of license %s - updated total tokens %d",
                            sessionId, licenseId, updatedTokens));
                }
            } else {
                // A repeat request leaves both the counter and the stored count unchanged even if
                // nrTokens differs: holding 2 and asking for 5 still keeps 2.
                final long updatedTokens = getCounter(licenseId).get();
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Session %s - ALREADY had token of license %s - total tokens %d",
                            sessionId, licenseId, updatedTokens));
                }
            }
        } finally {
            sessionMap.unlock(sessionId);
        }
    }

    /**
     * True only when the session exists in the map and its details report tokens for the license;
     * the key is not locked here.
     */
    protected boolean hasToken(final HttpSession session, final String licenseId) {

        final String sessionId = session.getId();

        final boolean hasToken = sessionMap.containsKey(sessionId) && sessionMap.get(sessionId).hasTokens(licenseId);

        if (getLog().isDebugEnabled()) {
            if (hasToken)
                getLog().debug(String.format("Session %s - already has token %s", sessionId, licenseId));
            else if (sessionMap.containsKey(sessionId))
                getLog().debug(String.format("Session %s - does not have token %s", sessionId, licenseId));
            else
                getLog().debug(String.format("Session %s - is not present in the map, cannot retrieve %s", sessionId, licenseId));
        }

        return hasToken;
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Releases one license for a session, then invalidates the session through
     * RaldaNorSessionManager if it holds no tokens afterwards.
     */
    public void releaseToken(final String sessionId, final String product) {
        sessionMap.lock(sessionId);
        Map<String, Integer> licenseTokens;
        try {
            // Acquiring session info
            final SessionDetails sessionInfo = sessionMap.get(sessionId);
            if (sessionInfo == null) {
                getLog().debug(String.format("Session %s has no license token to be released", sessionId));
                return;
            }

            // A product without "@" gets the default vendor appended, so "viewer" becomes
            // "viewer@" plus LicenseConstants.DEFAULT_NISP_VENDOR, while "viewer@x" is used
            // unchanged.
            final String licenseID = (product.contains("@")) ? product : product + "@" + LicenseConstants.DEFAULT_NISP_VENDOR;
            licenseTokens = sessionInfo.getLicenseTokens();
            if (licenseTokens.containsKey(licenseID)) {
                final int nTokens = licenseTokens.get(licenseID);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Releasing license: %s for HTTP session: %s, %s", product, sessionId, sessionInfo));
                }
                final long residualTokens = getCounter(licenseID).alterAndGet(new DecrementIfAvailable(nTokens));
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Session %s - released tokens %d from license %s, remaining %d", sessionId, nTokens, product, residualTokens));
                }
                // The entry is removed rather than zeroed, so the emptiness check below sees it
                // gone.
                licenseTokens.remove(licenseID);
                sessionMap.set(sessionId, sessionInfo);
            }
        } finally {
            sessionMap.unlock(sessionId);
        }

        // Runs after the unlock, using the token map as left by the try block. The early return
        // for an unknown session skips it. It also fires when the session held no tokens and the
        // product was not found.
        if (licenseTokens.isEmpty()) {
            Utils.locate(RaldaNorSessionManager.class).invalidate(SessionDetails.generateIdFrom(sessionId));
        }
    }

    /**
     * Subtracts delta but clamps at zero: 5 with delta 3 gives 2, while 2 with delta 3 gives 0.
     */
    private static class DecrementIfAvailable implements IFunction<Long, Long> {
        final long delta;

        DecrementIfAvailable(final long delta) {
            this.delta = delta;
        }

        @Override
        public Long apply(final Long input) {
            return (input >= delta) ? input - delta : 0;
        }
    }
}
