package com.raldanor.common.service;

import com.raldanor.common.User;

/**
 * A service of one SDF action, as the portal makes it for the strategies: its action, user and environment.
 */
public class ActionService extends BaseService {
    public ActionService(String context, String command, String user) {
        setURI("//test/run");
        // The "script" context runs Groovy and any other context runs sh, so "os" gives sh.
        setAction(new BaseActionInfo("submit", context, command, "script".equals(context) ? "groovy" : "sh", null));
        setUser(new User(user));
    }

    /** @return what the action wrote on stdout, then "|", then what it wrote on stderr */
    public String output() {
        // With "|" between the streams, an output starting with "|" means the action wrote nothing
        // to stdout.
        return stdoutBuffer + "|" + stderrBuffer;
    }
}
