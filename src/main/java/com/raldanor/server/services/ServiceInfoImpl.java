package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Internal implementation class. 
 * It is used to store extracted XML information about a service.
 */
class ServiceInfoImpl implements ServiceInfo
{
    private static final long serialVersionUID = 3913647556639334381L;
        
    private final String file;
    private final String agentId;
    private final String serviceId;
    private final String name;
    private final String authority;
    private final long ttl;
    private long accessTime;
    private SpoolerInfoImpl spooler;
    private final Map<String, OptionInfo> options;
    private final Map<String, MetadataInfo> metadata;
    private final Map<String, ActionInfo> actions;
    private ApplyACLInfo[] infos;
        
    /**
     * Service info implementation constructor
     *
     * @param file service file
     * @param agentId the agent id or {@code null}
     * @param spoolerInfo the spooler info
     * @param element DOM node
     */
    ServiceInfoImpl (String file, String agentId,
        SpoolerInfoImpl spoolerInfo, Element element) 
    {
        // setSpooler must run before any option is added, since checkSpoolerTTL reads the spooler.
        this.file = file;
        this.agentId = agentId;
        setSpooler(spoolerInfo);
        this.serviceId = element.getAttribute("id");
        this.authority = element.getAttribute("authority");
        String ttl = element.getAttribute("ttl");
        // A void ttl gives 0, which makes canLive alternate: true on one call, false on the next.
        this.ttl = Utils.isVoid(ttl) ? 0 : TTL.getTime(ttl);
        this.accessTime = 0;
        this.options = new HashMap<String, OptionInfo>();
        this.metadata = new HashMap<String, MetadataInfo>();
        this.actions = new HashMap<String, ActionInfo>();

        // Takes the text of the first ef:name anywhere below the element, or null when there is
        // none.
        NodeList elementList = element.getElementsByTagName("ef:name");
        if( elementList != null && elementList.getLength() > 0 )  {
            this.name = elementList.item(0).getTextContent();
        } else {
            this.name = null;
        }

        setApplyACLInfo(element);
    }

    public Iterator<ActionInfo> actions() {
    return this.actions.values().iterator();
  }

    public int getActionsSize() {
      return this.actions.size();
    }

    /**
     * Add a new action object to the internal pool
     * 
     * @param action the action to add
     * 
     * @throws DuplicateActionException if another action with
     *         same id is in the pool
     */
    public void add(ActionInfo action)
    {
        // Null is ignored. A second action with the same name throws and leaves the first in
        // place.
        if (action != null) {
            if (this.actions.containsKey(action.name())) {
                throw new DuplicateActionException(getServiceId(), action);
            }
            this.actions.put(action.name(), action);
        }
    }
        
    /**
     * Add a new option definition to the internal pool
     * 
     * @param option the option definition
     * 
     * @throws DuplicateOptionException if another option with
     *         same id is in the pool
     */
    public void add (OptionInfo option) {
        // All checks run before the put, so a rejected option is never stored. A duplicate name is
        // reported as a duplicate even if the name is also invalid. An upload option may lower the
        // spooler TTL as a side effect.
        if (option != null) {

            // Check for duplicates
            boolean canAdd = !this.options.containsKey(option.name());
            if (!canAdd) {
                throw new DuplicateOptionException(getServiceId(), option);
            }

            // check for invalid name
            if (!Utils.isValidPropertyName(option.name())) {
                throw new InvalidOptionNameException(getServiceId(), option);
            }

            checkSpoolerTTL(option);

            this.options.put(option.name(), option);
        }
    }

    /**
      * Add a new metadata definition to the internal pool
    *
    * @param metadataInfo metadata definition
    *
    * @throws DuplicateMetadataException if another metadatum with
    *         same id is in the pool
    */
    public void add (MetadataInfo metadataInfo) {
        // Same rules as for options, keyed by attribute(), with no spooler TTL check.
        if (metadataInfo != null) {

            // Check for duplicates
        boolean canAdd = !this.metadata.containsKey(metadataInfo.attribute());
            if (!canAdd) {
                throw new DuplicateMetadataException(getServiceId(), metadataInfo);
            }

        // Check for invalid name
          if (!Utils.isValidPropertyName(metadataInfo.attribute())) {
              throw new InvalidMetadataNameException(getServiceId(), metadataInfo);
            }

        this.metadata.put(metadataInfo.attribute(), metadataInfo);
        }
    }
        
    /**
     * Only the types "file", "mfu" and "textfile" count, compared exactly. A TTL of -1 with such
     * an option is reset to 0 and logged, not thrown.
     */
    private void checkSpoolerTTL (OptionInfo option) {

        // If required spooler TTL is "-1", no file or textfile upload is allowed:
        // the TTL is reset to 0
        if (this.spooler.timeToLive() == -1 && (isFileUpload(option) || isTextFile(option) ) ) {
            resetSpoolerTTL(option);
        }
    }

