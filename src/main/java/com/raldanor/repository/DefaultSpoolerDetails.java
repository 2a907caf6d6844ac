/*
 * Wraps one Spooler and exposes its properties, metadata, guests and lifetime through the
 * SpoolerDetails interface, checking the current user's rights before each change. Every mutator
 * follows the same order: lock the spooler, check write authorization, change the spooler, then
 * persist it via the located SpoolerRepository. Reads of metadata are filtered by the current
 * user's read rights. toNode renders the spooler as a namespaced XML element, and subclasses can
 * append extra children through addExtra. Identity, equality and toString all rest on the spooler
 * URI.
 */
package com.raldanor.repository;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.Spooler.Metadata;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation of Spooler Details
 */
public class DefaultSpoolerDetails implements SpoolerDetails {

	/** name of spooler element */
    private static final String EF_SPOOLER = "ef:spooler";
    /** name of uri attribute */
    private static final String URI = "uri";
    
	/** Constant <code>TYPE_SESSION="session"</code> */
	public static final String TYPE_SESSION = "session";
	/** Constant <code>TYPE_DATA="data"</code> */
	public static final String TYPE_DATA = "data";
    
    /**
     * Also serves as the lock object, so any two details objects wrapping the same Spooler
     * instance serialize their changes against each other.
     */
    private final Spooler spooler;
    
    protected DefaultSpoolerDetails(Spooler spooler) {
        if(spooler == null)
            throw new IllegalArgumentException("Null spooler");
    
        // A null URI is rejected up front because hashCode, equals and toString all dereference it
        // without further checks.
        if(spooler.getURI() == null)
            throw new IllegalArgumentException("Spooler cannot have null URI");
        
        this.spooler = spooler;

    }
    
