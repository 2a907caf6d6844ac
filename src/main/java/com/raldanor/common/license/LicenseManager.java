package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Grants the license tokens that requests need and reports the license status.
 */
public interface LicenseManager {

    /**
     * Acquires the license tokens the request needs.
     *
     * @param request the HTTP request
     * @throws LicenseException if the request is not licensed
     */
    void getToken(HttpServletRequest request) throws LicenseException;

    void register(LicensedComponent component);

    /**
     * @return the {@code ef:license-status} document
     */
    Document getStatus();

    /**
     * Applies the license to the result of a request (e.g. the licensed hosts).
     */
    Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException;

    /**
     * Sessions are identified by id. Tokens the system itself holds belong to a SystemHttpSession,
     * whose ids start with system-.
     */
    void releaseSessionLicenses(String sessionId);

    void releaseToken(String sessionId, String product);
}
