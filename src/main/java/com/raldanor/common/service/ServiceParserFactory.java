package com.raldanor.common.service;

/**
 * ServiceParserFactory
 * 
 * 
 */
public interface ServiceParserFactory {

    /**
     * Creates a ServiceParser
     * 
     * @param sds
     *            the service definition store
     * @return the service parser
     * @throws ParserCreateException
     *             the exception
     */
    ServiceParser create(ServiceDefinitionStore sds) throws ParserCreateException;
}
