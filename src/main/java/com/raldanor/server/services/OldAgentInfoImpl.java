package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;

/**
 * Serialized agent description. Its equality depends on host, port and locality, not on the name.
 */
public class OldAgentInfoImpl implements AgentInfo{

    public static final long SUID = 7477638502565592000L;

    private static final long serialVersionUID = SUID;

    private String          name;

    //
    // This field is the name of the agent repository which
    // has defined the agent in its metadata file
    //
    private String          authority;

    /*package*/ String          host;

    /*package*/ int             port;

    private boolean         isLocal;

    private String          url;

    private String          file;

    private int             hash       = -1;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    @Override
    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Cached after first use. Host h with port 8080 gives "//h:8080". A port of -1 omits the port,
     * giving "//h".
     */
    @Override
    public String getUrl() {
        if (url == null) {
            url = "//" + host;
            if (port != -1) url += (":" + port);
        }
        return url;
    }

    @Override
    public String getFile() {
        return file;
    }

    // we check just on agent host and port (look also at hashCode)
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OldAgentInfoImpl) {
            OldAgentInfoImpl ai = (OldAgentInfoImpl) obj;
            return port == ai.port &&
                    isLocal == ai.isLocal && 
                    getUrl().equals(ai.getUrl());
        }
        return false;
    }

    // we check just on agent host and port (look also at equals)
    @Override
    public int hashCode() {
        if (hash == -1) {
            hash = getUrl().hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return "OldAgentInfo[" + getUrl() + "/" + getName() + ", isLocal=" + isLocal + ", authority=" + authority + "]";
    }

}
