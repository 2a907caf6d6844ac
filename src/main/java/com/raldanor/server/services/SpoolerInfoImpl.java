/*
 * Holds one spooler's settings (agent name, server and agent paths, time to live, type and hidden
 * flag) and fills a default for each void input. It can be built from explicit strings, from just
 * a name and server path, or from an XML element's attributes, and all of these go through the
 * protected constructor. After construction only the time to live can change, through resetTTL.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Element;

public class SpoolerInfoImpl implements SpoolerInfo
{
    private static final long serialVersionUID = -7812084055469656230L;

    private final String serverPath;
    private final String agentPath;
    private final String agentName;
    private long         timeToLive;
    private final String type;
    private final boolean hidden;
    
    protected SpoolerInfoImpl(String agentName, String serverPath, String agentPath, String timeToLive, String type, boolean hidden)
    {
        this.agentName = agentName;
        // A void server path falls back to the EF_SPOOLER_DIR placeholder before expansion.
        serverPath = !Utils.isVoid(serverPath) ? serverPath : "${EF_SPOOLER_DIR}"; 
        this.serverPath = Utils.expand(serverPath);
        // The agent path falls back to the server path before expansion, so with both void it
        // holds the literal ${EF_SPOOLER_DIR} while serverPath holds its expansion.
        this.agentPath = Utils.isVoid(agentPath) ? serverPath : agentPath;
        // The default is 24*3600*1000 = 86,400,000 ms, one day; otherwise TTL.getTime converts the
        // text.
        this.timeToLive = Utils.isVoid(timeToLive) ? 24*3600*1000 : TTL.getTime(timeToLive);
        // The type defaults to "data", and any given type is trimmed.
        this.type = Utils.isVoid(type) ? "data" : type.trim();
        this.hidden = hidden;
    }

    SpoolerInfoImpl(String agentName, String serverPath)
    {
        this(agentName, serverPath, null, null, null, false);
    }

    SpoolerInfoImpl(String agentName, Element spooler )
    {
        // Each setting comes from the matching attribute, and hidden is false when that attribute
        // is absent.
        this( agentName, spooler.getAttribute("server"), spooler.getAttribute("agent"), spooler.getAttribute("ttl"), spooler.getAttribute("type"),
                XMLUtils.getAttributeAsBoolean(spooler, "hidden", false, null) );
    }

    @Override
    public String serverPath()
    {
        return serverPath;
    }

    @Override
    public String agentPath()
    {
        return agentPath;
    }

    @Override
    public String agentName()
    {
        return agentName;
    }

    @Override
    public long timeToLive()
    {
        return timeToLive;
    }

    @Override
    public String type()
    {
        return type;
    }

    @Override
    public boolean hidden()
    {
        return hidden;
    }

    /**
     * Overrides the time to live set at construction; only callers in this package can use it.
     */
    void resetTTL( long timeToLive )
    {
    		this.timeToLive = timeToLive;
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder()
            .append("SpoolerInfo[agentName=")
            .append( agentName() )
            .append(", agentPath=")
            .append( agentPath() )
            .append(", serverPath=")
            .append( serverPath() )
            .append(", TTL=")
            .append( timeToLive() )
            .append(", hidden=")
            .append( hidden() )
            .append(", type=")
            .append( type() )
            .append("]")
            .toString();
    }
}
