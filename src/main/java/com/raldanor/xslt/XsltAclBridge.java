package com.raldanor.xslt;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Abstracts the logic used to process the ACL instructions
 * in the XML + XSLT UI layer.
 * 
 */
public abstract class XsltAclBridge {
    protected XsltAclBridge() {
    }

    /**
     * Returns the Log object used by this class.
     * @return the Log object used by this class
     */
    protected Log getLog() {
        // The log is resolved through getClass(), so subclasses log under their own class name.
        return LogFactory.getLog(getClass());
    }

    /**
     * Applies Access Control checks for the "read" action on specified ACL instructions.
     * 
     * @param applyACLInfo  the source instructions
     * 
     * @return true if access is granted to the current user
     */
    protected boolean check(final ApplyACLInfo applyACLInfo) {
        final String username = getUsername();
        // Only the "read" action is ever checked by this bridge.
        final String action = "read";
  
        // The username may be null when the context has no user. It is passed on as is.
        final boolean check = authorizationManager().check(applyACLInfo, username, action);

        if (getLog().isDebugEnabled()) {
            final String result = (check ? "granted" : "denied");
            getLog().debug(applyACLInfo + " " + result + " to username (" + username + ") on action (" + action + ")");
        }
        
        return check;
    }

    /**
     * Applies Access Control defined for specified DOM nodes.
     * @param document  the source XML document
     * 
     * @return the resulting XML document
     */
    protected Document applyACL(final Document document) {
       // This uses the calling plugin path, whereas the Xalan bridge tags ApplyACLInfo with the
       // current plugin path.
       return authorizationManager().applyACL(document, getUsername(), ContextUtils.getContext().getCallingPluginPath());
    }

    /**
     * Returns current user's name.
     * 
     * @return current username, or null if there is no user
     */
    protected String getUsername() {
        final User user = ContextUtils.getContext().getUser();
        
        // Null means no user is bound to the current context.
        return (user != null ? user.getUsername() : null);
    }
    
    /**
     * Returns the Authorization Manager instance.
     * 
     * @return the AuthorizationManager instance
     */
    protected AuthorizationManager authorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }
    
    /**
     * Returns the DocumentCache instance.
     * 
     * @return the DocumentCache instance
     */
    protected DocumentCache documentCache() {
        return Utils.locate(DocumentCache.class);
    }

    /**
     * Creates a document from specified file.
     * 
     * @param file  the file containing the document
     * 
     * @return a fresh copy of the document
     * @throws DocumentCreateException if the document cannot be created
     */
    protected Document createDocument(final File file) throws DocumentCreateException {
        // The absolute path is used so that relative and absolute forms of the same file resolve
        // to the same document.
        return documentCache().getDocumentClone(file.getAbsolutePath());
    }
}
