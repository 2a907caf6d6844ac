/*
 * Exception for an unknown service id, always carrying the message Invalid Service ID, with the
 * offending id kept separately in serviceID.
 */
package com.raldanor.rest.system.services;

public class InvalidServiceID extends ServiceDiscoveryExceptionBase {

    private static final long serialVersionUID = 1656773078763061445L;

    /**
     * The invalid service ID
     */
    private String serviceID;

    public InvalidServiceID(final String theServiceID) {
        // Delegates to the no-arg constructor for the fixed message, then records the id; with the
        // no-arg constructor, serviceID stays null.
        this();
        this.serviceID = theServiceID;
    }

    public InvalidServiceID() {
        super("Invalid Service ID");
    }

    /**
     * @param serviceID the serviceID to set
     */
    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    /**
     * @return the serviceID
     */
    public String getServiceID() {
        return this.serviceID;
    }

}
