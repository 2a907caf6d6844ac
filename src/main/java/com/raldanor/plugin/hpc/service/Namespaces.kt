package com.raldanor.plugin.hpc.service

/**
 * Holder for standard XML namespaces
 */
class Namespaces {

    /**
     * Constants live in the companion object, so they are read as Namespaces.GRID and inlined at
     * compile time without creating an instance.
     */
    companion object {

        /**
         * Namespace of RaldaNor GRID services
         */
        const val GRID = "http://www.raldanor.com/2000/GRID"

        /**
         * Namespace of RaldaNor core services
         */
        const val RALDANOR = "http://www.raldanor.com/2000/RaldaNor"

        /**
         * Namespace of RaldaNor chart engine
         */
        const val CHART = "http://www.raldanor.com/2010/chart"

        /**
         * Namespace of RaldaNor actions
         */
        const val EFACTIONS = "http://www.raldanor.com/2009/efactions"

        /**
         * Namespace of RaldaNor file-management service
         */
        const val FM = "http://www.raldanor.com/2009/fm"

    }

}
