package com.raldanor.server.processor;

import com.raldanor.common.context.ContextUtils;

/**
 * This Class is used to protect against Infinite Recursive loop when
 * post processing.
 * The default maximum number of recursion levels is given to the constructor.
 * In order to temporarily override this **global** limit, the method
 * {@link ThreadLocalRecursionChecker#setThreadMaxRecursionLevel(int)} 
 * has to be used.
 * The recursion state is kept in the current context.
 * 
 *
 */
class ThreadLocalRecursionChecker {

    /**
     * Keys carry the class name so they cannot clash with other context entries.
     */
    private static final String MAX_LEVEL_THREAD = String.format( "%s.max_level_thread", ThreadLocalRecursionChecker.class.getName() );

    private static final String RECURSION_LEVEL = String.format( "%s.recursion_level", ThreadLocalRecursionChecker.class.getName() );

    private static final String INHIBIT_END_CALL = String.format( "%s.inhibit_end_call", ThreadLocalRecursionChecker.class.getName() );

    private int maxRecursionLevel = 0;

    /**
     * Instances a ThreadLocalRecursionChecker object
     * 
     * @param maxRecursion the max recursion level used to define the "global"
     *   recursion boundary
     */
    ThreadLocalRecursionChecker( final int maxRecursion ) {

        // Zero or negative leaves the limit at 0: one call passes and a nested one is refused.
        if ( maxRecursion > 0 ) {
            this.maxRecursionLevel = maxRecursion;
        }
    }

    /**
     * Sets the max recursion level for the current thread
     * This Method is used to overwrite the "global" max recursion level
     * @param maxRecursion
     */
    void setThreadMaxRecursionLevel( final int maxRecursion ) {

        // Negative values are ignored; nothing in this class removes the override once set.
        if ( maxRecursion >= 0 ) {
            ContextUtils.getContext().put( MAX_LEVEL_THREAD, maxRecursion );
        }
    }

    /**
     * Resets the context parameter used to keep track of recursion.
     */
    void resetRecursionLevel() {

        setRecursionLevel( 0 );

    }

    /**
     * Sets the recursion level to a given value for the current thread
     * @param level
     */
    private void setRecursionLevel( final int level ) {

        // The level lives in the context under a static key, so all checkers sharing a context
        // share one count.
        ContextUtils.getContext().put( RECURSION_LEVEL, level );
    }

    /**
     * Gets the recursion level set for the current thread
     * @return the recursion level set for the current thread
     */
    private int getRecursionLevel() {

        Integer level = (Integer) ContextUtils.getContext().get( RECURSION_LEVEL );
        // A context without a level starts at zero.
        if ( level == null ) {
            level = 0;
        }
        return level;
    }

    /**
     *  Increases the current recursion level.
     *  If the current recursion level exceeds the maxiumum,
     *  a RecursionExceededException is thrown
     *  This method has to be invoked at the beginning of every
     *  recursive function call
     * @throws RecursionExceededException when the maxmum recursion level has been
     *   exceeded
     */
    void beginCall() throws RecursionExceededException {

        beginCall( true );

    }

    /**
     * Like {@link #beginCall()}; when the limit is exceeded, the given flag
     * is stored to inhibit the decrease on the next end call.
     */
    void beginCall( final boolean inhibitEndCall ) throws RecursionExceededException {

        // Strict >, so with a limit of 10 the levels 0 through 10 pass: eleven calls nest before
        // one is refused.
        if ( getRecursionLevel() > getMaxRecursionLevel() ) {

            // The refused call never incremented, so the matching endCall must not decrement.
            setInhibitEndCall( inhibitEndCall );
            throw new RecursionExceededException( getMaxRecursionLevel() );
        }

        setRecursionLevel( getRecursionLevel() + 1 );
    }

    /**
     * Decreases the current recursion level.
     * This method has to be invoked at the end of every recursive
     * function call
     */
    void endCall() {

        if ( ( getRecursionLevel() > 0 ) && !inhibitEndCall() ) {
            setRecursionLevel( getRecursionLevel() - 1 );
        }
        // The inhibit flag covers a single endCall and is cleared here.
        if ( inhibitEndCall() ) {
            setInhibitEndCall( false );
        }
    }

    private boolean inhibitEndCall() {

        Boolean inhibitEndCall = (Boolean) ContextUtils.getContext().get( ThreadLocalRecursionChecker.INHIBIT_END_CALL );
        if ( inhibitEndCall == null ) {
            inhibitEndCall = true;
        }
        return inhibitEndCall;

    }

    private void setInhibitEndCall( final boolean newValue ) {

        ContextUtils.getContext().put( ThreadLocalRecursionChecker.INHIBIT_END_CALL, newValue );
    }

    /**
     * Fetches the <em>maxRecursionLevel</em> value used for recursion check:
     * if the thread context parameter <em>max_level_thread</em> has been set, 
     * then that value is used, 
     * otherwise it falls back to the <em>maxRecursionLevel</em> field that has
     * been defined using the ctor.     
     * 
     * @return the maximum recursion level
     */
    int getMaxRecursionLevel() {

        int maxRecLev = this.maxRecursionLevel;
        // A context override takes precedence over the constructor value.
        final Integer maxRecursionLevelThread = (Integer) ContextUtils.getContext().get( MAX_LEVEL_THREAD );
        if ( maxRecursionLevelThread != null ) {
            maxRecLev = maxRecursionLevelThread;
        }
        return maxRecLev;
    }

}
