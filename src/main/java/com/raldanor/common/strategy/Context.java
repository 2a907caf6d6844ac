/*
 * Pairs a context name with a strategy class name; both are required, and equality covers both
 * fields. ServiceStrategyFactory reads these from a ContextIterator and instantiates each class by
 * reflection.
 */
package com.raldanor.common.strategy;

/**
 * Context
 * 
 * 
 **/
public class Context {

    /**
     * the context name
     */
    private String name;

    /**
     * the context class name
     */
    private String className;

    public Context(String name, String className) {
        super();
        if (name == null)
            throw new IllegalArgumentException("Null name");
        if (className == null)
            throw new IllegalArgumentException("Null class name");
        this.name = name;
        this.className = className;
    }

    public String name() {
        return this.name;
    }

    public String className() {
        return this.className;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The XOR of the two hashes stays consistent with equals; when name and class name are the
        // same string, the hash is 0.
        return this.name.hashCode() ^ this.className.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {

        boolean equals = false;
        if (obj instanceof Context) {
            final Context c = (Context) obj;
            // No null checks are needed because the constructor rejects null for both fields.
            equals = this.name.equals(c.name) && this.className.equals(c.className);
        }
        return equals;

    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Context[" + "name=" + this.name + ", " + "class=" + this.className + "]";
    }

}
