/*
 * Default spooler description for uploads that have no target service: the given directory serves
 * as both server and agent path, with an empty agent name, type "data", not hidden, and a one-day
 * time to live.
 */
package com.raldanor.server.upload;

import com.raldanor.common.service.SpoolerInfo;

public class UploadSpoolerInfo implements SpoolerInfo {

    private final String serverPath;

    public UploadSpoolerInfo(String serverPath) {
        this.serverPath = serverPath;
    }

    @Override
    public String serverPath() {
        return serverPath;
    }

    @Override
    public String agentPath() {
        return serverPath();
    }

    @Override
    public String agentName() {
        return "";
    }

    @Override
    public long timeToLive() {
        // one day
        return 24 * 60 * 60 * 1000;
    }

    @Override
    public String type() {
        return "data";
    }

    @Override
    public boolean hidden() {
        return false;
    }

}
