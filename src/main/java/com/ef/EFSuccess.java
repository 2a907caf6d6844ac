/*
 * Wraps a success message as an ef:success element that is the root of a fresh document, and
 * renders that element as XML text through toString.
 */
package com.ef;

import org.w3c.dom.Element;

/**
 * A scriptlet success result: {@code <ef:success>message</ef:success>}.
 */
public class EFSuccess {

    private final String message;

    public EFSuccess(final String message) {
        this.message = message;
    }

    public Element toElement() {
        return XMLUtils.createEfElement("ef:success", message);
    }

    @Override
    public String toString() {
        return XMLUtils.toXMLString(toElement());
    }
}
