package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * This class is supposed to be licensed host tokens allocation table. The class
 * maintains a {@code linked} list of licensed hosts (i.e. hosts which have been
 * allocated a license token) and a (LinkedHashSet) set of (unlicensed) hosts
 * for which the license tokens are required.
 * <p>
 * Methods are available to get and release tokens related to a host and to
 * change the status of a host from unlicensed to licensed and vice versa.
 * <p>
 * Moreover this class features a method for <i>synching</i> the table with a
 * hostlist, retaining the ordering of the licensed hosts.
 */

class HostsTokenAllocationTable {
    /** Our logger */
    private static final Log    itsLog             = LogFactory.getLog(HostsTokenAllocationTable.class.getName());

    /** A list of the licensed hosts (which use a license token) */
    private final LinkedList<String> licensedHosts      = new LinkedList<>();

    /** A set of the licensed hosts (which use a license token) */
    private final Set<String>   licensedHostsSet   = new HashSet<>();

    /** A set of the unlicensed hosts (which are waiting for a token) */
    private final Set<String>   unlicensedHostsSet = new LinkedHashSet<>();

    /**
     * Updates {@link #licensedHosts} and {@link #unlicensedHostsSet} according
     * to a {@link Properties} list of hosts.
     * <p>
     * A {@code null} Properties means that no tokens are retained.
     * 
     * @param hostlist the {@link Properties} containing the allowed (licensed)
     *            custom hosts
     */
    protected synchronized void keep(final Properties hostlist) {
        // A null hostlist drops every host, both licensed and waiting.
        if (hostlist == null) {
            licensedHostsSet.clear();
            licensedHosts.clear();
            unlicensedHostsSet.clear();
            return;
        } // if

        // Both licensedHosts and licensedHostsSet must always hold the same hosts. The list keeps
        // grant order and the set gives fast lookup, so each removal is applied to both. Hosts in
        // the hostlist that are not yet in the table are not added.
        ListIterator<String> hostsIterator = licensedHosts.listIterator();
        while (hostsIterator.hasNext()) {
            final String hostname = hostsIterator.next();
            if (!hostlist.containsKey(hostname)) {
                hostsIterator.remove();
                licensedHostsSet.remove(hostname);
            } // if
        } // while

        // Waiting hosts missing from the hostlist are dropped as well. The rest keep their
        // insertion order.
        unlicensedHostsSet.removeIf(s -> !hostlist.containsKey(s));

    } // keep()

    /**
     * Assigns 1 licensed token to the specified host.
     * <p>
     * If the host was not already holding a token, it is added to the
     * {@link #licensedHosts} list and then removed from the
     * {@link #unlicensedHostsSet} set
     * 
     * @param host the name of the host to rise the tokens for
     * @return the number of all allocated tokens
     */
    protected synchronized int getToken(final String host) {
        // A void host or one that already holds a token leaves the table unchanged. The total is
        // returned either way. New grants go to the tail, so releaseToken() with no argument takes
        // back the newest grant first.
        if (!Utils.isVoid(host) && !hasToken(host)) {
            licensedHosts.add(host);
            licensedHostsSet.add(host);
            unlicensedHostsSet.remove(host);
            if (itsLog.isDebugEnabled()) {
                itsLog.debug(String.format("Host %s - acquired 1 token - now total is %d", host, licensedHosts.size()));
            } // if
        } // if
        return licensedHosts.size();
    } // getToken()

    /**
     * Removes the license token from the specified host
     * <p>
     * If a token is actually released from a host, it is removed from the
     * {@link #licensedHosts} list and then added to the
     * {@link #unlicensedHostsSet} set
     * 
     * @param host the name of the host to release the tokens for
     * @return the number of all allocated tokens
     */
    protected synchronized int releaseToken(final String host) {
        if (!Utils.isVoid(host) && hasToken(host)) {
            itsLog.debug("Releasing license token for host " + host);
            // The set check guarantees the host is listed once, so removing its first occurrence
            // from the list removes it completely.
            licensedHosts.remove(host);
            licensedHostsSet.remove(host);
            // Every method here keeps a host in at most one of the licensed and waiting
            // collections. A released host joins the end of the waiting order.
            unlicensedHostsSet.add(host);
        } // if
        return licensedHosts.size();
    } // releaseToken()

    /**
     * Removes the license token from the last host
     * <p>
     * If a token is actually released from a host, it is removed from the
     * {@link #licensedHosts} list and then added to the
     * {@link #unlicensedHostsSet} set
     * 
     * @return the number of all allocated tokens
     */
    protected synchronized int releaseToken() {
        try {
            // The last element is the most recently licensed host. On an empty list getLast()
            // throws, which is treated as nothing to release, and 0 is returned.
            return releaseToken(licensedHosts.getLast());
        } catch (final NoSuchElementException ex) {
            // no more tokens
        }
        return licensedHosts.size();
    } // releaseToken()

    /**
     * Removes the license tokens from the last hosts
     * <p>
     * If a token is actually released from a host, it is removed from the
     * {@link #licensedHosts} list and then added to the
     * {@link #unlicensedHostsSet} set
     * 
     * @param nrTokens nr of tokens to be freed
     */
    protected synchronized void releaseTokens(final int nrTokens) {
        // The bound is read once before the loop, so at most min(nrTokens, tokens) are released.
        // For example, nrTokens 5 with 3 tokens releases 3, and zero or a negative value releases
        // none.
        int tokens = tokens();
        for (int i = 0; i < nrTokens && i < tokens; ++i) {
            releaseToken();
        } // for
    } // releaseTokens()

    /**
     * Checks for host
     * 
     * @param host the name of the host to check the tokens for
     * @return true if the host has a token allocated
     */
    protected boolean hasToken(final String host) {
        if (Utils.isVoid(host)) {
            return false;
        } // if
        // The lookup goes through the set rather than scanning the linked list.
        return licensedHostsSet.contains(host);
    } // hasToken()

    /**
     * Registers an unlicensed host
     * 
     * @param host the name of the host to rise the tokens for
     */
    protected synchronized void registerUnlicensedHost(final String host) {
        // A licensed host registered as unlicensed gives up its token, and releaseToken() puts it
        // in the waiting set.
        if (hasToken(host)) {
            releaseToken(host);
        } else {
            unlicensedHostsSet.add(host);
        } // if
    } // registerUnlicensedHost()

    /**
     * Removes unlicensed hosts
     * 
     * @param nr nr of hosts to remove
     */
    protected synchronized void unregisterUnlicensedHosts(final int nr) {
        // The oldest waiting hosts are removed first, in insertion order. If nr is zero or
        // negative, nothing is removed.
        Iterator<String> iterator = unlicensedHostsSet.iterator();
        for (int i = 0; i < nr && iterator.hasNext(); ++i) {
            iterator.next();
            iterator.remove();
        } // for
    } // unregisterUnlicensedHosts()

    /**
     * @return the number of unlicensed hosts
     */
    protected int unlicensedHosts() {
        return unlicensedHostsSet.size();
    } // unlicensedHosts()

    /**
     * @return the number of allocated tokens
     */
    protected int tokens() {
        return licensedHosts.size();
    } // tokens()

    /**
     * @return the assigned token hosts names
     */
    protected String[] hosts() {
        // The returned array is in grant order, oldest first.
        return licensedHosts.toArray(new String[0]);
    } // hosts()

} // HostsTokenAllocationTable