    private void resetSpoolerTTL(OptionInfo option) {
      spooler.resetTTL(0);
      if(getLog().isErrorEnabled()) {
            getLog().error("Parameter (id: " + option.name() + ") inside service (id: " + getServiceId() + ") contained in SDF (path: " + getFile() + ") is a file upload type or a textfile."
        + " File uploads and textfile are forbidden when spooler TTL is -1. EF Portal has updated the spooler TTL to zero for you, please correct this error");
      }
    }

    private static boolean isFileUpload(OptionInfo option) {
        String type = option.type();
        return type.equals("file") || type.equals("mfu");
    }


    private static boolean isTextFile(OptionInfo option) {
        return option.type().equals("textfile");
    }
        
    /**
     * @see com.raldanor.common.service.ServiceInfo#applyACLInfo()
     */
    public ApplyACLInfo[] applyACLInfo() {
        return this.infos;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#canLive()
     */
    public boolean canLive() {

        // The first call starts a window and returns true. Later calls return true while less than
        // ttl milliseconds have passed. An expired call returns false and clears the start, so the
        // next call opens a new window. Example with ttl 60000: calls at 0 s, 30 s, 61 s and 62 s
        // return true, true, false, true.
        if (this.accessTime == 0) {
            this.accessTime = System.currentTimeMillis();
            return true;
        }

        boolean canLive = 
            (System.currentTimeMillis() - this.accessTime) < this.ttl;

        if (!canLive) {
            this.accessTime = 0;
        }

        return canLive;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getAction(java.lang.String)
     */
    public ActionInfo getAction(String name) {
        return this.actions.get(name);
    }
        
    /**
     * @see com.raldanor.common.service.ServiceInfo#getAgentId()
     */
    public String getAgentId() {
        return this.agentId;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getAuthority()
     */
    public String getAuthority() {
        return this.authority;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getFile()
     */
    public String getFile() {
        return this.file;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getServiceId()
     */
    public String getServiceId() {
        return this.serviceId;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getName()
     */
    public String getName() {
        return this.name;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getSpooler()
     */
    public SpoolerInfo getSpooler() {
        return this.spooler;
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#getURI()
     */
    public String getURI() {
        return getURI(this.agentId, this.serviceId);
    }


    /**
     * @see com.raldanor.common.service.ServiceInfo#options()
     */
    public Iterator<OptionInfo> options() {
        return this.options.values().iterator();
    }
    
    /**
     * @see com.raldanor.common.service.ServiceInfo#getOption(
     * java.lang.String)
     */
    public OptionInfo getOption(String name) {
        return this.options.get(name);
    }
    
    /**
     * @see com.raldanor.common.service.ServiceInfo#metadata()
    */
    public Iterator<MetadataInfo> metadata() {
      return this.metadata.values().iterator();
    }
    
    /**
     * @see com.raldanor.common.service.ServiceInfo#getMetadata(java.lang.String)
     */
    public MetadataInfo getMetadata(String name) {
      return this.metadata.get(name);
    }
    
    /**
     * Sets the spooler info.
     *
     * @param spooler the spooler info
     */
    public void setSpooler(SpoolerInfo spooler) {
        // The cast throws ClassCastException for any other SpoolerInfo implementation; null
        // passes.
        this.spooler = (SpoolerInfoImpl) spooler;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("ServiceInfo[");
        builder.append("id=");
        builder.append(this.serviceId);
        builder.append(", authority=");
        builder.append(this.authority);
        builder.append("]");

        return builder.toString();
    }

    /**
     * @see com.raldanor.common.service.ServiceInfo#TTL()
     */
    public long TTL() {
        return this.ttl;
    }
        
    /**
     *  Internal use only. Returns the service URI for a given agent id and 
     *  service id.
     *
     * @param agent an agent id or {@code null}
     * @param service a service id or {@code null}
     * 
     * @return the URI string "//agent/service" where "*" are used for
     *               void agent and/or service ids.
     */
    private static String getURI (String agent, String service) {
        return "//" + (agent == null ? "*" : agent) +
            "/" + (service == null ? "*" : service);
    }

    /**
     * Collects every ACL-bearing ancestor nearest first, then reverses the list so the array runs
     * from outermost to innermost. An element with none gets an empty array.
     */
    private void setApplyACLInfo (Element element) {
        List<ApplyACLInfo> list = new ArrayList<ApplyACLInfo>();
        for (Node parent = element.getParentNode(); parent != null; parent = parent.getParentNode()) {
            if (parent.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) parent;            
                if (ApplyACLInfo.isACLable(e.getTagName())) {
                    ApplyACLInfo info = new ApplyACLInfo(e);
                    info.setSource(this.file);
                    list.add(info);
                }
            }
        }
        
        Collections.reverse(list);
        this.infos = list.toArray(new ApplyACLInfo[list.size()]);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        // Equality and hash use only the URI built from agent and service id; options, actions and
        // metadata are ignored.
        boolean equals = false;
        if (object instanceof ServiceInfo) {
            ServiceInfo other = (ServiceInfo) object;
            equals = this.getURI().equals(other.getURI());
        }
        return equals;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.getURI().hashCode();
    }
        
    private Log getLog()
    {
        return LogFactory.getLog(this.getClass());
    }
}
