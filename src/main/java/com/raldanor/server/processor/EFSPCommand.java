package com.raldanor.server.processor;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Define a contract between the PostProcessor and the callee. The post processor is a
 * controller of every commands. Any commands has it's tag, represented in GXML.
 * 
 *
 */
public interface EFSPCommand {
	
	/** The post processor user key */
	String USER = "user";
	/** The post processor request key */
	String REQUEST = "request";
	/** The post processor response key */
	String RESPONSE = "response";
	/** The post processor log key */
	String LOG = "log";
	/** The repository */
	String REPOSITORY = "repository";
	/** The authentication manager */
	String AUTHENTICATION_MANAGER = "authentication.manager";
	
    /**
     * Execute this command against the supplying document
     * 
     * @param document the GXML document 
     * @param environment the HTTP environment
     * @return the result document
     */
	Document execute(Document document, Map<String, Object> environment);

	/**
	 * Init the command reading the current properties. 
	 * 
	 * @param properties the properties where to find information for command
	 * 					initialization
	 */
    void init(Properties properties);
    
    /**
     * Returns whether the command need a client session. Some of the commands, like sessions, are "global"
     * commands and therefore they do not need of a client session (e.g. a RaldaNor session can span multiple
     * client session)
     * 
     * @return <tt>true</tt> if a client session is mandatory for this command. If <tt>false</tt>
     * 	the command does not need a client session
     */
    boolean requireClientSession();
    
}
