package com.raldanor.acl;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Internal class used to manage ACL objects components (Members)
 */
class ACLMember extends AbstractActor {

    /**
     * Members of this type are resolved through ActorProvider by id, not by expansion.
     */
    static final String MEMBER_TYPE_ACL_ACTOR = "acl-actor";

    static final String MEMBER_TYPE_USER = "efuser";


    /**
     * Members' type
     */
    private final String type;

    /**
     * Members' expanded id
     */
    private String expandedID;

    /**
     * ACLMember type flag
     */
    private final boolean isActor;

    /**
     * Members' expander to internal Raldanor objects
     */
    private final Function<String, String> expander;


    /**
     * Constructor
     *
     * @param type Members' type
     */
    ACLMember(String type) {
        this(type, Utils::expand);
    }

    /**
     *
     * Constructor
     *
     * @param type Members' type
     * @param expander Expander to refer to internal Raldanor objects
     */
    ACLMember(String type, Function<String, String> expander) {
        this.type = type;
        this.expander = expander;
        this.isActor = MEMBER_TYPE_ACL_ACTOR.equals(type);

        if (getLog().isDebugEnabled())
            getLog().debug("type (" + type + ")");
    }

    /**
     * Set the ids of ACLmember
     *
     * @param id Requested id to assign to ACL memeber
     */
    @Override
    public void setId(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("Can not use NULL id");
        }

        // Computed before super.setId, so isComposite compares the raw id against its expansion.
        expandedID = expand(id);

        super.setId(id);
    }

    /**
     * Methods called to refer to internal Raldanor Objects
     *
     * @param id Id to expand
     * @return Expanded id
     */
    private String expand(final String id) {
        return expander.apply(id);
    }

    /**
     * Checks if the id object corresponds to expanded one
     *
     * @return True if couple id and expandedId are different : corresponding to internal objects managed by raldanor, thus needing to be parsed
                False otherwise
     */
    private boolean isComposite() {
        // Requires setId to have run first. Example: if expand returns "a, b" for this id, the
        // member is composite and members() yields a and b.
        return !id().equals(expandedID);
    }

    /**
     * Gets the instance of ActorProvider (DB of the possible objects)
     *
     * @return ActorProvider instance if it is instance of AuthorizationManagerImpl, null otherwise.
     */
    ActorProvider getActorProvider() {
        // With any other AuthorizationManager implementation, acl-actor members resolve to an
        // empty list.
        if (Utils.locate(AuthorizationManager.class) instanceof AuthorizationManagerImpl) {
            return ( (AuthorizationManagerImpl) Utils.locate(AuthorizationManager.class) )
            .getDatabase();
        } else {
            return null;
        }
    }

    /**
     * Methods to get internal objects (such as Actors). Thus they can be managed as usual ACLMember.
     *
     * @return Collection of ACLMember after parsing
     */
    @Override
    Collection<ACLMember> members() {
        // An actor member returns the referenced actor's members, or empty if the actor is
        // unknown. A composite member returns one member per token. A plain id returns empty.
        if (isActor) {
            // take ACLActor from ACLDatabase
            final ActorProvider actorProvider = getActorProvider();
            if (actorProvider!=null) {
                final ACLActor actor = actorProvider.getActor(id());
                if (actor != null) {
                    return actor.members();
                }
            }
        } else if (isComposite()) {
            // create ACLMember for each token
            final List<ACLMember> myMembers = new ArrayList<>();

            // Splits on commas, semicolons and whitespace; StringTokenizer skips empty tokens, so
            // "a,,b" gives two members.
            final StringTokenizer st = new StringTokenizer(expand(id()),
                    ",; \t\n\r\f");

            if (getLog().isDebugEnabled()) {
                getLog().debug("contains (" + st.countTokens() + ") ids");
            }
            while (st.hasMoreTokens()) {

                final String id = st.nextToken();

                // Nested members always use Utils::expand, whatever expander this instance has,
                // and each token is expanded again in setId.
                final ACLMember member = new ACLMember(type);

                member.setId(id);

                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "adding contained member (" + member + ")");
                }
                myMembers.add(member);
            }
            return myMembers;
        }

        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "ACLMember[" + id() + "]";
    }

    /**
     * Method used to get the document in xml format
     *
     * @param aclActor Load the required information for the ACL from Element
     */
    void appendXmlTo(final Element aclActor) {
        if (aclActor != null) {
            final Document document = aclActor.getOwnerDocument();
            final Element aclMember = document.createElementNS(
                    "http://www.raldanor.com/2000/RaldaNor",
                    "ef:acl-member");
            aclMember.setAttribute("type", type);
            // The XML shows the expanded value, not the raw id.
            aclMember.appendChild(document.createTextNode(expand(id())));
            aclActor.appendChild(aclMember);
        }
    }
}
