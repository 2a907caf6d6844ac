package com.raldanor.acl;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RuleSetBase;

/**
 * This class handles the acl-actor-list section of the XML ACL document.
 * 
 */
class ActorRuleSet extends RuleSetBase {
    /**
     * Define the XML prelude.
     */
    private static final String PREFIX =
        "authorization/acl-actor-list/";
    /**
     * Define the XML selector for ACL actor tag.
     */
    private static final String ACL_ACTOR =
        PREFIX + "acl-actor";
    /**
     * Define the XML selector for pre-defined ACL actor tag.
     */
    private static final String LOAD_ACL_ACTORS =
        PREFIX + "acl-load-actors";
    /**
     * Define the XML selector for ACL actor info tag.
     */
    private static final String INFO =
        PREFIX + "acl-actor/info";
    /**
     * Define the XML selector for ACL actor member tag.
     */
    private static final String ACL_MEMBER =
        PREFIX + "acl-actor/acl-member";
    /**
     * Package level constructor.
     * @param namespaceURI The xml namespace for this rule set.
     */
    ActorRuleSet(final String namespaceURI) {
        super();
        // namespaceURI is the field inherited from RuleSetBase. The rules added below match only
        // elements in this namespace.
        this.namespaceURI = namespaceURI;
    }
    public void addRuleInstances(final Digester digester) {
        // read acl-load-actors tags
        digester.addFactoryCreate(LOAD_ACL_ACTORS, new LoadACLActorsFactory());
        // read the acl-actor elements
        digester.addFactoryCreate(ACL_ACTOR, new ActorFactory());
        // setDescription is called when acl-actor ends, with the body of its info child as
        // parameter 0. If there is no info child the parameter is null.
        digester.addCallMethod(ACL_ACTOR, "setDescription", 1);
        digester.addCallParam(INFO, 0);
        
        digester.addFactoryCreate(ACL_MEMBER, new MemberFactory());
        // The factory rule is registered before this one, so the new member is on top when add is
        // called on the actor beneath it.
        digester.addSetNext(ACL_MEMBER, "add");
        // With zero parameters, the body text of acl-member is passed to setId.
        digester.addCallMethod(ACL_MEMBER, "setId", 0);
    }
}
