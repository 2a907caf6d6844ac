package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Spooler
 * 
 * 
 */
public interface Spooler extends Serializable {
    /**
     * Spooler URI prefix
     */
    String SPOOLER_PREFIX = "spooler://";

    /**
     * Default time to live for new spoolers: 24 hours (1 day)
     */
    long DEFAULT_TIME_TO_LIVE = 1000L * 60L * 60L * 24L;

    /**
     * Type value "data" for a spooler.
     */
    String DATA_TYPE = "data";

    /**
     * Spooler type METADATA
     */
    String METADATA_SPOOLER_TYPE = "EF_SPOOLER_TYPE";

    /**
     * Spooler data visibility METADATA
     */
    String METADATA_SPOOLER_DATA_VISIBILITY = "EF_SPOOLER_DATA_VISIBILITY";

    /**
     * Spooler hidden METADATA
     */
    String METADATA_SPOOLER_HIDDEN = "EF_SPOOLER_HIDDEN";

    /**
     * Spooler project administration METADATA
     */
    String METADATA_SPOOLER_PROJECT = "EF_SPOOLER_PROJECT";

    /**
     * METADATA that holds the URI of the EF creator service.
     */
    String METADATA_CREATOR_SERVICE_URI = "EF_CREATOR_SERVICE_URI";

    /**
     * Metadata names reserved for the system. The type name appears both here and in the read-only
     * list.
     */
    String[] EF_SYSTEM_METADATA_NAMES = new String[] { METADATA_SPOOLER_HIDDEN, METADATA_SPOOLER_PROJECT,
            METADATA_SPOOLER_TYPE };

    /**
     * Only the spooler type is read-only among the system metadata names.
     */
    String[] EF_READONLY_METADATA_NAMES = new String[] { METADATA_SPOOLER_TYPE };

    /**
     * Simple class to encapsulate Metadata
     * 
     * 
     */
    class Metadata implements Serializable {

        private static final long serialVersionUID = -2226414182934917149L;

        private final String key;

        private final String value;

        /**
         * An empty set means no restriction. The entry is then visible to every guest.
         */
        private final Set<String> restrictVisibilityTo = new HashSet<>();

        /**
         * Takes a comma-separated group list, e.g. "admins, dev" gives {"admins", "dev"}.
         */
        public Metadata(String key, String value, String restrictVisibilityTo) {
            this(key, value, Metadata.parseGroupString(restrictVisibilityTo));
        }

        /**
         * The key is required, and the value may be null. The group set is copied, so later
         * changes to the caller's set do not affect this entry. A null set means no restriction.
         */
        public Metadata(String key, String value, Set<String> restrictVisibilityTo) {

            if (key == null)
                throw new IllegalArgumentException("(null) key");

            this.key = key;
            this.value = value;

            if (restrictVisibilityTo != null) {
                this.restrictVisibilityTo.addAll(restrictVisibilityTo);
            }
        }

        public Metadata(String key, String value) {
            this(key, value, (Set<String>) null);
        }

        /**
         * Visible when there is no restriction, or when the guest shares at least one group with
         * the restriction set.
         */
        public boolean isVisibleTo(SpoolerGuest guest) {
            return restrictVisibilityTo.isEmpty() || !Collections.disjoint(guest.getGroups(), restrictVisibilityTo);
        }

        /**
         * Entries are split on commas and trimmed. Entries that Utils.isVoid rejects are dropped,
         * e.g. " a,,b " gives {"a", "b"}. Void input yields an empty set, which means
         * unrestricted.
         */
        private static Set<String> parseGroupString(String restrictVisibilityTo) {
            final Set<String> result = new HashSet<>();
            if (!Utils.isVoid(restrictVisibilityTo)) {
                for (final String group : restrictVisibilityTo.split(",")) {
                    if (!Utils.isVoid(group)) {
                        result.add(group.trim());
                    }
                }
            }
            return result;
        }

        /**
         * Read-only view over the internal set, not a snapshot.
         */
        public Set<String> getVisibilityGroups() {
            return Collections.unmodifiableSet(restrictVisibilityTo);
        }

        @Override
        public String toString() {
            return String.format("Key (%s), value (%s), restrictVisibilityTo (%s)", key, value, restrictVisibilityTo);
        }

