/*
 * Stands in for a wrapped Service, passing most calls straight through, and turns the outcome of a
 * ScriptletProcess into something the wrapped service or a toNode caller can use. update reads the
 * process result once. DOM results are kept as an ef:output-rooted node, and errors with an
 * EFErrorException in their cause chain are also kept as a node. Other results and failures become
 * plain-text AgentProcess objects with an exit code, and streaming output is delegated unchanged.
 * Delimiters are switched off on the wrapped service at construction and cannot be switched back
 * on through the wrapper.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.User;
import com.raldanor.common.io.AgentProcess;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a Service, delegating to it, and translates the outcome of a
 * scriptlet process in {@link #update}.
 */
class ScriptletServiceWrapper implements Service {

    /**
     * This marker is searched for in the string form of a ScriptletError; the exit status is the
     * text between "<" and the next ">".
     */
    private static final String SCRIPTLET_EXITED_STATUS = "ScriptletExited: status<";

    static final String EF_OUTPUT = "ef:output";

    private final Service service;
    private Node node;

    ScriptletServiceWrapper(Service service) {
        if (service == null)
            throw new IllegalArgumentException("Null service");

        this.service = service;
        // Delimiters are turned off once here, and the wrapper's own delimiter setters do nothing,
        // so this setting stays in force.
        this.service.setWantsEndDelimiter(false);
        this.service.setWantsStartDelimiter(false);
    }

    //
    // Method delegation to wrapped service...
    //

    @Override
    public String URI() {
        return service.URI();
    }

    @Override
    public Object getAttribute(String key) {
        return service.getAttribute(key);
    }

    @Override
    public Properties getEnv() {
        return service.getEnv();
    }

    @Override
    public String getProperty(String key) {
        return service.getProperty(key);
    }

    @Override
    public Spooler getSpooler() {
        return service.getSpooler();
    }

    @Override
    public User getUser() {
        return service.getUser();
    }

    @Override
    public boolean hasAttribute(String key) {
        return service.hasAttribute(key);
    }

    @Override
    public boolean hasErrors() {
        return service.hasErrors();
    }

    @Override
    public String getErrorMessage() {
        return service.getErrorMessage();
    }

    @Override
    public boolean isReusable() {
        return service.isReusable();
    }

    @Override
    public void removeAttribute(String key) {
        service.removeAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        service.setAttribute(key, value);
    }

    @Override
    public void setEnv(String prop, String value) {
        service.setEnv(prop, value);
    }

    @Override
    public void setReusable(boolean isReuseable) {
        service.setReusable(isReuseable);
    }

    @Override
    public Node toNode() {
        // A node captured by update, from a DOM result or an EFErrorException, takes priority over
        // the wrapped service's own node.
        Node toNode = node;
        if (toNode == null)
            toNode = service.toNode();

        return toNode;
    }

    @Override
    public void update(Process process) {
        // Processes of any other type are ignored and are not forwarded to the wrapped service.
        if (process instanceof ScriptletProcess) {
            ScriptletProcess sp = (ScriptletProcess) process;

            String language = service.getProperty("COMMAND_TYPE");

            try {
                // Evaluation failures surface here as a ScriptletError from the runnable's
                // getValue and are handled in the catch below.
                Object theResult = sp.getResult();
                if (theResult != null) {
                    getlog().debug(String.format("scriptlet process returned result: %s - class: %s",
                                                                theResult, theResult.getClass().getName()));

                    if (isNode(theResult)) {
                        node = unwrap(theResult);
                    } else {
                        // Non-node results are reported as text with exit code 0, e.g. a result of
                        // 42 reaches the service as "42\n".
                        service.update(createStringProcess(theResult.toString(), 0));
                    }
                }
                else if (sp.isStreaming()) {
                    getlog().debug("scriptlet process is streaming output on stdout and stderr");
                    service.update(process);
                    getlog().debug("delegated streaming process to service");
                }
                else {
                    // A run that gives neither a result nor streaming output is reported as text
                    // with exit code 1.
                    service.update(createStringProcess("Did not receive output from Scriptlet URI: " + service.URI(), 1));
                }
            }
            catch (ScriptletError se) {

                EFErrorException efe = findEFErrorException(se.getCause());
                if (efe != null) {
                    node = efe.toEFError();
                }
                else if (scriptletExited(se)) {
                    String message;
                    // When the process is streaming, its stderr content becomes the message,
                    // falling back to the error text on an IOException; the exit code is parsed
                    // from the marker, e.g. "status<3>" gives 3.
                    if (sp.isStreaming()) {
                        try {
                            message = IOUtils.toString(sp.getErrorStream(), Charset.defaultCharset());
                        } catch (IOException ignored) {
                            message = extractErrorFrom(se, language);
                        }
                    } else {
                        message = extractErrorFrom(se, language);
                    }
                    service.update(createStringProcess(message, Integer.parseInt(extractExitStatus(Utils.asString(se)))));
                }
                else {
                    service.update(createStringProcess(extractErrorFrom(se, language), 1));
                }
            }
            finally {
                // The process is destroyed on every path, after its result or error has been
                // consumed.
                sp.destroy();
            }
        }
    }

