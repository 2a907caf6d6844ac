/*
 * Turns a back-end XML result into exceptions by looking for ef:error and ef:login elements.
 * checkAuthenticated is the only entry point, and it returns normally only when neither element
 * appears. Both lookups search the node's whole owner document, not just the subtree under the
 * node.
 */
package com.raldanor.rest.system.services;

import com.raldanor.rest.RestUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ResultReader {

    private static final String EF_ERROR = "ef:error";

    private static final String EF_LOGIN = "ef:login";

    private ResultReader() {
        // utility class, not instantiable
    }

    /**
     * The order is a null check, then errors, then logins, so an ef:error takes precedence over an
     * ef:login. Authentication errors become InvalidCredentials carrying the given credentials.
     * Any other error becomes a RaldaNorInternalException with "title:message" and the serialized
     * error document.
     */
    static void checkAuthenticated(final Node node, final Credentials[] credentials)
            throws RaldaNorInternalException, InvalidCredentials {
        if (node == null) {
            throw new RaldaNorInternalException("EF Portal returned a null XML Document");
        }
        final RaldaNorError efError = parseErrors(node);
        if (efError == null) {
            if (containsLoginInformation(node)) {
                throw new InvalidCredentials("Login is required", credentials);
            }
            return;
        }

        if (efError.isAuthenticationError()) {
            throw new InvalidCredentials(efError.message(), credentials);
        } else {
            throw new RaldaNorInternalException(efError.title() + ":" + efError.message(),
                    ServiceUtils.documentToString(efError.document()));
        }
    }

    /**
     * Any count of ef:login above zero means login is required; only the first one is logged.
     */
    private static boolean containsLoginInformation(final Node node) throws RaldaNorInternalException {
        final Document document = node.getOwnerDocument();
        if (document != null) {
            final NodeList logins = document.getElementsByTagName(EF_LOGIN);
            if (logins.getLength() > 0) {
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug("Login element: \n" + ServiceUtils.nodeToString(logins.item(0)));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first ef:error in document order is turned into a RaldaNorError. Returning null
     * tells checkAuthenticated that no error was reported.
     */
    private static RaldaNorError parseErrors(final Node node) throws RaldaNorInternalException {
        if (node != null) {
            final NodeList errors = node.getOwnerDocument().getElementsByTagName(EF_ERROR);
            if (errors.getLength() > 0) {
                final Node errorNode = errors.item(0);
                if (RestUtils.log().isDebugEnabled()) {
                    RestUtils.log().debug("Error element: \n" + ServiceUtils.nodeToString(errorNode));
                }
                return new RaldaNorError((Element) errorNode);
            }
        }
        return null;
    }

}
