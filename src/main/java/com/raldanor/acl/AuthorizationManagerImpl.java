/*
 * Evaluates ACL decisions against an ACLDatabase and prunes ACL markup from DOM documents. For
 * checks, an ApplyACLInfo is either a plain rule or an otherwise branch. A plain rule is looked up
 * in the database and asked whether the user may do the action. An otherwise branch passes only if
 * all its parent guards pass and no sibling rule grants, and both cases recurse through
 * doCheckACL. For documents, applyACL first resolves ef:choose-acl elements and then ef:apply-acl
 * elements, keeping a granted element's children in its place and dropping the rest. The database
 * is fixed at construction and shared by all calls.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AuthorizationManagerImpl implements AuthorizationManager {
    private final ACLDatabase itsDatabase;

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public AuthorizationManagerImpl() {
        this(new ACLDatabase());
    }

    public AuthorizationManagerImpl(final ACLDatabase aclDatabase) {
        itsDatabase = aclDatabase;
    }

    public Element getAclStatus() {
        return itsDatabase.asXML();
    }

    /**
     * BEGIN and END are logged around the check even when it throws.
     */
    public boolean check(final ApplyACLInfo info, final String username, final String action) {
        getLog().debug("BEGIN");
        try {
            return doCheckACL(info, username, action);
        } finally {
            getLog().debug("END");
        }
    }

    /**
     * A null info yields true, so an absent ACL grants access; otherwise the otherwise flag picks
     * the branch.
     */
    private boolean doCheckACL(ApplyACLInfo info, String username, String action) {
        boolean doCheckACL;
        doCheckACL = true;
        if (info != null) {
            if (info.isOtherwise()) {
                doCheckACL = checkOtherwiseACL(info, username, action);
            } else {
                doCheckACL = checkApplyACL(info, username, action);
            }
        }
        return doCheckACL;
    }

    /**
     * Grants only when the parent guards pass and the sibling loop finds no granting sibling; the
     * loop ends at the first sibling that grants.
     */
    private boolean checkOtherwiseACL(ApplyACLInfo info, String username, String action) {
        boolean checkOtherwiseACL = false;
        if (info != null && info.isOtherwise()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("evaluating ef:otherwise element");
            }
            // check parent acl, if false return
            if (checkOtherwiseParents(info, username, action)) {
                // if has some ef:otherwise siblings, every sibling acl must be false
                if (!info.otherwiseSiblings().isEmpty()) {
                    Iterator<Element> iterator = info.otherwiseSiblings().iterator();
                    checkOtherwiseACL = true;
                    // sibling list must be verified until: a sibling is true or every sibling is false
                    while (iterator.hasNext() && checkOtherwiseACL) {
                        // Each sibling element is wrapped and fed back through doCheckACL, so a
                        // sibling can itself be an otherwise rule and recurse.
                        ApplyACLInfo a = new ApplyACLInfo(iterator.next());
                        boolean allow = doCheckACL(a, username, action);
                        if (allow) {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("ef:otherwise sibling (" + a + ") is granted, ACL access denied");
                            }
                            checkOtherwiseACL = false;
                        }
                    }
                }
            }
        }
        return checkOtherwiseACL;
    }

    /**
     * An empty guard list returns true. Otherwise guards are checked in order, and the first
     * refused one ends the loop with false.
     */
    private boolean checkOtherwiseParents(ApplyACLInfo info, String username, String action) {
        Iterator<Element> iterator = info.otherwiseParentGuards().iterator();
        // every parent guard must be granted to determine true value
        boolean checkOtherwiseParents = true;
        while (iterator.hasNext() && checkOtherwiseParents) {
            ApplyACLInfo a = new ApplyACLInfo(iterator.next());
            boolean allow = doCheckACL(a, username, action);
            if (!allow) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("ef:otherwise parent (" + a + ") is not granted, ACL access denied");
                }
                checkOtherwiseParents = false;
            }
        }
        return checkOtherwiseParents;
    }

    /**
     * Choose and otherwise infos never reach the database here and yield false, as does a rule
     * with no matching database entry.
     */
    private boolean checkApplyACL(ApplyACLInfo info, String username, String action) {
        boolean checkApplyACL = false;
        if (info != null && !info.isOtherwise() && !info.isChoose()) {
            final ApplyACLEvaluator evaluator = itsDatabase.select(info);
            if (getLog().isDebugEnabled()) {
                getLog().debug("info (" + info + "), username (" + username + ") and action (" + action + ") gave acl (" + evaluator + ")");
            }
            checkApplyACL = (evaluator != null && evaluator.allow(username, action));
        }
        return checkApplyACL;
    }

    /**
     * Short-circuit AND over the array: a null or empty array gives true, and evaluation stops at
     * the first false. For example, grant, refuse, grant returns false after two checks.
     */
    public boolean check(final ApplyACLInfo[] infos, final String username, final String action) {
        getLog().debug("BEGIN (Using Array)");
        boolean checkACL = true;
        try {
            if (infos != null && infos.length > 0) {
                int i = 0;
                while (i < infos.length && checkACL) {
                    checkACL = check(infos[i], username, action);
                    ++i;
                }
            }
        } finally {
            getLog().debug("END (Using Array)");
        }
        return checkACL;
    }

    /**
     * The document is changed in place and the same instance is returned. Choose elements go
     * first, so an apply-acl inside a losing branch is removed with it and never evaluated. One
     * inside a winning branch is evaluated in the second pass.
     */
    public Document applyACL(final Document document, final String username, final String pluginPath) {
        getLog().debug("BEGIN");
        removeChooseElements(document, username, pluginPath);
        removeApplyAclElements(document, username, pluginPath);
        getLog().debug("END");
        return document;
    }

    private void removeChooseElements(Document document, String username, String pluginPath) {
        // getElementsByTagName returns a live list, so each element removed from the tree also
        // leaves the list, and item(0) is the next one still present. The loop depends on every
        // pass detaching that element. Nested choose elements moved up by a winning branch are
        // picked up by later passes.
        NodeList choose = document.getElementsByTagName("ef:choose-acl");
        if (choose.getLength() > 0) {
            getLog().debug("Removing choose-acl elements from source (" + pluginPath + ")");
        }
        while (choose.getLength() > 0) {
            Element chooseElement = (Element) choose.item(0);
            ApplyACLInfo applyacl = new ApplyACLInfo(chooseElement);
            applyacl.setSource(pluginPath);

            // elements that aren't a valid choose are dropped
            if (applyacl.isChoose()) {
                evaluateChoose(username, applyacl, chooseElement);
            } else {
                removeFromParent(chooseElement);
                if(getLog().isDebugEnabled()) {
                    getLog().debug("removed wrong 'ef:choose-acl' element");
                }
            }
        }
    }

    /**
     * Every when is evaluated with the fixed action "read", and the first granted one has its
     * children spliced in place of the whole choose element. If none is granted, the otherwise
     * element's children replace it, or the choose is dropped when it has no otherwise.
     */
    private void evaluateChoose(String username, ApplyACLInfo chooseacl, Element chooseElement) {
        boolean whenSucceeded = false;
        Iterator<Node> iterator = chooseacl.chooseElements().iterator();
        // loop until a when element succeeds
        while (iterator.hasNext() && !whenSucceeded) {
            Element when = (Element) iterator.next();
            ApplyACLInfo a = new ApplyACLInfo(when);
            a.setSource(chooseacl.getSource());
            final ApplyACLEvaluator evaluator = itsDatabase.select(a);
            if ((evaluator != null) && evaluator.allow(username, "read")) {
                // Passing chooseElement both as the node to remove and as the insertion point puts
                // the branch content exactly where the choose stood.
                moveNodes(chooseElement, when.getChildNodes(), chooseElement, "apply-acl (" + chooseacl.getPattern() + ") passed");
                whenSucceeded = true;
            }
        }
        if (!whenSucceeded) {
            Element otherwise = chooseacl.otherwiseElement();
            if (otherwise != null) {
                moveNodes(chooseElement, otherwise.getChildNodes(), chooseElement,"removed ef:otherwise after inserting its children");
            } else {
                removeFromParent(chooseElement);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("removed 'ef:choose-acl' element containing no 'ef:otherwise' element");
                }
            }
        }
    }

    /**
     * An element with no parent is left as it is.
     */
    private static void removeFromParent(Element element) {
        Node parent = element.getParentNode();
        if (parent != null) {
            parent.removeChild(element);
        }
    }

    /**
     * Uses the same live-list loop as the choose pass. A missing database entry, or a deny for
     * "read", removes the element together with its content; otherwise its children are unwrapped
     * into the parent.
     */
    private void removeApplyAclElements(Document document, String username, String pluginPath) {
        NodeList acls = document.getElementsByTagName("ef:apply-acl");
        if (acls.getLength() > 0) {
            getLog().debug("Removing apply-acl elements from source (" + pluginPath + ")");
        }
        while (acls.getLength() > 0) {
            final Element applyElement = (Element) acls.item(0);
            if (getLog().isDebugEnabled()) {
                getLog().debug("checking " + applyElement.getAttribute("select") + " for user (" + username + ")");
            }
            ApplyACLInfo applyacl = new ApplyACLInfo(applyElement);
            applyacl.setSource(pluginPath);
            final ApplyACLEvaluator evaluator = itsDatabase.select(applyacl);
            if (evaluator != null) {
                if (evaluator.deny(username, "read")) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("ACL is denied. Select (" + applyElement.getAttribute("select") + ") for user (" + username + ")");
                    }
                    removeFromParent(applyElement);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("ACL is allowed. Select (" + applyElement.getAttribute("select") + ") for user (" + username + ")");
                    }
                    moveNodes(applyElement,
                            applyElement.getChildNodes(),
                            applyElement,
                            "apply-acl (" + applyacl.getPattern() + ") passed");
                }
            } else {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("ACL is null. Select (" + applyElement.getAttribute("select") + ") for user (" + username + ")");
                }
                removeFromParent(applyElement);
            }
        }
    }

    /**
     * Children are inserted last to first, each before the one inserted previously, which keeps
     * their order. For A, B, C with anchor X, the parent gets C before X, then B before C, then A
     * before B, giving A B C X. Walking backward also suits the live children list, since moving
     * item j out only shifts indices above j, which are already handled. With no parent, nothing
     * moves and nodeToRemove stays.
     */
    private void moveNodes(Node nodeToRemove, NodeList children, Node beforeNode, String message) {
        Node parent = nodeToRemove.getParentNode();
        int childLen = children.getLength();
        if (parent != null) {
            if (childLen > 0) {
                Node n;
                Node lastNode = beforeNode;
                for (int j = childLen - 1; j >= 0; j--) {
                    n = children.item(j);
                    parent.insertBefore(n, lastNode);
                    lastNode = n;
                }
            }
            parent.removeChild(nodeToRemove);
            if (getLog().isDebugEnabled()) {
                getLog().debug(message);
            }
        } else if (getLog().isDebugEnabled()) {
            getLog().debug("parent is null, childLen (" + childLen + "); couldn't do node move");
        }
    }

    /**
     * Package-private accessor for the database given at construction.
     */
    ACLDatabase getDatabase() {
        return itsDatabase;
    }

    /**
     * Shutdown goes through UserGroupManagerFactory.disposeAll and does not touch the database.
     */
    @Override
    public void shutdown() {
        UserGroupManagerFactory.disposeAll();
    }
}
