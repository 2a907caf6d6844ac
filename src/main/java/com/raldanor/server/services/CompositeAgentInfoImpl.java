package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.utils.LoadBalancePolicy;
import com.raldanor.common.utils.LoadBalancePolicyFactory;
import com.raldanor.common.utils.ResourcePool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements information about an RaldaNor agent available
 * at several locations, chosen through a load balance policy.
 */
class CompositeAgentInfoImpl
extends AgentInfoImpl
implements CompositeAgentInfo, ResourcePool {


    /** A pool of underlying [host:port] instances. */
    private final List<Object> agentImplList = new ArrayList<Object>();

    /** Load Balance Policy for this instance. */
    private final LoadBalancePolicy lbp;

    /** Manual policy cursor. Index of current element. */
    private int cursor = -1;

    /** true if no ef:location elements were found. */
    private boolean isLocal = false;

    /**
     * -1 means the hash has not been computed yet. A real hash of -1 is simply recomputed each
     * time, with the same result.
     */
    private int hash = -1;


    /**
     * Constructor.
     */
    CompositeAgentInfoImpl(final Element elem,
            final String name,
            final String authority,
            final String file) {
        // The superclass gets no host or port. URLs come from the location chosen by the policy.
        super(name, authority, file);

        // A missing policy attribute reaches the factory as "".
        this.lbp = LoadBalancePolicyFactory.getPolicy(elem
                .getAttribute("policy"));

        // create each single agentInfo and fill the queue...
        NodeList locationNodes = elem.getElementsByTagName("ef:location");
        // With no ef:location, a single local entry is created and isLocal reports true.
        if (locationNodes == null || locationNodes.getLength() == 0) {
            this.isLocal = true;
            this.agentImplList.add(new AgentInfoImpl(name, authority, file));
        } else {
            for (int i = 0, length = locationNodes.getLength(); i < length; ++i) {
                // Every location entry inherits the composite's name, authority and file.
                this.agentImplList.add(new AgentInfoImpl((Element) locationNodes
                        .item(i), name, authority, file));
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocal() {
        return this.isLocal;
    }

    /**
     * get the (host:port) by taking into account the load balance policy.
     */
    @Override
    public String getUrl() {
        // Each call may pick a different location, so this URL is not cached the way the
        // superclass caches its own.
        return ((AgentInfo) this.lbp.chooseResource(this)).getUrl();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getNextUrl() {
        return ((AgentInfo) this.lbp.getNext(this)).getUrl();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setCursor(final int index) {
        // The cursor belongs to the load balance policy and starts at -1, before any choice.
        this.cursor = index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCursor() {
        return this.cursor;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return this.agentImplList.size();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> getResourceList() {
        // Returns the live list that the policy selects from.
        return this.agentImplList;
    }


    /**
     * compares this object to his argument.
     * Returns true if, and only if, this object and his argument are defined
     * relative to the same list of agent service.
     *
     * @param obj The other object.
     * @return {@code true} if this object is the same as the
     * {@code obj} argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof CompositeAgentInfoImpl) {
            CompositeAgentInfoImpl caii = (CompositeAgentInfoImpl) obj;
            return this.getResourceList().equals(caii.getResourceList());
        }
        return false;
    }


    @Override
    public int hashCode() {
        // Concatenates the location URLs in list order, e.g. "//a:1//b:2", and hashes the result.
        // The list is fixed after construction, so the hash is cached.
        if (this.hash == -1) {
            StringBuilder allUrls = new StringBuilder("");
            for (Object object : this.getResourceList()) {
                allUrls.append(((AgentInfo) object).getUrl());
            }
            this.hash = allUrls.toString().hashCode();
        }
        return this.hash;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("CompositeAgentInfo[");
        final Iterator<Object> iterator = this.getResourceList().iterator();
        while (iterator.hasNext()) {
            sb.append(((AgentInfo) iterator.next()).toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
