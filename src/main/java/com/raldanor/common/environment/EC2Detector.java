package com.raldanor.common.environment;

/**
 * Simple utility for detecting if RaldaNor is running on EC2.
 */
public interface EC2Detector {

    /**
     * Returns true when running on an Amazon EC2 instance.
     *
     * @return true when running on EC2.
     */
    boolean isRunningOnEC2();
}
