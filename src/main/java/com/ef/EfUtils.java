package com.ef;

import com.raldanor.common.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers shared by the scriptlets.
 */
public final class EfUtils {

    private EfUtils() {
    }

    public static boolean isVoid(final String value) {
        return Utils.isVoid(value);
    }

    /**
     * @param result a service result
     * @return the first {@code ef:error} in the result, or null when there is none
     */
    public static EFError getFirstEFError(final Node result) {
        // Only the first error is wrapped. Any further ef:error elements in the result are not
        // reported.
        final Element error = XMLUtils.getFirstElementByTagName(result, "ef:error");
        return error != null ? new EFError(error) : null;
    }
}
