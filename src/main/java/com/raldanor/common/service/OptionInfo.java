package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;

/**
 * The collected information for an options-file specification.
 */
public interface OptionInfo
        extends Serializable, ACLable
{
    /**
     * The name of the attribute.
     */
    String name();
    /**
     * The type, as per EF doc, of the attribute.
     */
    String type();
    /**
     * The default of the attribute.
     */
    String defaultValue();
    /**
     * If an option-name points at a file.
     */
    String filename();
    /**
     * If 'option-name' is a textfile.
     */
    boolean isTextfile();
    /**
     * If the option is disabled.
     */
    boolean isDisabled();
    /**
     * If we need to strip a prefix.
     */
    boolean stripPrefix();
    /**
     * If there is a defined endpoint URI.
     */
    String getEndPointUri();
    /**
     * If there is a defined endpoint service definition file.
     */
    String getEndPointSdf();
    /**
     * A label associated to this OptionInfo
     */
    String label();
    /**
     * Validates that the given value corresponds to the OptionInfo's type
     * @param value the value to be validated
     * @param charset the optional charset needed to parse the value
     */
    void validate(String value, String charset);
    /**
     * the pattern to substitute the filename
     */
    String pattern();
    /**
     * The 'vroot' to use for the substitution
     */
    String vroot();
}
