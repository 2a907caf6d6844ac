package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * SpoolerFactory.
 * 
 */
public interface SpoolerFactory {

    /**
     * Creates a Spooler instance from the ObjectInputStream
     * 
     * @param ois
     *            the IO stream
     * @return a Spooler instance
     * @throws IOException
     *             the exception
     * @throws ClassNotFoundException
     *             the exception
     */
    Spooler create(ObjectInputStream ois) throws IOException, ClassNotFoundException;

    /**
     * Creates a Spooler instance from the SpoolerInfo instance
     * 
     * @param info
     *            the info
     * @param owner
     *            the owner of the spooler
     * @return a Spooler instance
     */
    Spooler create(SpoolerInfo info, User owner);

}
