package com.raldanor.rest.system.services;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A credential passed to the login of a service discovery session (a request parameter
 * name and value), with its type and description.
 */
@Getter
@Setter
public class Credentials implements Serializable {

    private static final long serialVersionUID = 4126019786327301519L;

    /**
     * Every field is settable and may be null; nothing is checked on set.
     */
    private String name;
    private String value;
    private String type;
    private String description;
}
