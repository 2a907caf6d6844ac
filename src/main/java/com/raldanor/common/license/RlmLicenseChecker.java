/*
 * Decides, for each HTTP request, which license tokens the session must hold, and checks them out
 * through the token allocation table. getToken first walks the registered licensed components.
 * Each component that claims the request has its token checked out once per session, and a
 * component that inhibits the base license records its id as the request's used license. If no
 * plugin component claimed the request, a blacklisted and unregistered plugin is rejected.
 * Afterwards, unless a component inhibited it, the default EF license token is ensured for
 * requests carrying an "ef.current.dom" document. The "USED_LICENSE_ID" request attribute carries
 * the chosen license id from token acquisition to checkResult.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * RlmLicenseChecker is responsible for handling requests for tokens and for
 * releasing the tokens held by sessions.
 */
public class RlmLicenseChecker
{
    /**
     * Holds the tokens per session and performs the RLM checkouts; it is the same instance whose
     * releases are delegated below.
     */
    private final RlmTokenAllocationTable   tokenAllocationTable;

    private final RlmLicenseTable           licenseTable;

    private final LicensedComponentTable    licensedComponentTable;

    @Inject
    public RlmLicenseChecker(RlmLicenseTable licenseTable, RlmTokenAllocationTable tat, LicensedComponentTable licensedComponentTable)
    {
        this.licenseTable           = licenseTable;
        this.tokenAllocationTable   = tat;
        this.licensedComponentTable = licensedComponentTable;
    }

    private static Log getLog()
    {
        return LogFactory.getLog(LicenseChecker.class);
    }

    private boolean getComponentLicenseToken(HttpServletRequest request)
        throws LicenseException
    {
        return componentLicenseToken(request);
    }

    /**
     * Returns true when at least one component that claims the request inhibits the base license.
     * For example, if two components are requested and only the second inhibits, the result is
     * true and the used license is the second one's id. Any exception from a checkout stops the
     * loop, so components after it are not processed.
     */
    boolean componentLicenseToken(HttpServletRequest request)
        throws LicenseException
    {
        boolean baseLicenseInhibited = false;
        // Stays true unless some requested component is a plugin, and only then is the blacklist
        // check skipped.
        boolean isNotRequestedByAnyPlugin = true;

        getLog().debug("Starting license checks...");
        for (LicensedComponent lc : licensedComponentTable) {
            if (lc.isRequested(request)) {
                if (lc.isPlugin()) {
                    isNotRequestedByAnyPlugin = false;
                }
                final String licenseId = LicenseUtil.getLicenseId(lc);
                // A session that already holds the token skips the checkout, so repeated requests
                // do not check out again.
                if (!tokenAllocationTable.hasToken(request.getSession(), licenseId)) {
                    actuallyGetUserTokens(request, licenseId);
                }
                // The OR means one inhibiting component is enough, and later non-inhibiting ones
                // cannot reset the flag.
                baseLicenseInhibited |= lc.inhibitsBaseLicense();
                if (lc.inhibitsBaseLicense()) {
                    // Also covers a token that was already held, where no checkout set the
                    // attribute; when several components inhibit, the last one processed wins.
                    setUsedLicense(request, licenseId);
                }
            }
        }
        if (isNotRequestedByAnyPlugin) {
            failIfBlocked(request);
        }

        return baseLicenseInhibited;
    }

    private void failIfBlocked(HttpServletRequest request)
        throws NoSuchLicenseException
    {
        final String pluginId = PluginUtils.getPluginIdFromRequest(request);

        // Both conditions must hold: a blacklisted plugin is still allowed when a licensed
        // component for it is registered.
        if (BlackList.isBlackListed(pluginId)
            && licensedComponentTable.isNotRegistered(pluginId)) {
            throw new NoSuchLicenseException("Plugin '" + pluginId
                                             + "' is not licensed due to missing licensed-component package. "
                                             + "Please report this error when requesting a license.");
        }
    }
    
