package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.strategy.ServiceExecuteException;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * SpoolerRepository Provides simple utility methods (operations) and hides the implementation details of a Spooler
 * Repository
 * 
 * 
 */
public interface SpoolerRepository {

    /**
     * Will be set as a property in the HttpServletRequest when Spooler deletion is being executed on the server. The
     * value will always be A non-null String instance (the Spooler name).
     */
    String ON_SPOOLER_REMOVAL_REQ_ATTR = "IS_ON_SPOOLER_REMOVAL";

    /**
     * Initializes the Repository
     */
    void init();

    /**
     * Shuts down the Repository
     */
    void shutdown();

    /**
     * Creates a new Spooler and adds it to the Repository given its SpoolerInfo and the Spooler owner
     * 
     * @param info
     *            the SpoolerInfo
     * @param owner
     *            the Spooler owner
     * @return the new Spooler instance
     */
    Spooler create(SpoolerInfo info, User owner);

    /**
     * Updates the state of the given Spooler
     * 
     * @param s
     *            the Spooler to save
     */
    void update(Spooler s);

    /**
     * Deletes a spooler. If the spooler cannot be deleted (agent dead, spooler not enforced, ...) this method returns
     * false.
     * 
     * @param s
     *            the spooler
     * @throws ServiceExecuteException
     *             the exception
     */
    boolean delete(Spooler s) throws ServiceExecuteException;

    /**
     * Deletes a spooler. If the spooler cannot be deleted (agent dead, spooler not enforced, ...) this method returns
     * false.
     * 
     * @param s
     *            the spooler
     * @param enforce
     *            the flag to enforce the spooler deletion
     * @throws ServiceExecuteException
     *             the exception
     */
    boolean delete(Spooler s, boolean enforce) throws ServiceExecuteException;

    /**
     * Returns a Spooler instance given the Spooler name
     * 
     * @param name
     *            the spooler name
     * @return the spooler instance
     */
    Spooler getSpooler(String name);

    /**
     * Returns the list of Spoolers ready for redirection based on a user spoolers
     * 
     * @param u
     *            the User
     * @return the list of Spooler
     */
    List<Spooler> getSpoolers(User u);

    /**
     * Returns all spoolers, independent on who owns them
     * 
     * @return all the spoolers
     */
    Set<Spooler> getAllSpoolers();

    /**
     * Returns the list of Spoolers user can access that satisfy the given Spooler query
     * 
     * @param user
     *            the Spooler user
     * @param query
     *            the Spooler query
     * @return the list of Spoolers
     */
    List<Spooler> querySpoolers(User user, Predicate<Spooler> query);

    /**
     * Returns the list of Spoolers that satisfy the given Spooler query
     * 
     * @param query
     *            the Spooler query
     * @return the list of Spoolers
     */
    List<Spooler> querySpoolers(Predicate<Spooler> query);

}
