package com.raldanor.agent;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.Source;

public class AgentUtils extends Utils {

    private static final String EF_AGENT_CONF_FILE = "agent.conf";

    /**
     * Volatile so every thread sees the loaded source. Two threads passing the null check together
     * may each load it once.
     */
    private static volatile Source confSource;

    @Override
    public final boolean onServerSide() {
        return false;
    }

    @Override
    protected final Source getConfigurationSource() {
        // NOTE we use a static here just to ensure that the agent
        // configuration will be read only once at first usage
        if (confSource == null) {
            confSource = loadConfSources(EF_AGENT_CONF_FILE);
        }
        return confSource;
    }

    @Override
    protected String getContextPath() {
        return null;
    }

    static boolean useSSL() {
        // Read on every call. SSL is used only when EF_RMI_OVER_SSL is true.
        return isTrue(getProperty("EF_RMI_OVER_SSL")); //$NON-NLS-1$
    }
    
}
