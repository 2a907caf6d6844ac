/*
 * Gives the abstract definition store a concrete, injectable form that passes its document cache
 * and parser factory to the inherited logic.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.xml.DocumentCache;

import javax.inject.Inject;

/**
 * Default implementation of the Service Definition Store.
 * 
 */
public class DefaultServiceDefinitionStore extends ServiceDefinitionStore {

    /**
     * The injection framework supplies both arguments, and this constructor adds no state of its
     * own.
     */
    @Inject
    public DefaultServiceDefinitionStore(
            DocumentCache cache, ServiceParserFactory factory) {
        super(cache, factory);
    }

}