    private EFErrorException findEFErrorException(Throwable cause) {
        Throwable t = cause;
        int depth = 0;

        // depth is compared before it is incremented, so the body runs for depth 0 through 9,
        // which checks at most 10 throwables.
        while (t != null && depth++ < 10) {
            if (t instanceof EFErrorException)
                return (EFErrorException) t;

            t = t.getCause();
        }

        return null;
    }

    private String extractErrorFrom(ScriptletError error, String language) {
        // For java scriptlets the full Utils.asString rendering of the error is returned; other
        // languages get only the error message.
        if (ScriptletUtils.getLanguage(language).equals("java"))
            return Utils.asString(error);
        return error.getMessage();
    }

    private String extractExitStatus(String string) {
        int index = string.indexOf(SCRIPTLET_EXITED_STATUS);
        // The search for ">" starts at the marker, so the status runs from just after "status<" to
        // the first ">" that follows; callers check scriptletExited first, so the marker is
        // present.
        return string.substring(index + SCRIPTLET_EXITED_STATUS.length(), string.indexOf(">", index));
    }

    private boolean scriptletExited(ScriptletError error) {
        return Utils.asString(error).contains(SCRIPTLET_EXITED_STATUS);
    }


    private boolean isNode(Object theResult) {
        return theResult instanceof Node;
    }

    private Node unwrap(Object theResult) {
        Node node = null;
        if (theResult instanceof Node)
            node = (Node) theResult;

        return getRealNode(node);
    }

    private Node getRealNode(Node node) {
        if (node != null) {

            // A whole Document is reduced to its root element before wrapping.
            if (node.getNodeType() == Node.DOCUMENT_NODE)
                node = ((Document) node).getDocumentElement();

            if (node != null) {
                Document document = node.getOwnerDocument();
                Node root = document.getDocumentElement();
                // If the owner document has no root yet, the node itself is made the root.
                if (root == null)
                    root = document.appendChild(node);
                // A root that is not ef:output is detached and placed under a new ef:output
                // element in the RaldaNor namespace, which becomes the root and the node returned.
                // For example, a document rooted at report ends up as ef:output containing report.
                // When the given node sits below the root, the whole root is wrapped.
                if (!EF_OUTPUT.equals(root.getNodeName())) {
                    Element output = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OUTPUT);
                    document.removeChild(root);
                    document.appendChild(output);
                    output.appendChild(root);
                    node = output;
                }
            }
        }
        return node;
    }

    private Process createStringProcess(String message, int exitCode) {
        // A trailing newline is added to every message.
        return new AgentProcess(message + "\n", exitCode);
    }

    private Log getlog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Delimiters are always disabled for the wrapped service.
     */
    @Override
    public void setWantsEndDelimiter(boolean isWanted) {
        //ignore
    }

    @Override
    public void setWantsStartDelimiter(boolean isWanted) {
        //ignore
    }

    @Override
    public boolean wantsEndDelimiter() {
        return false;
    }

    @Override
    public boolean wantsStartDelimiter() {
        return false;
    }
}
