package com.raldanor.common.strategy;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PropertiesContextProducer
 * 
 * 
 */
class PropertiesContextProducer implements ContextProducer {

    /**
     * the strategy keyword
     */
    private static final String STRATEGY_KEY_WORD = "context";

    /**
     * the key word length
     */
    private static final int KEY_WORD_LENGTH = STRATEGY_KEY_WORD.length() + 1;

    /**
     * The context information from the properties
     */
    private Map<String, List<Context>> infos;

    private Log log;

    PropertiesContextProducer(Log log) {
        super();
        this.log = log;
        // Properties are read once at construction. Later property changes are not seen.
        infos = this.tokenize();
    }

    /**
     * @see com.raldanor.common.strategy.ContextProducer#produce(java.lang.String)
     */
    @Override
    public ContextIterator produce(String agent) {

        // An agent with no entries gets the shared empty iterator.
        final List<Context> list = infos.get(agent);
        if (list != null)
            return new ContextIterator() {

                // Iterates the stored list itself. remove() deletes the context from this producer
                // for good.
                private Iterator<Context> iter = list.iterator();

                @Override
                public boolean hasNext() {
                    return this.iter.hasNext();
                }

                @Override
                public Context next() {
                    return this.iter.next();
                }

                @Override
                public void remove() {
                    this.iter.remove();
                }

            };
        return ContextIterator.NULL_ITERATOR;
    }

    /**
     * Tokenizes the properties
     * 
     * @return the map containing the context information
     */
    Map<String, List<Context>> tokenize() {

        final Map<String, List<Context>> map = new HashMap<>();
        for (final String key : Utils.enumerateProperties())
            if (key.startsWith(STRATEGY_KEY_WORD)) {

                final String className = Utils.getProperty(key);
                final String name = key.substring(KEY_WORD_LENGTH);
                // Every context is filed under this one fixed agent key. produce() with any other
                // agent yields nothing.
                final String agent = "RaldaNorAgent";
                List<Context> list = map.get(agent);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(agent, list);
                }

                final Context context = new Context(name, className);
                // A context with the same name and class is added only once.
                if (!list.contains(context))
                    list.add(context);

                if (this.log.isDebugEnabled())
                    this.log.debug("className(" + className + "), name(" + name + "), agent(" + agent + ")");

            }

        return map;

    }

}
