/*
 * Runs a service looked up in the service definition store as an embedded, nested request inside
 * the current request context. execute(Map) wraps the context's request with the service URI and
 * parameters; execute(HttpServletRequest) checks the call depth and spooler-removal limits, backs
 * up the original request's attributes and plugin paths, runs executeImpl, and then restores them.
 * executeImpl raises a depth counter kept as a request attribute and invokes the engine. In REST
 * output mode it also transforms the result into a document fragment and records a status code.
 * The result and status code live in instance fields, so an instance holds only the latest call's
 * outcome.
 */
package com.raldanor.common.utils;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.EmbedHttpServletRequestWrapper;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

class SimpleServiceCaller implements ServiceCaller {

    /**
     * Read by getMaxCallDepth; when the property is missing or not an integer, the limit falls
     * back to DEFAULT_MAX_CALL_DEPTH.
     */
    private static final String EF_MAX_CALL_DEPTH = "ef.max.call.depth";
    private static final String EF_SERVICE_EXECUTOR = "ef:service-executor";
    private static final String CALL_DEPTH_PROP = "call-depth";
    /**
     * Evaluates to "ef:service-executor-call-depth"; this request attribute holds the current
     * nesting level as an Integer.
     */
    private static final String CALL_DEPTH_ATTR = EF_SERVICE_EXECUTOR + "-"
            + CALL_DEPTH_PROP;
    private static final int DEFAULT_MAX_CALL_DEPTH = 6;

    /*
     * Attributes that are neither backed up nor restored around a nested call
     */
    static final HashSet<String> GLOBAL_SCOPE_ATTRIBUTES = new HashSet<String>() {
        {
            // backupAttributes skips global attributes, so restoreAttributes never writes them
            // back and changes made inside a nested call stay visible afterwards.
            add(CALL_DEPTH_ATTR);
            add("EF_REST_REQUEST");
            add("EF_SCHEDULED_REQUEST");
            add("IS_ON_SPOOLER_REMOVAL");
            add("USED_LICENSE_ID");
        }
    };

    /*
     * Those attributes that needs to be explicitly restored to null by the caller
     */
    private static final HashSet<String> LOCAL_SCOPE_ATTRIBUTES = new HashSet<String>() {
        {
            // backupAttributes seeds each of these with null and overwrites that only when the
            // request already holds a value, so a value first set by a nested call is cleared
            // afterwards; changes to them are restored without a warning.
            add("EF_SPOOLER_URI");
            add("EF_PLUGIN_PATH");
            add("add.profile");
            add("add.metadata");
        }
    };

    /**
     * Never null once construction succeeds, because the constructor throws when the store has no
     * matching service.
     */
    private final ServiceInfo serviceInfo;
    private Node result;
    /**
     * Stays 200 unless a call ends in REST output mode; otherwise it keeps the previous call's
     * value.
     */
    private int statusCode = 200;