    /**
     * <p>getLog.</p>
     *
     * @return a {@link com.raldanor.common.utils.log.Log} object.
     */
    private Log getLog() {
        // Looked up on each call from the runtime class, so a subclass logs under its own class
        // name.
        return LogFactory.getLog( getClass() );
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the URI feeds the hash, matching equals; for a URI whose hash is h the result is 31
        // * 1 + h.
        result = prime * result + spooler.getURI().hashCode();
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DefaultSpoolerDetails))
            return false;
        DefaultSpoolerDetails other = (DefaultSpoolerDetails) obj;
        
        // Two details objects are equal when their spoolers share a URI, even if they wrap
        // different Spooler instances.
        if (!spooler.getURI().equals(other.spooler.getURI()))
            return false;
        
        return true;

    }
    
    /** {@inheritDoc} */
    @Override
    public boolean checkWriteAuthorization() {
        boolean res = false;
        User user = getCurrentUser();
        
        try {
            // Signals refusal by throwing, which is turned into a false result plus a warning
            // rather than propagated to the caller.
            AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
            res = true;
        } catch(UnauthorizedOperationException e) {
            getLog().warn("user (" + user.getUsername() + ") is not authorized to modify attributes of spooler (" + spooler.getURI() + ")");
        }

        return res;
    }
    
    /**
     * <p>getCurrentUser.</p>
     *
     * @return a {@link com.raldanor.common.User} object.
     */
    private static User getCurrentUser() {
        // The user comes from the current execution context, so every authorization check depends
        // on the calling context being set.
        return ContextUtils.getContext().getUser();
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#getURI()}
     */
    @Override
    public String getUri() {
        return spooler.getURI();
    }
    
    /**
     * {@inheritDoc}
     *
     * Absolute path of the spooler working directory
     */
    @Override
    public String getPath() {
        return spooler.getWorkingDirectory().getAbsolutePath();
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#getName()}
     */
    @Override
    public String getName() {
        return spooler.getName();
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#getType()}
     */
    @Override
    public String getType() {
        return spooler.getType();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean setName(String name) {
        boolean res = false;
        // The authorization check, the change and the save all run under the spooler lock, so no
        // other locked change can slip in between.
        synchronized(spooler) {
            res = checkWriteAuthorization();
            
            if(res) {
                spooler.setName(name);
                // Persists the change immediately; a false return means nothing was changed or
                // saved.
                save();
            }
        }
        
        return res;
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#creationTime()}
     */
    @Override
    public Date getCreationTime() {
        // Builds a new Date from the spooler's millisecond value on every call.
        return new Date(spooler.creationTime());
    }
    
    /**
     * {@inheritDoc}
     *
     * Last modification time of the spooler working directory
     */
    @Override
    public Date getModificationTime() {
        return new Date(spooler.getWorkingDirectory().lastModified());
    }    

    /**
     * {@inheritDoc}
     *
     * Get expiration time
     */
    @Override
    public Date getExpirationTime() {
        // The value comes from lifeTime, and toNode only emits it when the spooler does not live
        // forever.
        return new Date(spooler.lifeTime());
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#getOwnerName()}
     */
    @Override
    public String getUser() {
        return spooler.getOwnerName();
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#livesForever()}
     */
    @Override
    public boolean livesForever() {        
        return spooler.livesForever();
    }
    
    /**
     * {@inheritDoc}
     *
     * Only the metadata readable by the current user are returned.
     */
    @Override
    public Map<String, String> getAllMetadata() {
        Map<String, String> metadataMap = new HashMap<String, String>();
        
        synchronized(spooler) {
            // Only entries the current user may read are copied, so the map can hold fewer keys
            // than the spooler actually has.
            for(Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getCurrentUser(), spooler, getLog())) {
                metadataMap.put(metadata.getKey(), metadata.getValue());
            }
        }
        return metadataMap;
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#getMetadata(String)}
     */
    @Override
    public String getMetadata(String key) {
        User user = getCurrentUser();
        
        synchronized(spooler) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpoolerMetadata(user, spooler, key);
                Metadata m = spooler.getMetadata(key);
                // Returns null both for an absent key and, below, for a refused read, so callers
                // cannot tell the two apart.
                return m == null ? null : m.getValue();
            } catch(UnauthorizedOperationException e) {
                getLog().warn("user (" + user.getUsername() + ") is not authorized to read metadata for spooler (" + key + ")");
                return null;
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean setMetadata(String key, String value) {
        // Delegates with no visibility restriction.
        return setMetadata(key, value, null);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean setMetadata(String key, String value, String restrictVisibilityTo) {
        boolean res;
        synchronized(spooler) {
            res = checkWriteAuthorization();
            
            if(res) {
                // The visibility string is handed to Metadata as given; an unauthorized caller
                // never reaches this point.
                Metadata metadata = new Metadata(key, value, restrictVisibilityTo);
                spooler.setMetadata(metadata);
                save();
            }
        }
        
        return res;
    }
    
    /**
     * {@inheritDoc}
     *
     * {@link Spooler#removeMetadata(String)}
     */
    @Override
    public boolean removeMetadata(String key) {
        boolean res;
        synchronized(spooler) {
            res = checkWriteAuthorization();
            
            if(res) {
                spooler.removeMetadata(key);
                save();
            }
        }
        
        return res;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean setMetadata(Map<String,String> metadata) {
        boolean res;
        
        synchronized(spooler) {
            res = checkWriteAuthorization();
            
            if(res) {
                // Each entry goes through the two-argument spooler setter, so no visibility
                // restriction is applied here.
                for(Map.Entry<String,String> entry : metadata.entrySet()) {
                    spooler.setMetadata(entry.getKey(), entry.getValue());
                }
                // One save covers the whole batch; an empty map still triggers a single save when
                // the user is authorized.
                save();
            }
        }
        
        return res;
    }
    
    /**
     * <p>save.</p>
     */
    private void save() {
        repository().update(spooler);
    }
    
    /**
     * {@inheritDoc}
     *
     * Remove spooler
     */
    @Override
    public boolean destroy() {
        synchronized(spooler) {
            boolean res = checkWriteAuthorization();
            
            if(res) {
                try {
                    // The result is whatever the repository reports; a ServiceExecuteException
                    // becomes false with a logged warning.
                    return repository().delete(spooler);
                } catch(ServiceExecuteException sse) {
                    getLog().warn(String.format("RemoveSpoolerService failed on spooler (%s)", spooler.getURI()), sse);
                    return false;
                }
            } else {
                return res;
            }
        }
    }
    
    /**
     * <p>repository.</p>
     *
     * @return a {@link com.raldanor.common.service.SpoolerRepository} object.
     */
    private SpoolerRepository repository() {
        // The repository is located on every call rather than cached in a field.
        return Utils.locate(SpoolerRepository.class);
    }
    
    /**
     * <p>toString.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String toString() {
        return getUri();
    }

    /**
     * <p>setTTL.</p>
     *
     * @param ttl a {@link java.lang.String} object.
     * @return a boolean.
     */
    @Override
    public boolean setTTL(String ttl) {

        boolean res;
        synchronized(spooler) {
            res = checkWriteAuthorization();
            
            if(res) {
                // The TTL string is converted by TTL.getTime before being handed to the spooler.
                spooler.setTTL(TTL.getTime(ttl));
                save();
            }
        }
        
        return res;
    }
    

    /**
     * <p>extendOrReplaceTTL.</p>
     *
     * @param ttl a {@link java.lang.String} object.
     * @return a boolean.
     */
    @Override
    public boolean extendOrReplaceTTL(String  ttl) {
        
        boolean res;
        synchronized(spooler) {
            res = checkWriteAuthorization();
            
            if(res) {
              // Whether the current lifetime is extended or replaced is decided inside the
              // spooler.
              spooler.extendOrReplaceTTL(TTL.getTime(ttl));
                save();
            }
        }
        
        return res;
    }
    
    /** {@inheritDoc} */
    @Override
    public Element toNode() throws DOMException {
        // Creates a fresh document so the element has an owner; the element is attached as that
        // document's root before being returned.
        DocParser docParser = Utils.locate(DocParser.class);
        Document doc = docParser.newDocument();
        
        Element element = toNode(doc);
        
        doc.appendChild(element);
        
        return element;
    }
    
    /** {@inheritDoc} */
    @Override
    public Element toNode(Document doc) throws DOMException {
        Element element;
        
        synchronized(spooler) {
            // Children are appended in a fixed order: name, owner, optional guests, creation time,
            // last-modified time, optional expiration time, readable metadata, then anything
            // addExtra adds.
            element = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_SPOOLER);
            element.setAttribute(URI, getUri());
            
            Element tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:name");
            tmpEl.setTextContent(getName());
            element.appendChild(tmpEl);

            tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:owner");
            tmpEl.setTextContent(getUser());
            element.appendChild(tmpEl);

            Set<SpoolerGuest> guests = spooler.getGuests();
            
            // The guests wrapper is written only when there is at least one guest, so an empty set
            // produces no element.
            if (!guests.isEmpty()) {                
                tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:guests");                
                for (SpoolerGuest guest : spooler.getGuests()) {
                    Element guestEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:guest");
                    // The guest id becomes the text, and each entry of the guest's attribute map
                    // becomes an XML attribute of the same name.
                    guestEl.setTextContent(guest.getId());                    
                    Set<Entry<String, String>> entrySet = guest.getAttributes().entrySet();
                    for (Entry<String, String> entry : entrySet) {
                        guestEl.setAttribute(entry.getKey(), entry.getValue());
                    }
                    tmpEl.appendChild(guestEl);
                }
                element.appendChild(tmpEl);
            }

            tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:creation-time");
            // Dates are written as RFC 3339 strings.
            tmpEl.setTextContent(DateFormatter.formatDateAsRFC3339(getCreationTime()));
            element.appendChild(tmpEl);

            tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:last-modified-time");
            tmpEl.setTextContent(DateFormatter.formatDateAsRFC3339(getModificationTime()));
            element.appendChild(tmpEl);

            // Expiration date, if it set.
            if (!livesForever()) {
                tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:expiration-time");
                tmpEl.setTextContent(DateFormatter.formatDateAsRFC3339(getExpirationTime()));
                element.appendChild(tmpEl);
            }
           
            // Metadata is filtered by the current user's read rights, so two users can get
            // different XML for the same spooler.
            addMetadataElement(doc, element);           
            // Runs last and still inside the lock, so subclass additions follow all standard
            // children.
            addExtra(doc, element);
        }
        return element;
    }

    /**
     * <p>addExtra.</p>
     *
     * @param doc a {@link org.w3c.dom.Document} object.
     * @param element a {@link org.w3c.dom.Element} object.
     */
    protected void addExtra(Document doc, Element element){
    }
    
    /**
     * <p>addMetadataElement.</p>
     *
     * @param doc a {@link org.w3c.dom.Document} object.
     * @param element a {@link org.w3c.dom.Element} object.
     */
    private void addMetadataElement(Document doc, Element element) {
        // Called from toNode while the spooler lock is already held.
        for(Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getCurrentUser(), spooler, getLog())) {
            Element metadataElement = createTag(doc, metadata);
            element.appendChild(metadataElement);
        }
    }
    
    /**
     * <p>createTag.</p>
     *
     * @param doc a {@link org.w3c.dom.Document} object.
     * @param metadata a {@link com.raldanor.common.service.Spooler.Metadata} object.
     * @return a {@link org.w3c.dom.Element} object.
     */
    private static Element createTag(Document doc, Metadata metadata) {
        Element metadataElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:metadata");
        
        // The metadata key goes into the attribute named "attribute", and the value becomes the
        // element text.
        metadataElement.setAttribute("attribute", metadata.getKey());
    
        // Visibility groups are joined with commas, so groups g1 and g2 give "g1,g2"; with no
        // groups the attribute is omitted.
        if (!metadata.getVisibilityGroups().isEmpty()) {
            metadataElement.setAttribute("restrict-visibility-to",
                    StringUtils.join(metadata.getVisibilityGroups(), ","));
        }
        
        metadataElement.setTextContent(metadata.getValue());
    
        return metadataElement;
    }

    /** {@inheritDoc} */
    @Override
    public boolean setGroupGuests(String group, String... usernames) {

        // Each username maps to a null value, and a repeated name collapses into one key; ("grp",
        // "u1", "u2") yields {u1=null, u2=null}.
        Map<String, String> usersMap = new HashMap<String, String>();
        for (String username : usernames) {
            usersMap.put(username, null);

        }
        // An empty varargs array still passes an empty map on to the spooler.
        return setGroupGuests(group, usersMap);
    }

    /** {@inheritDoc} */
    @Override
    public boolean setGroupGuests(String group, Map<String, String> users) {
        boolean res;
        synchronized (spooler) {
            res = checkWriteAuthorization();

            if (res) {
                // The spooler decides how the group's guest list is replaced or merged with this
                // map.
                spooler.setGroupGuests(group, users);
                save();
            }
        }

        return res;
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getGuestUsers() {
        Set<String> guests = new HashSet<String>();
        // Read without taking the spooler lock; only guest ids are copied into a new set.
        Set<SpoolerGuest> spoolerGuests = spooler.getGuests();
        for (SpoolerGuest spoolerGuest : spoolerGuests) {
            guests.add(spoolerGuest.getId());
        }
        return guests;
    }

    /** {@inheritDoc} */
    @Override
    public Set<SpoolerGuest> getGuests() {
        return spooler.getGuests();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isData() {
        String type = getType();
        // A type of "data" or any type that Utils.isVoid treats as void counts as data, so
        // "session" gives false.
        return TYPE_DATA.equals(type) || Utils.isVoid(type);
    }
    
    @Override
    public void refresh(){
        // Delegates without locking, authorization or saving.
        spooler.refresh();
    }
}