        /**
         * Uses the same three fields as equals. Two entries with the same key and value but
         * different groups are therefore unequal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (key == null ? 0 : key.hashCode());
            result = prime * result + (value == null ? 0 : value.hashCode());
            result = prime * result + restrictVisibilityTo.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Metadata)) {
                return false;
            }
            final Metadata other = (Metadata) obj;
            if (key == null) {
                if (other.key != null) {
                    return false;
                }
            } else if (!key.equals(other.key)) {
                return false;
            }
            if (value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!value.equals(other.value)) {
                return false;
            }
            return restrictVisibilityTo.equals(other.restrictVisibilityTo);
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * Returns the spooler name
     * 
     * @return the spooler name
     */
    String getName();

    /**
     * Sets the spooler name
     * 
     * @param name
     *            the spooler name
     */
    void setName(String name);

    /**
     * Writes the spooler state. SpoolerFactory.create(ObjectInputStream) builds a Spooler from
     * such a stream.
     */
    void save(ObjectOutputStream oos) throws IOException;

    /**
     * Returns true if the Spooler can live (last longer than its' parent), false otherwise
     * 
     * @return true if the Spooler can live (last longer than its' parent), false otherwise
     */
    boolean canLive();

    /**
     * Returns the Spooler creation time in milliseconds
     * 
     * @return the Spooler creation time
     */
    long creationTime();

    /**
     * Returns the Spooler TTL
     * 
     * @return the Spooler TTL
     */
    long ttl();

    /**
     * Returns the current Spooler lifetime in millisecond
     * 
     * @return the Spooler lifetime
     */
    long lifeTime();

    /**
     * Returns the Spooler owner
     * 
     * @return the Spooler owner
     */
    String getOwnerName();

    /**
     * Returns the AgentInfo owning this spooler
     * 
     * @return the AgentInfo owning this spooler
     */
    AgentInfo getAgent();

    /**
     * Returns the spooler base directory
     * 
     * @return the Spooler base directory
     */
    String getBaseDir();

    /**
     * Returns the spooler URI
     * 
     * @return the Spooler URI
     */
    String getURI();

    /**
     * Returns the Spooler working directory
     * 
     * @return the Spooler working directory
     */
    File getWorkingDirectory();

    /**
     * Returns an estimate of the spooler size (in bytes)
     * 
     * @param recursive
     *            the recursion flag
     * @return the spooler length
     */
    int length(boolean recursive);

    /**
     * Resets the agent reference after the remote agent has come back to life
     * 
     * @param agent
     *            the new Spooler agent
     */
    void resetAgent(SpoolerInfo agent);

    /**
     * Resets the ttl reference after the SpoolerInfo TTL has been changed
     * 
     * @param info
     *            the new SpoolerInfo TTL
     */
    void resetTTL(SpoolerInfo info);

    /**
     * Force this spooler to run on the server. Does not reset the TTL to forever, but makes the spooler be treated as
     * being local.
     * 
     * this prevents deleting the spooler if the TTL is 0 and the agent is offline.
     * 
     * @param b
     */
    void forceServerLocal(boolean b);

    Collection<Metadata> getAllMetadata();

    void setMetadata(String key, String value);

    void setMetadata(Metadata metadata);

    void setMetadata(Map<String, Metadata> map);

    Metadata getMetadata(String key);

    void removeMetadata(String key);

    /**
     * sets the expiration time of the spooler to now() + TTL (milliseconds)
     */
    void setExpirationTime(long timeToLive);

    void extendOrReplaceTTL(long timeToLive);

    void setTTL(long timeToLive);

    boolean livesForever();

    /**
     * returns true, if the spooler should not be shown in the list of spoolers to the desktop
     * 
     * @return
     */
    boolean isHidden();

    SpoolerGuest getGuest(String username);

    Set<SpoolerGuest> getGuests();

    void add(SpoolerGuest guest);

    void remove(SpoolerGuest guest);

    boolean hasGuest(String username);

    boolean belongsTo(User user);

    void setGuests(Set<SpoolerGuest> newGuestList);

    void setGroupGuests(String group, Map<String, String> guests);

    String getType();

    boolean isDeleted();

    void refresh();
}
