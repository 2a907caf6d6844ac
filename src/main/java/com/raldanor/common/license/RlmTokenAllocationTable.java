/*
 * Extends TokenAllocationTable with RLM checkouts. Each session gets its own RlmHandle, kept by
 * session id, through which its licenses are checked out and in. checkout asks RLM for a license
 * and passes the returned count to the base table's getTokens. Releases first update the base
 * table, then close the handle or check the product back in. Access to the handle map is guarded
 * by this object's monitor.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

public class RlmTokenAllocationTable
    extends TokenAllocationTable
{
    /**
     * Keyed by HttpSession.getId(), the same string callers pass to the release methods.
     */
    private final Map<String, RlmHandle> rlmHandleMap = new HashMap<>();

    @Inject
    public RlmTokenAllocationTable(LicenseDataStructureProvider licenseDsp)
    {
        super(licenseDsp);
    }

    @Override
    protected Log getLog()
    {
        return LogFactory.getLog(RlmTokenAllocationTable.class);
    }

    @Override
    public void releaseSessionLicenses(String sessionId)
    {
        // The base table is released even when the session has no RLM handle.
        super.releaseSessionLicenses(sessionId);

        synchronized (this) {
            RlmHandle rlmHandle = rlmHandleMap.get(sessionId);
            if (rlmHandle == null) {
                getLog().warn("No RLM handle present for sessionId " + sessionId);
                return;
            }

            // After removal, the next checkout for this session creates a fresh handle.
            rlmHandle.close();
            rlmHandleMap.remove(sessionId);
        }
    }

    @Override
    public void releaseToken(String sessionId, String product)
    {
        super.releaseToken(sessionId, product);

        synchronized (this) {
            RlmHandle rlmHandle = rlmHandleMap.get(sessionId);
            if (rlmHandle == null) {
                getLog().warn("No RLM handle present for sessionId " + sessionId);
                return;
            }

            try {
                // The product argument is a license id of the form component@vendor, reduced to
                // its RLM product name. A failed checkin is only logged at debug, after the base
                // table has already dropped the token.
                new com.reprisesoftware.rlm.RlmLicense(rlmHandleMap.get(sessionId),
                                                       RlmProductMapper.extractRlmProductName(product),
                                                       "2024", 1).checkin();
            } catch (RlmException e) {
                getLog().debug("Could not checkin license: " + e.getMessage(), e);
            }
        }
    }

    protected void checkout(HttpSession session, String licenseId)
        throws NoTokenAvailableException,
               LicenseValidationException,
               SystemValidationException
    {
        // RLM is asked first, so a failed checkout leaves the base table untouched.
        final int nrTokens = checkoutLicense(session.getId(), licenseId);

        super.getTokens(session, licenseId, nrTokens);
    }

    private synchronized int checkoutLicense(String sessionId, String licenseId)
        throws LicenseValidationException,
               NoTokenAvailableException,
               SystemValidationException
    {
        // The handle is created lazily on the session's first checkout; the method is
        // synchronized, so the check and the insert cannot interleave.
        if (!rlmHandleMap.containsKey(sessionId)) {
            final RlmHandle rlmHandle = LicenseUtil.createRlmHandle();
            rlmHandleMap.putIfAbsent(sessionId, rlmHandle);
        }

        try {
            if (getLog().isInfoEnabled()) {
                getLog().info("Checking out license '" + licenseId + "'.");
            }

            // The count reported by RLM becomes the number of tokens recorded for the session.
            return new com.reprisesoftware.rlm.RlmLicense(rlmHandleMap.get(sessionId),
                                                          RlmProductMapper.extractRlmProductName(licenseId),
                                                          "2024", 1).getCount();
        } catch (RlmException e) {
            getLog().debug("Could not checkout license: " + e.getMessage());
            // RLM error code -22: no tokens left for the license
            if (e.getCode() == -22) {
                throw new NoTokenAvailableException("No available tokens for license id (" + licenseId + ")");
            }
            // Any RLM error code other than -22 becomes a validation failure, with the RLM
            // exception as cause.
            throw new LicenseValidationException("Could not checkout license " + licenseId, e);
        }
    }
}
