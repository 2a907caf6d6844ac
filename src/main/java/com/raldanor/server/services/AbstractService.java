/*
 * Builds a service from an HTTP request in a fixed order in its constructor. It sets the user and
 * action and checks the action's execute ACL, then finds the spooler, exports its readable
 * metadata, sets the portal and request variables with the option defaults, and last applies the
 * request's option values. Each step writes into the inherited environment, and later steps use
 * what earlier ones set: the action for the output mode, the spooler for textfile options. A
 * missing or forbidden action, or any runtime exception, sets the error state with a message and
 * skips the remaining steps. Subclasses supply how parameter names and values are read.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.EmbedHttpServletRequestWrapper;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * Base of the services built from an HTTP request: it finds the action, the spooler (a new one, or the one
 * named by <code>EF_REUSE_SPOOLER</code> when the user owns it) and sets the environment: the portal variables,
 * the option defaults, then the request values of the options the user may set.
 */
abstract class AbstractService extends BaseService {

    private static final long serialVersionUID = -3014528826410932376L;

    private final transient AuthorizationManager authorizationManager;

    private transient HttpServletRequest request;

    AbstractService(SpoolerRepository spoolerRepository, AuthorizationManager authorizationManager,
                    HttpServletRequest request, ServiceInfo info) {
        super(spoolerRepository);
        this.authorizationManager = authorizationManager;
        this.request = request;
        try {
            setURI(info.getURI());
            setUser(ServerUtils.getUserFrom(request, info.getAgentId()));
            ActionInfo action = findAction(request, info);
            // With no action, or without execute rights below, the constructor returns before any
            // spooler is found or created.
            if (action == null) {
                setError(true, "No action to run in service (" + info.getURI() + ")");
                return;
            }
            if (!authorizationManager.check(action.applyACLInfo(), getUser().getUsername(), "execute")) {
                setError(true, "You are not allowed to run action (" + action.name() + ") of service (" + info.getURI() + ")");
                return;
            }
            setAction(action);
            // The spooler is set before options are applied, because textfile option values are
            // written into its working directory.
            setSpooler(findSpooler(request, info));
            setSpoolerMetadata(getSpooler());
            setDefaultParameters(request, info);
            // Request values are applied after the defaults, so an option given in the request is
            // set after its default for the same name.
            setParameters(request, info);
        } catch (RuntimeException e) {
            getLog().error("Error creating service (" + info.getURI() + ")", e);
            setError(true, e.getMessage());
        }
    }

    /**
     * @return the names of the request parameters
     */
    protected abstract Enumeration<String> findParameterNames();

    /**
     * @param name a request parameter
     * @return its values
     */
    protected abstract String[] findValues(String name);

    protected HttpServletRequest request() {
        return request;
    }

    /**
     * Lets a subclass put a wrapping request in place; request() then returns it.
     */
    protected void setRequest(EmbedHttpServletRequestWrapper request) {
        this.request = request;
    }

    private static ActionInfo findAction(HttpServletRequest request, ServiceInfo info) {
        String id = request.getParameter(ServerUtils.ACTIONID);
        // Example: for a service with a single action and no action parameter, the default ID
        // matches nothing, so the next step takes the only action. An explicit but unknown ID gets
        // no fallback and yields null.
        ActionInfo action = info.getAction(Utils.isVoid(id) ? ActionInfo.DEFAULT_ID : id);
        if (action == null && Utils.isVoid(id) && info.getActionsSize() == 1) {
            action = info.actions().next();
        }
        return action;
    }

    private Spooler findSpooler(HttpServletRequest request, ServiceInfo info) {
        Spooler spooler = spoolerRepository().getSpooler(request.getParameter(EF_REUSE_SPOOLER));
        // A reusable spooler has its agent reset from the service's spooler definition, and its
        // TTL too unless EF_RESET_SPOOLER_TTL is "false" in any case. The change is saved to the
        // repository.
        if (spoolerIsReusable(spooler)) {
            spooler.resetAgent(info.getSpooler());
            if (!"false".equalsIgnoreCase(request.getParameter(EF_RESET_SPOOLER_TTL))) {
                spooler.resetTTL(info.getSpooler());
            }
            spoolerRepository().update(spooler);
            getLog().debug("reusing spooler (" + spooler + ")");
        } else if (info.getSpooler() != null) {
            spooler = spoolerRepository().create(info.getSpooler(), getUser());
            // Marks a spooler created for this request as owned by the service; a reused one is
            // not marked.
            setAttribute(OWNS_SPOOLER, "true");
        } else {
            // A service that declares no spooler runs without one; its metadata export is skipped
            // and textfile options then store the value itself.
            spooler = null;
        }
        return spooler;
    }

