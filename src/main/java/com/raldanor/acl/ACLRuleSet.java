/*
 * Registers the Digester rules that turn each acl element of an authorization file into an ACL
 * with its description, priority, allowed and denied actors, their conditions and their action
 * lists. Allow and deny sections use the same rule shapes. Action lists are accepted both directly
 * under actor and inside an action-list element.
 */
package com.raldanor.acl;

import com.raldanor.acl.condition.Condition;
import com.raldanor.acl.condition.ConditionContainer;
import com.raldanor.acl.condition.ConditionRule;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;

/**
 * Class used to group together ACL internal rules
 */
class ACLRuleSet extends RuleSetBase {
    private static final String PREFIX = "authorization/acl-list/";

    private static final String ACL = "authorization/acl-list/acl";

    private static final String INFO = "authorization/acl-list/acl/info";

    private static final String ACL_PRIORITY = "authorization/acl-list/acl/acl-priority";

    private static final String ACL_ALLOW_ACTOR = "authorization/acl-list/acl/acl-allow/actor";

    private static final String ALLOW_ACTION_LIST_OLD = "!authorization/acl-list/acl/acl-allow/actor/*";

    private static final String ALLOW_ACTION_LIST_NEW = "!authorization/acl-list/acl/acl-allow/actor/action-list/*";

    private static final String ACL_DENY_ACTOR = "authorization/acl-list/acl/acl-deny/actor";

    private static final String DENY_ACTION_LIST_NEW = "!authorization/acl-list/acl/acl-deny/actor/action-list/*";

    private static final String DENY_ACTION_LIST_OLD = "!authorization/acl-list/acl/acl-deny/actor/*";

    private static final String CONDITION_ALLOW = "authorization/acl-list/acl/acl-allow/actor/condition";

    private static final String CONDITION_ALLOW_CHILDREN = "!authorization/acl-list/acl/acl-allow/actor/condition/*";

    private static final String CONDITION_DENY = "authorization/acl-list/acl/acl-deny/actor/condition";

    private static final String CONDITION_DENY_CHILDREN = "!authorization/acl-list/acl/acl-deny/actor/condition/*";

    /**
     * Stored in RuleSetBase, so Digester.addRuleSet applies these rules only to elements in that
     * namespace.
     */
    ACLRuleSet(final String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    @Override
    public void addRuleInstances(final Digester digester) {

        // ACLFactory creates the ACL and registers it with the ACLDocument at the bottom of the
        // stack.
        digester.addFactoryCreate(ACL, new ACLFactory());

        // Each call takes one argument from a child element's body text, collected by the
        // registered CallParamRule, and runs when the acl element ends.
        digester.addCallMethod(ACL, "setDescription", 1);
        digester.addCallParam(INFO, 0);

        digester.addCallMethod(ACL, "setPriority", 1);
        digester.addCallParam(ACL_PRIORITY, 0);

        digester.addRule(ACL_ALLOW_ACTOR, new PushAllowDenyActorIdRule());

        digester.addRule(ACL_DENY_ACTOR, new PushAllowDenyActorIdRule());

        // A ConditionContainer is pushed for each condition element. When the element ends, it is
        // passed to setCondition on the object beneath it on the stack.
        digester.addObjectCreate(CONDITION_ALLOW, ConditionContainer.class);
        digester.addSetNext(CONDITION_ALLOW, "setCondition", Condition.class
                .getName());

        // One ConditionRule instance serves the condition children of both allow and deny.
        Rule rule = new ConditionRule();
        digester.addRule(CONDITION_ALLOW_CHILDREN, rule);
        digester.addObjectCreate(CONDITION_DENY, ConditionContainer.class);
        digester.addSetNext(CONDITION_DENY, "setCondition", Condition.class
                .getName());

        digester.addRule(CONDITION_DENY_CHILDREN, rule);

        rule = ActionRule.newAllowRule();
        digester.addRule(ALLOW_ACTION_LIST_OLD, rule);
        digester.addRule(ALLOW_ACTION_LIST_NEW, rule);
        rule = ActionRule.newDenyRule();
        digester.addRule(DENY_ACTION_LIST_OLD, rule);
        digester.addRule(DENY_ACTION_LIST_NEW, rule);
    }
}
