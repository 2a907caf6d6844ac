package com.raldanor.plugin.hpc.common.model

/**
 * State of a cluster
 */
enum class ClusterState {

    /**
     * Waiting states override only isWaitingState, so they accept neither jobs nor commands.
     */
    WAITING_FOR_CREATION {
        override fun isWaitingState() = true
    },

    WAITING_FOR_UPDATE {
        override fun isWaitingState() = true
    },

    WAITING_FOR_DELETION {
        override fun isWaitingState() = true
    },

    WAITING_FOR_STOP {
        override fun isWaitingState() = true
    },

    WAITING_FOR_START {
        override fun isWaitingState() = true
    },

    /**
     * Cluster is being created
     */
    CREATING,

    /**
     * Cluster is being updated
     */
    UPDATING,

    /**
     * Cluster is ready
     */
    READY {
        // READY is the only state that accepts jobs, so ClusterData.acceptsJobs is true only here.
        override fun acceptsJobs() = true

        /**
         * Return true if command can be processed
         */
        override fun acceptsCommands() = true
    },

    /**
     * Cluster is being deleted
     */
    DELETING,

    /**
     * Cluster is deleted
     */
    DELETED,

    /**
     * Cluster is being stopped
     */
    STOPPING {
        // Stopping, stopped and starting clusters accept commands but not jobs, unlike READY,
        // which accepts both.
        override fun acceptsCommands() = true
    },

    /**
     * Cluster is stopped
     */
    STOPPED {
        override fun acceptsCommands() = true
    },

    /**
     * Cluster is being started
     */
    STARTING {
        override fun acceptsCommands() = true
    },

    /**
     * Cluster is in error state
     */
    ERROR,

    /**
     * Cluster is in a not known state
     */
    UNKNOWN;

    /**
     * Return true if the cluster accepts jobs
     */
    open fun acceptsJobs() = false


    /**
     * Return true if commands can be processed
     */
    open fun acceptsCommands() = false

    /**
     * True for waiting states
     */
    open fun isWaitingState() = false

}
