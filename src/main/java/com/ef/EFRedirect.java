package com.ef;

import org.w3c.dom.Element;

/**
 * A scriptlet redirect result: {@code <ef:redirect>url</ef:redirect>}, which the portal follows.
 */
public class EFRedirect {

    private final String url;

    public EFRedirect(final String url) {
        this.url = url;
    }

    /**
     * Each call builds a new document holding only this element.
     */
    public Element toElement() {
        return XMLUtils.createEfElement("ef:redirect", url);
    }
}
