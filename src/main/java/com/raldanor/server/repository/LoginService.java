/*
 * Builds a service request that runs a login command as the given user. The constructor fixes the
 * URI, action and attributes, then fills environment variables from the root paths and, when the
 * context holds a servlet request, from that request. The action is the inner LoginActionInfo that
 * createAction supplies: an "os" submit with XML output whose command is filled in lazily, only
 * when the ON_AGENT_SIDE attribute is set, with the ef.login script under the root's plugins
 * directory.
 */
package com.raldanor.server.repository;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class LoginService extends BaseService {

    /**
     * Computed once when the class loads, joining the root with the platform separator, e.g.
     * root/plugins/ef/bin/ef.login on Unix.
     */
    private static final String EF_LOGIN_COMMAND =
            Utils.getEfRoot()
            + File.separator + "plugins"
            + File.separator + "ef"
            + File.separator + "bin"
            + File.separator + "ef.login";


    public LoginService(final User user) {

        if (user == null) {
            // A null user is rejected before any state is set on the service.
            throw new IllegalArgumentException("Null user");
        }
        setUser(user);
        setSpooler(null);
        setURI("//com.raldanor.system/ef.login");
        setAction(action());

        setAttribute("AVOID_CHANGE_OWNERSHIP", Boolean.TRUE);
        setAttribute("AVOID_CHMOD", Boolean.TRUE);
        setAttribute("EF_VERSION", Version.VERSION);
        setDefaultVariables();
    }

    private void setDefaultVariables() {
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());

        // Outside a servlet request this is null, and only the four root variables above are set.
        final HttpServletRequest request = ContextUtils.getContext().getRequest();

        if (request != null) {
            // getSession(false) never creates a session, so EF_SESSION is set only when one
            // already exists.
            if (request.getSession(false) != null) {
                setEnv("EF_SESSION", request.getSession(false).getId());
            }
            setEnv("REQUEST_URL", request.getRequestURL().toString());
            setEnv("PATH_TRANSLATED", ServerUtils.getFileFromRequest(request).replace("\\", "/"));
            final String remoteAddr = request.getRemoteAddr();
            setEnv("REMOTE_HOST", remoteAddr);
            setEnv("REMOTE_ADDR", remoteAddr);
            setEnv("QUERY_STRING", request.getQueryString());
            setEnv("HTTP_REFERER", request.getHeader("referer"));
        }
    }

    @Override
    protected ActionInfo createAction() {
        return new LoginActionInfo();
    }

    private class LoginActionInfo
    extends BaseActionInfo {
        private String itsCommand;

        public LoginActionInfo() {
            super("submit", "os", null, "sh", null);
            setOutputType("text/xml");
        }

        @Override
        public String command() {
            // The command stays unset unless ON_AGENT_SIDE is present; once filled, the cached
            // value is returned on later calls without being checked again.
            if (LoginService.this.getAttribute("ON_AGENT_SIDE") != null && Utils.isVoid(itsCommand)) {
                itsCommand = EF_LOGIN_COMMAND;
            }
            return itsCommand;
        }

    } // class LoginActionInfo

} // class LoginService
