package com.raldanor.common.environment;

import javax.inject.Inject;

/**
 * This class could host details about RaldaNor execution context
 */
public class RaldaNorContext {

    private final boolean isRunningOnEC2;

    @Inject
    public RaldaNorContext(final EC2Detector ec2Detector) {
        // The detector is asked once, here, and the answer stays fixed for the life of this
        // context.
        isRunningOnEC2 = ec2Detector.isRunningOnEC2();
    }

    /**
     * @return true when RaldaNor is running on an Amazon EC2 Instance.
     */
    public boolean isRunningOnEc2() {
        return isRunningOnEC2;
    }

}