    /**
     * Exports the spooler name, owner and the metadata the user can read to the environment.
     */
    protected void setSpoolerMetadata(Spooler spooler) {
        if (spooler != null) {
            setEnv(EF_SPOOLER_NAME, spooler.getName());
            setEnv(EF_SPOOLER_OWNER, spooler.getOwnerName());
            for (Spooler.Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getUser(), spooler, getLog())) {
                // Metadata whose key is not a valid property name is skipped rather than exported.
                if (Utils.isValidPropertyName(metadata.getKey())) {
                    setEnv(metadata.getKey(), metadata.getValue());
                }
            }
        }
    }

    /**
     * Sets the portal variables and the default values of the options.
     */
    protected void setDefaultParameters(HttpServletRequest request, ServiceInfo info) {
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv("EF_TEMP_ROOT", Utils.getEfTempRoot());
        setEnv("EF_LOGDIR", Utils.getLogDir().getAbsolutePath());
        setEnv("EF_THEME", Utils.getEfTheme());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
        setEnv(EF_AGENT, info.getAgentId());
        setEnv(EF_SERVICE_ID, info.getServiceId());
        setEnv(EF_SERVICE_NAME, info.getName());
        // getSession(false) returns a session only if one exists, so building a service does not
        // create one.
        if (request.getSession(false) != null) {
            setEnv(EF_SESSION, request.getSession(false).getId());
        }
        setEnv(REQUEST_URL, request.getRequestURL() != null ? request.getRequestURL().toString() : null);
        setEnv(SERVER_NAME, request.getServerName());
        setEnv(SERVER_PORT, String.valueOf(request.getServerPort()));
        setEnv(PATH_TRANSLATED, info.getFile().replace('\\', '/'));
        setEnv(QUERY_STRING, request.getQueryString());
        setEnv(HTTP_REFERER, request.getHeader("referer"));
        setEnv(REMOTE_HOST, request.getRemoteHost());
        setEnv(REMOTE_ADDR, request.getRemoteAddr());
        // Uses the action set before this method runs, which is why the constructor sets the
        // action first.
        setEnv(EF_OUTPUT_MODE, ServerUtils.getTargetOutputMode(request, action()).value());
        BrowserInfo browser = DetectBrowser.parse(request);
        setEnv(EF_BROWSER_NAME, browser.name());
        setEnv(EF_BROWSER_VERSION, browser.version());
        for (String flag : new String[] { EF_REST_REQUEST, EF_CALLSERVICE_REQUEST }) {
            if (request.getAttribute(flag) != null) {
                setEnv(flag, "true");
            }
        }
        String runAs = request.getParameter(EF_RUN_OS_ACTION_AS_USER);
        // Only a user who passes the run-as check may ask for it; a refusal is rethrown as a
        // SecurityException, which the constructor turns into an error.
        if (!Utils.isVoid(runAs)) {
            try {
                AuthorizationChecks.checkRunAsUserAuthorization(getUser());
            } catch (UnauthorizedOperationException e) {
                throw new SecurityException(e.getMessage(), e);
            }
            setEnv(EF_RUN_OS_ACTION_AS_USER, runAs);
        }
        for (Iterator<OptionInfo> it = info.options(); it.hasNext();) {
            OptionInfo option = it.next();
            // Prefix options get no default, as they stand for many parameter names rather than
            // one.
            if (option.defaultValue() != null && !"prefix".equals(option.type())) {
                setOption(option, option.name(), option.defaultValue());
            }
        }
    }

    /**
     * Sets the request values of the options the user may set; a <code>prefix</code> option takes every
     * parameter starting with its name.
     */
    protected void setParameters(HttpServletRequest request, ServiceInfo info) {
        Enumeration<String> names = findParameterNames();
        // A null enumeration is treated as no parameters.
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            OptionInfo option = findOption(info, name);
            String[] values = findValues(name);
            // For a prefix option with stripPrefix, the option name is cut off: option "FILTER_"
            // and parameter "FILTER_size" give the variable "size". Otherwise the parameter name
            // is used as is.
            String envName = option != null && option.stripPrefix() ? name.substring(option.name().length()) : name;
            // A parameter is skipped silently when it matches no option, has no values, yields an
            // invalid variable name or names an option the user may not set.
            if (option != null && values != null && Utils.isValidPropertyName(envName) && isValid(name, option)) {
                // Several values of one parameter are joined with line feeds into one value.
                String value = String.join(LF, values);
                option.validate(name, value);
                setOption(option, envName, value);
            }
        }
    }

    private static OptionInfo findOption(ServiceInfo info, String name) {
        OptionInfo option = info.getOption(name);
        // The exact option name wins. Otherwise the loop stops at the first prefix option whose
        // name starts the parameter, so with prefixes "A" and "AB" the order of the options
        // decides which one matches "ABC".
        for (Iterator<OptionInfo> it = info.options(); option == null && it.hasNext();) {
            OptionInfo candidate = it.next();
            if ("prefix".equals(candidate.type()) && name.startsWith(candidate.name())) {
                option = candidate;
            }
        }
        return option;
    }

    /**
     * @return true if the user may set the option: it is enabled and its ACL lets the user read it
     */
    protected boolean isValid(String name, OptionInfo optionInfo) {
        return !optionInfo.isDisabled()
                && authorizationManager.check(optionInfo.applyACLInfo(), getUser().getUsername(), "read");
    }

    /*
     * A textfile option's value is written to its file in the spooler, and the variable holds the file name
     */
    private void setOption(OptionInfo option, String envName, String value) {
        // The value is stored as UTF-8 in the spooler directory; an IOException is rethrown
        // unchecked so the constructor's handler catches it.
        if (option.isTextfile() && getSpooler() != null) {
            try {
                FileUtils.writeStringToFile(new File(getSpooler().getWorkingDirectory(), option.filename()), value,
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            setEnv(envName, option.filename());
        } else {
            setEnv(envName, value);
        }
    }
}