    /**
     * Creator
     *
     * @param serviceDefinitionId The service definition id
     * @param serviceUri The service uri
     */
    public SimpleServiceCaller(final String serviceDefinitionId,
            final String serviceUri) {

        serviceInfo = Utils.locate(ServiceDefinitionStore.class).getService(serviceDefinitionId, serviceUri);

        if (serviceInfo == null) {
            String message = "The service with URI (" + serviceUri
                    + ") from sdf (" + serviceDefinitionId
                    + ") doesn't exist.";
            getLog().error(message);
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public Node getResult() {
        return result;
    }

    void setResult(Node result) {
        this.result = result;
    }

    @Override
    public ServiceCaller execute(Map<String, String[]> parameters) {
        // The wrapper is built over the current context's request with this service's URI; result
        // is overwritten even when the call is refused and yields null.
        result = execute(new EmbedHttpServletRequestWrapper(ContextUtils.getContext().getRequest(),
                this.getUri(), parameters));
        return this;
    }

    String getUri() {
        return (serviceInfo != null) ? serviceInfo.getURI() : null;
    }

    ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    Node execute(HttpServletRequest request) {
        if (serviceInfo != null) {
            /*
             * Since we'll reuse the embedded request for nested calls we must
             * go back to the original request wrapping it back after the inner
             * call.
             */
            final HttpServletRequest origRequest = ContextUtils.getContext().getRequest();
            // The checks run against the original request, whose depth attribute findCallDepth
            // sets to 0 if it is absent.
            if (canExecute(origRequest)) {
                // Before callService invocation, we need to backup request attributes
                Map<String, Object> backupAttributes = backupAttributes(origRequest);

                // The add.profile flag is always false for nested calls
                origRequest.setAttribute("add.profile", Boolean.FALSE);

                // Plugin paths are captured before FilterUtils.setPluginPath changes them for the
                // nested request, and the finally block puts them and the backed-up attributes
                // back even if executeImpl throws.
                final String callingPlugin = ContextUtils.getContext().getCallingPluginPath();
                final String pluginPath = ContextUtils.getContext().getPluginPath();
                FilterUtils.setPluginPath(request);

                try {
                    return executeImpl(request);
                } finally {
                    ContextUtils.getContext().setCallingPluginPath(
                            callingPlugin);
                    ContextUtils.getContext().setPluginPath(pluginPath);
                    restoreAttributes(origRequest, backupAttributes);
                }
            }
        }
        return null;
    }

    final Node executeImpl(HttpServletRequest request) {
        request.setAttribute("EF_CALLSERVICE_REQUEST", Boolean.TRUE);
        // The counter is raised before the engine runs and lowered in the finally block, so it
        // returns to its earlier value whether the call returns or throws.
        incrementCallDepth(request);

        try {
            String uri = getUri();
            Node resultNode = callRaldaNor(request);

            Node targetNode = OutputUtils.getResultChildNode(resultNode);
            ActionInfo actionInfo = OutputUtils.getAction(request, uri, targetNode);
            ActionInfo.OutputMode targetOutputMode = ServerUtils.getTargetOutputMode(request, actionInfo);

            // Non-REST results are returned untouched and statusCode is left unchanged.
            if (targetOutputMode != ActionInfo.OutputMode.REST) {
                return resultNode;
            }

            // statusCode is set before the transformation, so it keeps this value even if the
            // transform below fails.
            statusCode = OutputUtils.defineResponseStatusCode(targetOutputMode, targetNode);

            Map<String, Object> params = new HashMap<>();
            params.put("transformer.request", request);
            params.put("transformer.response", ContextUtils.getContext().getResponse());
            params.put("transformer.doc.in",
                    new DOMSource(OutputUtils.getOutputContentNode(OutputUtils
                            .getResultChildNode(resultNode)),
                            ServerUtils.getFileFromRequest(request)));

            Properties preferredProperties = new Properties();
            // The output method comes from the action's output type, or from text/html when no
            // action was found.
            preferredProperties.setProperty("method", XMLUtils
                    .findMethod(actionInfo != null ? actionInfo.outputType() : "text/html"));
            params.put("transformer.preferred.out.props",preferredProperties);
            // The transformer writes into this empty fragment, which becomes the returned result.
            DocumentFragment resultFragment = Utils.locate(DocParser.class).newDocument()
                                                                            .createDocumentFragment();

            DocTransformer docTransformer = Utils.locate(DocTransformer.class);
            // On any transformation failure the error is logged and the untransformed engine
            // result is returned instead.
            try {
                docTransformer.multiTransform(resultNode, params, new DOMResult(resultFragment));
            } catch (Exception e) {
                getLog().error("Applying REST transformation", e);
                return resultNode;
            }

            return resultFragment;
        } finally {
            decrementCallDepth(request);
        }
    }

    /**
     * Scheduled contexts run the URI through execute with only the request; otherwise process also
     * receives the context response and true.
     */
    Node callRaldaNor(HttpServletRequest httpServletRequest) {
        RaldaNor raldanor = Utils.locate(RaldaNor.class);

        Node resultNode;
        if (ContextUtils.getContext().isScheduledContext()) {
            resultNode = raldanor.execute(this.getUri(), httpServletRequest);
        } else {
            resultNode = raldanor.process(this.getUri(), httpServletRequest, ContextUtils.getContext().getResponse(), true);
        }
        return resultNode;
    }

    /**
     * Writes every backed-up value back, including nulls, which the servlet API treats as removing
     * the attribute; attributes first added by the nested call and absent from the backup are left
     * in place.
     */
    private static void restoreAttributes(HttpServletRequest request, Map<String, Object> backupAttributes) {
        for (Map.Entry<String, Object> entry : backupAttributes.entrySet()) {
            String name = entry.getKey();
            Object newValue = request.getAttribute(name);
            Object backupValue = entry.getValue();
            // Warns only for non-local attributes whose current value is non-null and differs from
            // the backup, for example a value "a" changed to "b" by the nested call.
            if (!LOCAL_SCOPE_ATTRIBUTES.contains(name)
                    && newValue != backupValue
                    && newValue != null
                    && !newValue.equals(backupValue)) {
                getLog().warn("Restoring request attribute (" + name + ") value (" + newValue + ")"
                        + " with backup value (" + backupValue + ").");
            }
            request.setAttribute(name, backupValue);
        }
    }

    /**
     * Builds the map that restoreAttributes replays: local-scope names with null, then every
     * current attribute except the global-scope ones, each with its value.
     */
    private static Map<String, Object> backupAttributes(HttpServletRequest request) {
        Map<String, Object> backupAttributes = new HashMap<String, Object>();
        // Set to null all local scoped attributes, so that they will be removed at the end of callService
        for (String localScopeAttr : LOCAL_SCOPE_ATTRIBUTES) {
            backupAttributes.put(localScopeAttr, null);
        }
        // Backup all non global scoped attributes so that they will be restored at the end of callService
        List<String> attributeNames =
                Collections.list(request.getAttributeNames());
        for (String name : attributeNames) {
            if (!GLOBAL_SCOPE_ATTRIBUTES.contains(name)) {
                backupAttributes.put(name, request.getAttribute(name));
            }
        }
        return backupAttributes;
    }

    /**
     * The depth limit is checked first, and the spooler rule is evaluated only when the depth is
     * within it; with the default limit of 6, depth 5 passes and depth 6 is refused.
     */
    boolean canExecute(HttpServletRequest request) {
        String errMsg = "";
        boolean canExecute = true;
        canExecute &= (findCallDepth(request) < getMaxCallDepth());
        if (!canExecute) {
            errMsg = "Call depth (" + findCallDepth(request) + ") - Max call depth (" + getMaxCallDepth() + "). ";
        } else {
            // A missing attribute parses to false, so the spooler rule applies only when the
            // attribute holds the String "true", in any case.
            final boolean isOnSpoolerRemoval = Boolean.parseBoolean((String) request
                    .getAttribute("IS_ON_SPOOLER_REMOVAL"));
            // During spooler removal, only services whose spooler time to live is negative may
            // run.
            canExecute = !isOnSpoolerRemoval
                    || this.serviceInfo.getSpooler().timeToLive() < 0L;

            if (!canExecute) {
                errMsg = "Spoolers with TTL >= 0 are not allowed during spooler removal operation. ";
            }
        }

        if (!canExecute) {
            getLog().error("The service (" + this.getUri() + ") cannot be executed. " + errMsg);
        }
        return canExecute;
    }

    /**
     * Stores 0 when no depth is recorded yet, so the first call sees depth 0.
     */
    private static int findCallDepth(HttpServletRequest request) {
        Integer callDepth = (Integer) request.getAttribute(CALL_DEPTH_ATTR);
        if (callDepth == null) {
            callDepth = Integer.valueOf(0);
            request.setAttribute(CALL_DEPTH_ATTR, callDepth);
        }
        return callDepth;
    }

    private static int getMaxCallDepth() {
        try {
            return Integer.parseInt(
                    Utils.getProperty(EF_MAX_CALL_DEPTH,
                            String.valueOf(DEFAULT_MAX_CALL_DEPTH)));
        } catch (NumberFormatException nfe) {
            return DEFAULT_MAX_CALL_DEPTH;
        }
    }

    private static void decrementCallDepth(HttpServletRequest request) {
        incrementCallDepth(request, -1);
    }

    private static void incrementCallDepth(HttpServletRequest request) {
        incrementCallDepth(request, 1);
    }

    /**
     * Expects the attribute to already hold an Integer; it adds the increment (for example 2 plus
     * -1 gives 1) and stores the new value.
     */
    private static void incrementCallDepth(HttpServletRequest request, int increment) {
        Integer callDepth = (Integer) request.getAttribute(CALL_DEPTH_ATTR);
        callDepth = callDepth + increment;
        request.setAttribute(CALL_DEPTH_ATTR, callDepth);
    }

    private static Log getLog() {
        return LogFactory.getLog(SimpleServiceCaller.class);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }
}
