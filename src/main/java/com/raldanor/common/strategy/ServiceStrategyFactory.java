/*
 * Builds and caches one CompositeStrategy per context name. On a cache miss it asks the
 * ContextProducer for Context entries, instantiates each named class through a constructor taking
 * one String, and adds those that succeed. It then adds a built-in UnixStrategy under "os" and, on
 * the server side, a ScriptletStrategy under "script", unless the producer already listed contexts
 * with those names. The producer defaults to a PropertiesContextProducer and can be replaced
 * through setContextProducer.
 */
package com.raldanor.common.strategy;

import static com.raldanor.common.strategy.ServiceStrategy.OS;
import static com.raldanor.common.strategy.ServiceStrategy.SCRIPTLET;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.strategy.os.UnixStrategy;
import com.raldanor.common.strategy.scriptlet.ScriptletStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * ServiceStrategyFactory
 * 
 * 
 */
public class ServiceStrategyFactory {

    /**
     * the strategies map
     */
    private final Map<String, CompositeStrategy> strategies = new HashMap<>();

    /**
     * the Context Producer
     */
    private ContextProducer producer;

    public ServiceStrategyFactory() {
        super();
        // Replacing the producer later affects only contexts that are not yet cached.
        setContextProducer(new PropertiesContextProducer(getLog()));
    }

    public void setContextProducer(ContextProducer producer) {
        this.producer = producer;
    }

    /**
     * Creates a ServiceStrategy instance based on the context name
     * 
     * @param context
     *            the context name
     * @return the ServiceStrategy instance
     */
    public ServiceStrategy create(String context) {

        CompositeStrategy cs = null;
        // A void context yields null and caches nothing.
        if (!Utils.isVoid(context)) {
            if (this.getLog().isDebugEnabled())
                this.getLog().debug("searching strategy for (" + context + ")");

            cs = this.strategies.get(context);
            if (cs == null) {

                this.getLog().debug("no cache hit, creating new strategy");
                cs = new CompositeStrategy(context);
                // The context string is handed on as the agent argument for the producer.
                addSystemStrategies(cs, context);

                // The strategy is cached after its system strategies are added, so later calls
                // with this context return this same instance.
                this.strategies.put(context, cs);

            }
        }

        return cs;

    }

    private ContextIterator getContext(String agent) {

        ContextIterator ci = ContextIterator.NULL_ITERATOR;
        // A null producer leaves the iterator empty, so only the built-in strategies are
        // installed.
        if (this.producer != null)
            ci = this.producer.produce(agent);
        return ci;

    }

    /**
     * Creates an OsStrategy.
     * 
     * @return an OsStrategy.
     */
    protected ServiceStrategy createOsStrategy() {
        return new UnixStrategy(OS);
    }

    /**
     * Create a ScriptletStrategy.
     * 
     * @return a ScriptletStrategy.
     */
    protected ScriptletStrategy createScriptletStrategy() {
        return new ScriptletStrategy(SCRIPTLET, getCacheManager(), getSourceFactory());
    }

    /**
     * Returns the source factory
     * 
     * @return the source factory
     */
    SourceFactory getSourceFactory() {
        return Utils.locate(SourceFactory.class);
    }

    /**
     * Returns the Cache Manager instance
     * 
     * @return the cache manager
     */
    CacheManager getCacheManager() {
        return Utils.locate(CacheManager.class);
    }

    /**
     * Creates a ServiceStrategy
     * 
     * @param context
     *            the property context name
     * @param className
     *            the name used to create the ServiceStrategy
     * @return the ServiceStrategy instance
     */
    private ServiceStrategy createStrategy(String context, String className) {

        if (this.getLog().isDebugEnabled())
            this.getLog().debug("context(" + context + "), class(" + className + ")");

        ServiceStrategy ret = null;

        try {

            Constructor<ServiceStrategy> defaultCtor;
            Class<ServiceStrategy> cls;

            // The class must have a public constructor taking one String, which receives the
            // context name.
            cls = (Class<ServiceStrategy>) Class.forName(className);
            defaultCtor = cls.getConstructor(new Class[] { String.class });
            ret = defaultCtor.newInstance(new Object[] { context });

        }
        catch (Exception ex) {
            // Any failure, including a missing class or constructor, an exception thrown by the
            // constructor, or an instance that is not a ServiceStrategy, is logged here and yields
            // null, which addSystemStrategies skips.
            this.getLog().warn("while creating class (" + className + ")", ex);

        }

        return ret;

    }

    private void addSystemStrategies(CompositeStrategy cs, String agent) {

        boolean osFound = false, scriptletFound = false;

        for (final ContextIterator iter = getContext(agent); iter.hasNext();) {

            final Context c = iter.next();
            // The name match ignores case, and the flag is set even when createStrategy later
            // returns null; a listed "OS" whose class fails therefore leaves no OS strategy at
            // all.
            if (OS.equalsIgnoreCase(c.name()))
                osFound = true;
            if (SCRIPTLET.equalsIgnoreCase(c.name()))
                scriptletFound = true;

            final ServiceStrategy s = createStrategy(c.name(), c.className());
            if (s != null)
                cs.add(s);

        }

        // For example, a producer that lists only "afs" gives afs and os, plus script on the
        // server side.
        if (!osFound) {

            cs.add(createOsStrategy());
            this.getLog().debug("installed system OS strategy");

        }

        // The scriptlet default is added only when Utils reports the code is running on the server
        // side.
        if (!scriptletFound && Utils.makeUtils().onServerSide()) {

            cs.add(createScriptletStrategy());
            this.getLog().debug("installed system SCRIPTLET strategy");

        }

    }

    /**
     * Returns the Log instance
     * 
     * @return the Log instance
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
}
