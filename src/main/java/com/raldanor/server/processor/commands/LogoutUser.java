package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogoutUser
    extends AbstractCommand
{
    static private final String LOGOUT_SUCCEEDED = "The logout procedure has been successfully completed";
    static private final String LOGOUT_FAILED = "The logout procedure has failed";
    static private final String EF_LOGOUT = "ef:logout";
    static private final String AUTHORITY = "authority";
    static private final String MSG = "msg";
    static private final String USER = "user";
    static private final String LOGIN_NAME = "login-name";

    //
    // The logout command operates in two separate phases. The first phase
    // releases the authority named by each <ef:logout> tag for the current
    // user.
    //
    // The second phase is logging out of the current session and this is
    // done only if the tag names no authority or no "pending" authorities
    // are bound to the current user.
    //
    
    @Override
    public Document execute(Document doc, Map<String, Object> env)
    {
        User user = getUser(env);
        if(user != null)
        {
            if(getLog().isDebugEnabled())
            {
                getLog().debug("found user (" + user.getUsername() + ")");
            }
            //
            // retrieve several object from current environment
            //
            HttpServletRequest request = (HttpServletRequest)env.get("request");
            AuthenticationManager authenticationManager = (AuthenticationManager)env.get("authentication.manager");
            // Each ef:logout tag is handled in turn.
            for(Element tag : getTags(doc, EF_LOGOUT))
            {
                if(tag.hasAttribute(AUTHORITY))
                {
                    String authority = tag.getAttribute(AUTHORITY);
                    
                    if(getLog().isDebugEnabled())
                    {
                        getLog().debug("Logout - user (" + user.getUsername() + ") - authority (" + authority + ")");
                    }
                    //
                    // release authentication for specific user
                    //
                    authenticationManager.releaseAuthenticationFor(request, authority);
                    XMLUtils.removeNode(tag);
                }
                //
                // If no pending authorities found perform the effective logout
                //
                if(!tag.hasAttribute(AUTHORITY) || user.hasNoBindings())
                {
                    // The flag goes on the request as well as the session, because the session may
                    // not exist or is about to be invalidated.
                    request.setAttribute("LOGOUT_ALREADY_PERFORMED", Boolean.TRUE);
                    // false means no session is created here. A missing session ends in the
                    // failure message.
                    HttpSession session = request.getSession(false);
                    if(session != null)
                    {
                        // The attribute must be set before invalidate(), because setting
                        // attributes on an invalidated session throws IllegalStateException.
                        session.setAttribute("LOGOUT_ALREADY_PERFORMED", Boolean.TRUE);
                        session.invalidate();
                        if(getLog().isDebugEnabled())
                        {
                            getLog().debug("session invalidated");
                        }
                    }
                    HttpServletResponse response = (HttpServletResponse)env.get("response");
                    // Cookies are expired even when no session existed.
                    invalidateCookies(request, response);

                    // tag the <ef:logout> element with the logout message result
                    addLogoutMessage(tag, session != null, user);
                }
            }
        }
        else
        {
            if(getLog().isWarnEnabled())
            {
                getLog().warn("user is NULL!");
            }
        }
        return(doc);
    }

    private void addLogoutMessage(Element element, boolean success, User user)
    {
        element.setAttribute(MSG, success ? LOGOUT_SUCCEEDED : LOGOUT_FAILED);
        element.setAttribute(USER, user.getUsername());
        element.setAttribute(LOGIN_NAME, user.getLoginName());
    }
    
    private void invalidateCookies(HttpServletRequest request, HttpServletResponse response)
    {
        //
        // At this point all cookies currently associated with this request are
        // removed, at the next request they should disappear ...
        //
        Cookie[] cookies = request.getCookies();
        if(cookies != null)
        {
            for(Cookie c : cookies)
            {
                dumpCookie(c);
                // A max age of 0 asks the browser to delete the cookie. Cookies read from a
                // request carry no path, so the root context path is set for the deletion to match
                // the stored cookie.
                c.setMaxAge(0);
                c.setPath("/" + Utils.getRootContext());
                response.addCookie(c);
            }
        }
    }

    private void dumpCookie(Cookie c)
    {
        if(getLog().isDebugEnabled())
        {
            getLog().debug("invalidating cookie (" + c.getName() + ")");
            
            getLog().debug("domain(" + c.getDomain() + "), MaxAge(" + c.getMaxAge() + "), path(" + c.getPath() + "), version(" + c.getVersion() + ")");
        }
    }

    @Override
    public boolean requireClientSession()
    {
        // Logout needs an existing client session to act on.
        return(true);
    }
}
