package com.raldanor.server.enterprise;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

/**
 * Interface defining methods to manage common distributed data structures like
 * the distributed execution service and distributed locks
 *
 */
public interface DistributedDataStructureProvider {
    /**
     * Gets a distributed {@link Lock} instance
     *
     * @param lockName
     *            Name of the desired distributed {@code Lock}
     *
     * @return The distributed {@code Lock} managed from the internal data
     *         structure provider infrastructure.
     */
    Lock getLock(String lockName);


    /**
     * Gets the name of current cluster member
     *
     * @return The name of the cluster member running this method.
     */
    String getLocalMember();


    /**
     * Gets all the members of this cluster
     *
     * @return A set with the members of this cluster.
     */
    Set<String> getMembers();

    /**
     * Execute the callable on all the cluster members configured.
     *
     * @param callable
     *            the callable to be executed on all members
     * @param timeout
     *            the timeout parameter, after this period we get a
     *            {@link TimeoutException}
     * @param timeUnit
     *            the time unit used for timeout
     *
     * @return A map of response for each member in the cluster.
     *
     * @throws TimeoutException
     *             in case of timeout
     * @throws InterruptedException
     *             in case of interruption
     * @throws ExecutionException
     *             in case the task throws an exception itself
     */
    <T> Map<String, T> execute(
            final Callable<T> callable,
            final long timeout,
            final TimeUnit timeUnit) throws TimeoutException, InterruptedException, ExecutionException;

    /**
     * Execute the callable on a subset of the cluster.
     *
     * @param callable
     *            the callable to be executed on the subset of cluster members
     * @param memberAddresses
     *            The addresses (hostnames) of the members on which to execute.
     * @param timeout
     *            the timeout parameter, after this period we get a
     *            {@link TimeoutException}
     * @param timeUnit
     *            the time unit used for timeout
     * @return A map of response for each member in the cluster.
     *
     * @throws InterruptedException
     *             in case of interruption
     * @throws ExecutionException
     *             in case the task throws an exception itself
     * @throws TimeoutException
     *             in case of timeout
     */
    <T> Map<String, T> execute(
            Callable<T> callable,
            Set<String> memberAddresses,
            long timeout,
            TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException;
}
