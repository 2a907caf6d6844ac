package com.raldanor.repository;

import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-spooler view covering ownership, times, metadata, guests, TTL and XML form. In
 * DefaultSpoolerDetails, every mutator returns false instead of throwing when the current user
 * lacks write authorization, and metadata reads are filtered by that user's read rights.
 */
public interface SpoolerDetails {
    /**
     * <p>checkWriteAuthorization.</p>
     *
     * @return a boolean.
     */
    boolean checkWriteAuthorization();

    /**
     * <p>getUri.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getUri();

    /**
     * <p>getPath.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getPath();

    /**
     * <p>getName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getName();

    /**
     * <p>getType.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getType();

    /**
     * <p>setName.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean setName(String name);

    /**
     * <p>getCreationTime.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    Date getCreationTime();

    /**
     * <p>getModificationTime.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    Date getModificationTime();

    /**
     * <p>getExpirationTime.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    Date getExpirationTime();

    /**
     * <p>getUser.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getUser();

    /**
     * <p>livesForever.</p>
     *
     * @return a boolean.
     */
    boolean livesForever();

    /**
     * <p>getAllMetadata.</p>
     *
     * @return a {@link java.util.Map} object.
     */
    Map<String, String> getAllMetadata();

    /**
     * <p>getMetadata.</p>
     *
     * @param key a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    String getMetadata(String key);

    /**
     * <p>setMetadata.</p>
     *
     * @param key a {@link java.lang.String} object.
     * @param value a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean setMetadata(String key, String value);

    /**
     * <p>setMetadata.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @param value a {@link java.lang.String} object.
     * @param restrictVisibilityTo a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean setMetadata(String name, String value, String restrictVisibilityTo);

    /**
     * <p>removeMetadata.</p>
     *
     * @param key a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean removeMetadata(String key);

    /**
     * <p>setMetadata.</p>
     *
     * @param metadata a {@link java.util.Map} object.
     * @return a boolean.
     */
    boolean setMetadata(Map<String, String> metadata);

    /**
     * <p>destroy.</p>
     *
     * @return a boolean.
     */
    boolean destroy();

    /**
     * <p>setTTL.</p>
     *
     * @param ttl a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean setTTL(String ttl);

    /**
     * <p>extendOrReplaceTTL.</p>
     *
     * @param ttl a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean extendOrReplaceTTL(String ttl);

    /**
     * <p>toNode.</p>
     *
     * @return a {@link org.w3c.dom.Element} object.
     * @throws org.w3c.dom.DOMException if any.
     */
    Element toNode() throws DOMException;

    /**
     * <p>toNode.</p>
     *
     * @param doc a {@link org.w3c.dom.Document} object.
     * @return a {@link org.w3c.dom.Element} object.
     * @throws org.w3c.dom.DOMException if any.
     */
    Element toNode(Document doc) throws DOMException;

    /**
     * <p>setGroupGuests.</p>
     *
     * @param group a {@link java.lang.String} object.
     * @param usernames a {@link java.lang.String} object.
     * @return a boolean.
     */
    boolean setGroupGuests(String group, String... usernames);

    /**
     * <p>setGroupGuests.</p>
     *
     * @param group a {@link java.lang.String} object.
     * @param users a {@link java.util.Map} object.
     * @return a boolean.
     */
    boolean setGroupGuests(String group, Map<String, String> users);

    /**
     * <p>getGuestUsers.</p>
     *
     * @return a {@link java.util.Set} object.
     */
    Set<String> getGuestUsers();

    /**
     * <p>getGuests.</p>
     *
     * @return a {@link java.util.Set} object.
     */
    Set<SpoolerGuest> getGuests();

    /**
     * <p>isData.</p>
     *
     * @return a boolean.
     */
    boolean isData();
    
    /**
     * DefaultSpoolerDetails passes this straight to the spooler, without an authorization check or
     * the spooler lock.
     */
    void refresh();

}