    private static void setUsedLicense(HttpServletRequest request, String licenseId)
    {
        request.setAttribute("USED_LICENSE_ID", licenseId);
    }

    private String getUsedLicense(HttpServletRequest request)
    {
        return (String)request.getAttribute("USED_LICENSE_ID");
    }

    /**
     * Synchronized on the checker, so checkouts from concurrent requests run one at a time. Only
     * SystemValidationException is rewrapped, keeping its cause; the other license exceptions
     * propagate unchanged.
     */
    private synchronized void actuallyGetUserTokens(HttpServletRequest request, String licenseId)
        throws NoTokenAvailableException,
               NoSuchLicenseException,
               LicenseValidationException
    {
        try {
            tokenAllocationTable.checkout(request.getSession(), licenseId);
            // The used license is recorded only after the checkout succeeds.
            setUsedLicense(request, licenseId);
        } catch (SystemValidationException e) {
            throw new NoSuchLicenseException("Could not checkout license " + licenseId, e);
        }
    }

    /**
     *
     * Acquires the component tokens needed by the request and, unless a component
     * inhibits it, the base EF license token.
     *
     * @param request  the associated HttpServletRequest object
     *
     * @throws LicenseException if a needed token cannot be acquired
     */
    void getToken(HttpServletRequest request)
        throws LicenseException
    {
        if (request == null) {
            throw new IllegalArgumentException("HTTP request cannot be null");
        }

        // Component tokens are acquired before the DOM check, so they are taken even for requests
        // that get no base token.
        final boolean baseLicenseInhibited = getComponentLicenseToken(request);

        final Document document = (Document) request.getAttribute("ef.current.dom");
        if (document == null) {
            getLog().debug("EF_DOM request attribute is null. Access is allowed - token not acquired.");
            return;
        }

        if (baseLicenseInhibited) {
            return;
        }

        final String efLicenseId = License.DEFAULT_EF_LICENSE_ID;
        // A session already holding the base token only records it as the used license.
        if (tokenAllocationTable.hasToken(request.getSession(), efLicenseId)) {
            setUsedLicense(request, efLicenseId);
            return;
        }

        try {
            actuallyGetUserTokens(request, efLicenseId);
            return;
        }
        catch (LicenseException ex) {
            // The NoSuchLicenseException below is reached only if this call returns normally.
            LicenseUtil.throwLicenseException(ex);
            throw new NoSuchLicenseException("No EF Portal FULL license was found.", efLicenseId);
        }

    }

    /**
     * Returns an XML report with the status of the loaded licenses.
     */
    Document getStatus()
    {
        return LicenseUtil.getStatus(licenseTable, tokenAllocationTable);
    }

    /**
     * Returns the given result node unchanged.
     */
    protected Node checkResult(HttpServletRequest request, Node resultNode)
        throws NoSuchLicenseException
    {
        // Null also takes this branch, since instanceof is false for null.
        if (!(resultNode instanceof Element) &&
            !(resultNode instanceof Document))
        {
            if (getLog().isDebugEnabled())
                getLog().debug("EF Portal resultNode is null or is neither " +
                           "an Element or Document, it was: " + resultNode);

            return resultNode;
        }

        // A missing used license is only logged; in every branch the node is returned unchanged.
        String usedLicenseId = getUsedLicense(request);
        if (usedLicenseId == null) {
            getLog().warn("License used for the request is null");
            return resultNode;
        }

        return resultNode;
    }

    /**
     *
     * Release all tokens tied to a given session ID.
     *
     * @param sessionId  the session ID to release tokens for
     */
    public void releaseSessionLicenses(String sessionId)
    {
        tokenAllocationTable.releaseSessionLicenses(sessionId);
    }

    /**
     *
     * Release the token used by the given session ID, for the given type of token.
     *
     * @param sessionId  the session ID to release tokens for
     * @param product    the product to release tokens upon
     */
    public void releaseToken(String sessionId, String product)
    {
        tokenAllocationTable.releaseToken(sessionId, product);
    }

}
