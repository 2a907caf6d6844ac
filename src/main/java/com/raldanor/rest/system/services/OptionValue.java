/*
 * Holds one submitted option as its id, the array of its values and a flag that marks it as an
 * attachment. The package-private constructor sets all three fields, and public setters and
 * getters follow. The values array is stored by reference as passed in.
 */
package com.raldanor.rest.system.services;

import java.io.Serializable;

// CHECKSTYLE:OFF
public class OptionValue implements Serializable {

    private static final long serialVersionUID = -1578962241697456636L;

    private String id;
    private String[] values;
    private boolean attachment;

    /* (package visibility) */OptionValue(final String id, final String[] values, final boolean isAttachment) {
        this.id = id;
        this.values = values;
        attachment = isAttachment;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setValues(final String[] values) {
        this.values = values;
    }

    public void setAttachment(final boolean attachment) {
        this.attachment = attachment;
    }

    public String getId() {
        return this.id;
    }

    public String[] getValues() {
        return this.values;
    }

    public boolean isAttachment() {
        return this.attachment;
    }

}
// CHECKSTYLE:ON
