package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;
import java.util.Iterator;

/**
 * ServiceInfo.
 * 
 * 
 */
public interface ServiceInfo extends Serializable, ACLable {

    /**
     * Returns true if ServiceInfo can live even if its Parent is dead, false otherwise
     * 
     * @return true if ServiceInfo can live even if its Parent is dead, false otherwise
     */
    boolean canLive();

    /**
     * Returns the service Agent
     * 
     * @return the Service Agent
     */
    String getAgentId();

    /**
     * Returns the service authority
     * 
     * @return the Service Authority
     */
    String getAuthority();

    /**
     * Returns the service ID
     * 
     * @return the Service ID
     */
    String getServiceId();

    /**
     * Returns the Service name
     * 
     * @return the Service name
     */
    String getName();

    /**
     * Returns the Time to Live (TTL)
     * 
     * @return the Time to Live (TTL)
     */
    long TTL();

    /**
     * Returns the Service URI
     * 
     * @return the Service URI
     */
    String getURI();

    /**
     * Sets the Service Spooler
     * 
     * @param spooler
     *            the service spooler
     * 
     */
    void setSpooler(SpoolerInfo spooler);

    /**
     * Returns the Service Spooler
     * 
     * @return the Service Spooler
     */
    SpoolerInfo getSpooler();

    /**
     * Adds an ActionInfo to the ServiceInfo
     * 
     * @param a
     *            the ActionInfo
     */
    void add(ActionInfo a);

    /**
     * Returns the ActionInfo given the Action name
     * 
     * @param n
     *            the ActionInfo name
     * @return the ActionInfo instance
     */
    ActionInfo getAction(String n);

    /**
     * Returns the Action iterator
     * 
     * @return the Action Iterator, or null
     */
    Iterator<ActionInfo> actions();

    /**
     * Returns the ActionInfo size in the service
     * 
     * @return the ActionInfo size
     */
    int getActionsSize();

    /**
     * Adds an Option to the ServiceInfo (i.e. can be used in the execute to return additional/debug information)
     * 
     * @param o
     *            the option
     */
    void add(OptionInfo o);

    /**
     * Adds a Metadata to the ServiceInfo
     * 
     * @param m
     *            the Metadata
     */
    void add(MetadataInfo m);

    /**
     * Returns the OptionInfo iterator
     * 
     * @return an Iterator through optionInfo instances, or null
     */
    Iterator<OptionInfo> options();

    /**
     * Returns the OptionInfo given its name
     * 
     * @param name
     *            the option name
     * @return the OptionInfo instance
     */
    OptionInfo getOption(String name);

    /**
     * Returns the Metadata iterator
     * 
     * @return an Iterator through the Metadata instances, or null
     */
    Iterator<MetadataInfo> metadata();

    /**
     * Returns the MetadataInfo given its name
     * 
     * @param name
     *            the MetadataInfo name
     * @return a MetadataInfo, or null
     */
    MetadataInfo getMetadata(String name);

    /**
     * Returns the underlying file name for this service
     * 
     * @return the path
     */
    String getFile();
}
