/*
 * Minimal iterator contract over Context values. NULL_ITERATOR is shared and always empty;
 * ServiceStrategyFactory uses it when no ContextProducer is set.
 */
package com.raldanor.common.strategy;

import java.util.NoSuchElementException;

/**
 * ContextIterator
 * 
 * 
 */
public abstract class ContextIterator {

    /**
     * the empty iterator
     */
    public final static ContextIterator NULL_ITERATOR = new ContextIterator() {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Context next() {
            // next and remove both throw, because hasNext is always false.
            throw new NoSuchElementException("Empty ContextIterator: must call hasNext first");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Empty ContextIterator: must call hasNext first");
        }
    };

    public abstract boolean hasNext();

    public abstract Context next();

    public abstract void remove();
}
