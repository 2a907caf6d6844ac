/*
 * Merges post-processor properties from an injected source and from every .conf file in the
 * processor configuration directory, then wraps each processor.command entry in a lazily created
 * command keyed by its tag, with the tags ordered by priority. process scans a DOM document once
 * for handled tag names and runs the matching commands in that order, passing each one the
 * document the previous one returned. A recursion counter kept in the ContextUtils context stops
 * nested process calls beyond a depth limit. Commands that need a client session are skipped when
 * the environment holds no request.
 */
package com.raldanor.server.processor;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RaldaNorPostProcessor {
	
	/**
	 * The processor prefix
	 */
    private static final String PROPERTY_PREFIX = "processor.";
	
	/**
	 * The processor.command prefix
	 */
    private static final String PROPERTY_PREFIX_COMMAND = "processor.command.";
    
    private static final String PROCESSOR_CONF_ROOT = "${EF_ROOT}/conf/processor";
    
    /**
     * The processor order suffix
     */
    private static final String PROPERTY_COMMAND_ORDER_SUFFIX = ".priority";
        
    /**
     * Suffix post processor tag
     */
    private static final String PROPERTY_SUFFIX_TAG = ".tag";
    
    /**
     * Maps tag name to command; it is filled only in the constructor and then read by process and
     * executeTag.
     */
    private final Map<String, EFSPCommand> commandHandlers = new HashMap<>();
        
    /**
     * Tags in ascending priority; process walks this list rather than the map, so the execution
     * order is fixed.
     */
    private final LinkedList<String> commandHandlersList=new LinkedList<>();
    
    /**
     * Default limit is 10; beginCall throws once the stored level exceeds the limit or a
     * per-thread override of it.
     */
    private final ThreadLocalRecursionChecker recursionChecker = new ThreadLocalRecursionChecker(10); 
    
    
    /**
     * Constructs a new RaldaNor Post Processor. The post processor dispatches the
     * processing to every registered {@link EFSPCommand}.
     * The properties are read from the given source and from every <tt>.conf</tt> file
     * in the processor configuration directory.
     * Every command is declared as
     * <pre>
     * processor.command.myProcessor = the command class name
     * processor.command.myProcessor.priority = 0
     * processor.myProcessor.tag = the handled tag
     * processor.myProcessor.foo = additional command property
     * </pre>
     * Commands are executed by ascending priority; a command without priority runs last.
     *   
     * @param source the source of the post processor properties
     */
    @Inject
	public RaldaNorPostProcessor(@Named("postProcessorSource") final Source source)
            throws IOException, SourceCreateException {
        if (source == null) {
            throw new IllegalArgumentException("Null Source");
        }
        final Properties properties = loadPropertiesFrom(source);
        // Runs after the main source is loaded, so keys from that source win over duplicates in
        // .conf files.
        loadExternalProcessorProperties(properties);
        // Runs last because it needs the merged properties; commands are only wrapped here, not
        // instantiated.
        addCommandHandlers(properties);
    }

    private void loadExternalProcessorProperties(final Properties properties)
            throws IOException, SourceCreateException {
        final File processorConfRoot = new File(Utils.expand(
                PROCESSOR_CONF_ROOT));
        final FileFilter fileFilter = new SuffixFileFilter(".conf");
        // Lists only files whose names end in .conf; listFiles gives no guaranteed order, so the
        // listing decides which file supplies a key that appears in several files.
        final File[] confFiles = processorConfRoot.listFiles(fileFilter);
        assert confFiles != null;
        for (final File f : confFiles) {
            getLog().debug("found processor configuration file (" + f + ")");
            final Properties extProperties = loadPropertiesFrom(Utils.locate(
                    SourceFactory.class).create(f.getAbsolutePath()));
            for (final String key : extProperties.stringPropertyNames()) {
                // The first definition wins, so a second processor.command.foo keeps the earlier
                // class name and is only logged.
                if (properties.containsKey(key)) {
                    getLog().error("duplicate post-processor key (" + key + ")");
                    continue;
                }
                properties.put(key, extProperties.getProperty(key));
            }
        }
    }

    private static Properties loadPropertiesFrom(final Source source)
            throws IOException {
        // try-with-resources closes the stream even when load fails; Properties.load reads
        // key=value lines as ISO-8859-1.
        try (InputStream inputStream = source.getInputStream()) {
            final Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        }
    }

    /**
     * Asks the post processor to process the given {@code document}.
     * Every command whose tag appears in the document is executed, by priority.
     * 
     * @param document the document to process
     * @param environment the environment where looking for
     * @return the document processed by all command tags
     */
    public Document process(Document document, final Map<String, Object> environment) {

        try {
            // Stays first in the try: if it throws, nothing has been processed yet and the catch
            // returns the input unchanged.
            this.recursionChecker.beginCall();
            environment.put(EFSPCommand.LOG, getLog());

            // Collects each distinct handled tag name in one pass over all elements; tags that
            // commands add later are not seen during this call.
            final NodeList allTags = document.getElementsByTagName("*");
            final Set<String> foundTags = new HashSet<>();
            for (int i = 0; i < allTags.getLength(); i++) {
                final Element node = (Element) allTags.item(i);
                final String nodeName = node.getNodeName();
                if (this.commandHandlers.containsKey(nodeName)) {
                    foundTags.add(nodeName);
                }
            }
            // Walking the priority list instead of foundTags makes the order depend only on
            // configured priority, not on where tags sit in the document.
            for (final String tag : this.commandHandlersList) {
                if (foundTags.contains(tag)) {
                    // Execute the command bound to this tag
                    document = executeTag(document, tag, environment);
                }
            }
        } catch (RecursionExceededException ree) {
            getLog().warn("Too many recursion levels", ree);

            // Returns the caller's document; finally still calls endCall, and the inhibit flag set
            // by beginCall stops the level from being lowered for a call that never raised it.
            return document;
        } finally {
            this.recursionChecker.endCall();
        }

        return document;

    }
    
    private Document executeTag(final Document document, final String tag, final Map<String, Object> environment) {

    	Document result = document;
        final EFSPCommand command = this.commandHandlers.get(tag);

        if (command != null) {

            if (getLog().isDebugEnabled()) {

                getLog().debug("found handler(" + command + ") for TAG(" + tag + ")");

            }

            // The order of the test matters: requireClientSession, which can instantiate the
            // proxied command, is only asked when no request is present.
            if (!hasRequest(environment) && command.requireClientSession()) {

                getLog().debug("HTTP Request is not present and the EFSPCommand requires a client request");

            } else {

                // Whatever document the command returns becomes the input for the next tag in
                // priority order.
                result = command.execute(document, environment);

            }

        }
        
        return result;
    }    

    private static boolean hasRequest(final Map<String, Object> environment) {

        return environment.containsKey(EFSPCommand.REQUEST);

    }

    @Override
    public String toString() {

        return "EF Portal Post Processor";

    }

    // ///////////////////////////////////////////
    // PRIVATE SECTION //
    // ///////////////////////////////////////////

    
    private void addCommandHandlers(final Properties properties) {
            
        // Parallel lists: index i in cmdsList and index i in cmdOrder describe the same command,
        // so both are removed at the same index below.
        final LinkedList<String> cmdsList = new LinkedList<String>();
        
        final LinkedList<String> cmdOrder = new LinkedList<String>();
        
        for (final String key : properties.stringPropertyNames()) {
            
            // Only the processors defined with the new syntax
            if (key.startsWith(PROPERTY_PREFIX_COMMAND) && !key.endsWith(PROPERTY_COMMAND_ORDER_SUFFIX)) {
                
                final String className = properties.getProperty(key);

                final String commandName = key.substring(PROPERTY_PREFIX_COMMAND.length());

                final EFSPCommand command = new ProxyCommand(className);
                
                // Only stores the processor.<name>.* properties in the proxy; the real class is
                // loaded and initialised on first use.
                command.init(findProperties(properties, commandName));
                
                // we have prepared the handler, now let's look for the tag
                final String tag = properties.getProperty(RaldaNorPostProcessor.PROPERTY_PREFIX+commandName+RaldaNorPostProcessor.PROPERTY_SUFFIX_TAG);

                this.commandHandlers.put(tag, command);
                
                cmdsList.add(tag);
                
                // A missing priority defaults to Integer.MAX_VALUE, so that command sorts last;
                // the value stays a string until the sort parses it.
                cmdOrder.add(properties.getProperty(key+PROPERTY_COMMAND_ORDER_SUFFIX,Integer.toString(Integer.MAX_VALUE) ) );

            }

        }
        
        // sort the tags by ascending priority
        while (!cmdsList.isEmpty()) {

            // Selection sort: each pass moves the tag with the smallest remaining priority, the
            // earlier one on ties, so priorities 5, none and -1 run in the order -1, 5, then the
            // default.
            int idxMin = 0;

            // A non-numeric priority makes Integer.parseInt throw NumberFormatException out of the
            // constructor.
            int min = Integer.parseInt(cmdOrder.get(idxMin));

            for (int i = 1; i < cmdOrder.size(); i++) {

                final int tmpmin = Integer.parseInt(cmdOrder.get(i));

                if (tmpmin < min) {

                    idxMin = i;

                    min = tmpmin;
                }
            }
            
            this.commandHandlersList.add(cmdsList.remove(idxMin));
            
            cmdOrder.remove(idxMin);          
            
        }
        
    }

    private EFSPCommand createCommand(final String className) {

        try {

            // Requires a no-argument constructor and a class that implements EFSPCommand; a failed
            // cast is also caught below and ends in null.
            return (EFSPCommand) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            if (getLog().isErrorEnabled()) {

                getLog().error("creating (" + className + ")", ex);

            }

            return null;
        }
    }

    /**
     * Builds a command's own properties by stripping the processor.<name> prefix and the dot after
     * it, so processor.myProcessor.foo=1 becomes foo=1.
     */
    private static Properties findProperties(final Properties p, final String prop) {

        final Properties props = new Properties();

        for (final String name : p.stringPropertyNames()) {
            final String match = PROPERTY_PREFIX + prop;

            if (name.startsWith(match)) {

                final String key = name.substring(match.length() + 1);

                final String val = p.getProperty(name);

                props.setProperty(key, val);

            }
        }

        return props;
    }

    private Log getLog() {

        return LogFactory.getLog(getClass());

    }

    /**
     * Creates the real command lazily, on first use.
     */
    private final class ProxyCommand extends AbstractCommand {
        
        private final String className;
        
        /**
         * Null until the first call that needs the real command, then reused for every later call.
         */
        private EFSPCommand delegate;
        
        private Properties properties;
        
        private ProxyCommand(final String className) {
            
            this.className = className;
            
        }

        /**
         * If construction fails, delegate stays null, so each later call retries and throws the
         * Error again.
         */
        private EFSPCommand delegate() {
            
            if (delegate == null) {
                
                delegate = createCommand(this.className);
                
                if (delegate == null) {
                    
                    throw new Error("Could not create class (" + this.className + ")");
                    
                } else {
                    
                    // Initialised once, right after creation, with the properties captured by
                    // init.
                    delegate.init(this.properties);
                    
                }
                
            }
            
            return delegate;
        }
        
        @Override
        public Document execute(final Document document, final Map<String, Object> params) {
            
            return delegate().execute(document, params);
            
        }
        
        @Override
        public void init(final Properties properties) {
            
            // stored until the delegate is created
            
            this.properties = properties;
            
        }
        
        /**
         * Creates the delegate if needed, so debug logging of the command in executeTag can
         * already trigger class loading.
         */
        @Override
        public String toString() {
            
            return delegate().getClass().getSimpleName();
            
        }
        
        @Override
        public boolean requireClientSession() {
            
            return delegate().requireClientSession();
            
        }
    }
    
}
