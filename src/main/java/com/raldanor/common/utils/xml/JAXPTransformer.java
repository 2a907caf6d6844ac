/*
 * Applies XSLT stylesheets to a DOM node through JAXP, as one transform or as a chain of them. At
 * each call the "xslt.sax" property picks one of two paths: a SAX pipeline of handlers, or DOM
 * passes that each produce an intermediate tree. The params map supplies the inputs (source
 * document, servlet request and response, explicit stylesheet, output properties and XSL
 * parameters), and the code writes "content-type" back into it. Stylesheets come either from the
 * "transformer.xsl" entry or from the source's xml-stylesheet processing instructions. Each
 * transformer or handler taken from the cache gets output properties and parameters before
 * doTransform runs it, or before doTransform imports the node directly instead.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.server.utils.ServerUtils;

import java.security.CodeSource;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.utils.SystemIDResolver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This implementation uses the <em>JAXP API</em> to perform XSL transformations.
 */
public class JAXPTransformer implements DocTransformer {

    /**
     * Matched case-insensitively against processing-instruction targets in findStyleSheetPI.
     */
    private static final String STYLESHEET_PI = "xml-stylesheet";
    private static final String XHTML_PUBLIC = "-//W3C//DTD XHTML 1.0 Transitional//EN";
    private static final String XHTML_SYSTEM = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";
    /**
     * Xalan-specific output key, and it only takes effect together with INDENT set to "yes"; the
     * xhtml branch sets both.
     */
    private static final String INDENT_KEY = "{http://xml.apache.org/xalan}indent-amount";

    private final DocParser parser;
    private final SAXTransformerFactory transformerFactory;
    private final StylesheetCache stylesheetCache;
    /**
     * Only its runtime class is used, as the reference in isIdentityTransformer.
     */
    private final Transformer identityTransformer;

    @Inject
    public JAXPTransformer(final DocParser parser, SourceFactory sourceFactory, StylesheetCacheFactory factory)
            throws TransformerException {
        this.parser = parser;
        // The cast throws ClassCastException if the JAXP factory found at runtime does not support
        // SAX.
        this.transformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        // Set before the factory is handed to the cache builder.
        this.transformerFactory.setErrorListener(new DefaultErrorLogger());
        this.stylesheetCache = factory.build(transformerFactory, sourceFactory);
        // The cache is asked for a null stylesheet; that same null argument reaches the cache
        // later when a document names no stylesheet.
        this.identityTransformer = stylesheetCache.getTransformer(null);
    }

    /**
     * A fresh lookup on every call, because no logger field is kept.
     */
    private Log getLog() {
        return LogFactory.getLog(JAXPTransformer.class);
    }

    /**
     * Performs an XML transform starting from the passed document.
     */
    @Override
    public void transform(final Node doc, Map<String, Object> params, final Result result) throws Exception {
        // Rejected before any lookup, so params is not written to (for example "content-type")
        // when the call fails.
        if (result == null) {
            throw new IllegalArgumentException("Cannot apply transformation with null result.");
        }
        // Read on every call, so changing "xslt.sax" switches paths without rebuilding this
        // object.
        if (xsltIsSax()) {
            getLog().debug("Using SAX transform");
            saxTransformImpl(doc, params, result);
        } else {
            domTransformImpl(doc, params, result);
        }
    }

    private boolean xsltIsSax() {
        return Utils.isTrue(Utils.getProperty("xslt.sax", "false"));
    }

    /**
     * Performs an XML transform starting from the passed document.
     */
    @Override
    public final void multiTransform(final Node doc, Map<String, Object> params, final Result result)
            throws Exception {
        if (result == null) {
            throw new IllegalArgumentException("Cannot apply transformation with null result.");
        }
        if (xsltIsSax()) {
            getLog().debug("Using SAX multi transform");
            saxMultiTransformImpl(doc, params, result);
        } else {
            getLog().debug("Using DOM multi transform");
            domMultiTransformImpl(doc, params, result);
        }
    }

    /**
     * Each stylesheet except the last writes into a new DocumentFragment, which becomes the next
     * input; only the last writes to the caller's result. For sources A, B, C: A turns the input
     * into F1, B turns F1 into F2, and C writes F2 to result. With one source the loop does not
     * run.
     */
    private void domMultiTransformImpl(final Node doc, Map<String, Object> params, final Result result)
            throws Exception {

        DOMSource xmlSource = getXmlSource(doc, params);
        final List<Source> xslSourceList = getXslSource(params, xmlSource, true);

        // Checked only with assertions enabled; createXslSource adds a null entry when no
        // stylesheet is found, so the list is not empty on that path.
        assert !xslSourceList.isEmpty();

        for (int i = 0; i < xslSourceList.size() - 1; i++) {
            final Source xslSource = xslSourceList.get(i);
            getLog().debug("Using xslSource (" + xslSource.getSystemId() + ")");
            final Transformer transformer = createTransformer(params, xslSource);
            // A new document for each pass, so every intermediate fragment has its own owner
            // document.
            DOMResult domResult = new DOMResult(parser.newDocument().createDocumentFragment());
            doTransform(xmlSource, transformer, domResult);
            // Unlike the first input, this DOMSource carries no system ID.
            xmlSource = new DOMSource(domResult.getNode());
        }
        final Transformer transformer = createTransformer(params,
                xslSourceList.get(xslSourceList.size() - 1));
        doTransform(xmlSource, transformer, result);
    }

    private Transformer createTransformer(Map<String, Object> params, final Source xslSource)
            throws TransformerException {
        final Transformer transformer = stylesheetCache.getTransformer(xslSource);
        setTransformerParameters(params, transformer);
        return transformer;
    }

    /**
     * Compares runtime classes, not instances, against the transformer fetched in the constructor.
     */
    private boolean isIdentityTransformer(Transformer transformer) {
        return transformer.getClass() == identityTransformer.getClass();
    }

    /**
     * Direct import needs a target with an owner document, so a Document target (whose owner
     * document is null) is excluded. It also needs a source node that is not a whole Document,
     * which DOM importNode does not accept.
     */
    private boolean canImportDirectly(DOMSource xmlSource, DOMResult output) {
        final Node target = output.getNode();
        final Node node = xmlSource.getNode();
        return (target != null) && (target.getOwnerDocument() != null) && (node != null)
                && (node.getNodeType() != Node.DOCUMENT_NODE);
    }

    /**
     * Builds one streaming chain: each handler's result is the next handler, and the last writes
     * to the caller's result. A plain factory transformer replays the source DOM as SAX events
     * into the first handler. For A, B: the DOM goes into A, A into B, and B into result, with no
     * intermediate tree.
     */
    private void saxMultiTransformImpl(final Node doc, Map<String, Object> params, final Result result)
            throws Exception {

        final DOMSource xmlSource = getXmlSource(doc, params);
        final List<Source> xslSourceList = getXslSource(params, xmlSource, true);

        assert !xslSourceList.isEmpty();

        final LinkedList<TransformerHandler> handlerList = new LinkedList<TransformerHandler>();
        for (Source xslSource : xslSourceList) {
            // create a transformer to use.
            final TransformerHandler handler = createTransformerHandler(xslSource, params);
            if (!handlerList.isEmpty()) {
                // Links the previous handler to this one, so the chain order follows the list
                // order.
                handlerList.getLast().setResult(new SAXResult(handler));
            }
            handlerList.add(handler);
        }
        // Set after the loop, so only the final handler targets the caller's result.
        handlerList.getLast().setResult(result);
        // newTransformer() has no stylesheet and only copies the source into the first handler.
        doTransform(xmlSource, transformerFactory.newTransformer(), new SAXResult(handlerList.getFirst()));
    }

    private TransformerHandler createTransformerHandler(final Source xslSource, Map<String, Object> params)
            throws TransformerException {
        final TransformerHandler handler = stylesheetCache.getTransformerHandler(xslSource);
        setTransformerParameters(params, handler.getTransformer());
        return handler;
    }

    /**
     * The order matters. Media settings, which include preferred properties and the content-type
     * report, run first. Extra output properties then override them, so the content-type written
     * to params reflects values from before those overrides. Parameters come last.
     */
    private void setTransformerParameters(Map<String, Object> params, final Transformer transformer) {
        setMediaOutputProperties(params, transformer);
        setExtraOutputProperties(params, transformer);
        addExtraParameters(params, transformer);
    }

    /**
     * Only the first source is used; in single mode the list holds exactly one entry, which may be
     * null.
     */
    private void domTransformImpl(final Node doc, Map<String, Object> params, final Result result)
            throws Exception {
        final DOMSource xmlSource = getXmlSource(doc, params);
        // With isMulti false the factory chooses the stylesheet; the result is null when the
        // document names none.
        final Source xslSource = getXslSource(params, xmlSource, false).get(0);

        final Transformer transformer = createTransformer(params, xslSource);
        getLog().debug(
                "Transformer class (" + transformer.getClass() + ") - codebase (" + getCodebase(transformer.getClass())
                        + ") - output properties (" + transformer.getOutputProperties() + ")");
        doTransform(xmlSource, transformer, result);
    }

    /**
     * The same path as a one-stylesheet SAX chain: the factory's copying transformer feeds the
     * handler, and the handler writes to result.
     */
    private void saxTransformImpl(final Node doc, Map<String, Object> params, final Result result)
            throws Exception {
        final DOMSource xmlSource = getXmlSource(doc, params);
        final Source xslSource = getXslSource(params, xmlSource, false).get(0);

        final TransformerHandler handler = createTransformerHandler(xslSource, params);
        handler.setResult(result);

        getLog().debug(
                "Transformer class (" + handler.getClass() + ") - codebase (" + getCodebase(handler.getClass())
                        + ") - output properties (" + handler.getTransformer().getOutputProperties() + ")");
        doTransform(xmlSource, transformerFactory.newTransformer(), new SAXResult(handler));
    }

    /**
     * Skips the stylesheet run entirely when the output is a DOM, the transformer is of the
     * reference class and the nodes allow import.
     */
    private void doTransform(DOMSource xmlSource, Transformer transformer, final Result output)
            throws TransformerException {
        // The instanceof test comes first, so the cast in canImportDirectly runs only on a
        // DOMResult.
        if ((output instanceof DOMResult) && isIdentityTransformer(transformer)
                && canImportDirectly(xmlSource, (DOMResult) output)) {
            final DOMResult domOutput = (DOMResult) output;
            // Appends a deep copy imported into the target's document; the source node stays where
            // it is. Output properties and parameters play no part on this path.
            domOutput.getNode().appendChild(
                    domOutput.getNode().getOwnerDocument().importNode(xmlSource.getNode(), true));
        } else {
            transformer.transform(xmlSource, output);
        }
    }

    /**
     * Returns a String containing the code base for an object.
     */
    private String getCodebase(final Class<?> c) {
        final CodeSource codeSource = c.getProtectionDomain().getCodeSource();

        // The code source is null for classes with no known location, which gives "Unknown".
        return (codeSource != null) ? codeSource.getLocation().toExternalForm() : "Unknown";
    }

    /**
     * Both entries are optional; a value of another type fails with ClassCastException.
     */
    private void addExtraParameters(Map<String, Object> params, final Transformer transformer) {
        // the HttpServletRequest is optional property into map
        final HttpServletRequest request = (HttpServletRequest) params.get("transformer.request");
        // search map for optional extra XSL parameters
        final Properties xslParams = (Properties) params.get("transformer.xsl.parameters");

        addParameters(transformer, request, xslParams);
    }

    private void setExtraOutputProperties(Map<String, Object> params, final Transformer transformer) {
        // add extra output properties
        final Properties outProps = (Properties) params.get("transformer.out.props");
        if (outProps != null) {
            // stringPropertyNames also includes keys from the Properties defaults, and each one
            // overrides any value set earlier.
            for (String key : outProps.stringPropertyNames()) {
                transformer.setOutputProperty(key, outProps.getProperty(key));
            }
        }
    }

    /**
     * Sets the 'preferred' output properties on the given transformer, unless the stylesheet explicitly
     * sets them.
     * <p>
     * If the Transformer is actually a {@link TransformerImpl}, then
     * {@link TransformerImpl#getOutputPropertyNoDefault} is used to determine whether the stylesheet
     * explicitly specified the property. If the transformer is not known to be a TransformerImpl, then the
     * property is assumed not to be specified.
     */
    private void setPreferredProperties(Transformer transformer, Map<String, Object> params) {
        // A missing entry becomes an empty set, so the loop does nothing but the method fallback
        // below still runs.
        Properties preferredProps = (Properties) params.get("transformer.preferred.out.props");
        if (preferredProps == null) {
            preferredProps = new Properties();
        }
        TransformerImpl impl = null;
        if (transformer instanceof TransformerImpl) {
            impl = (TransformerImpl) transformer;
        }
        // A preferred value only fills a gap: on a Xalan transformer, keys the stylesheet sets
        // keep the stylesheet value. On other transformers every preferred key is written,
        // overwriting values set earlier by setMediaOutputProperties.
        for (String key : preferredProps.stringPropertyNames()) {
            // does the stylesheet set an explicit value for this property?
            if ((impl == null) || (impl.getOutputPropertyNoDefault(key) == null)) {
                // stylesheet does not set a value, so set our preferred value
                transformer.setOutputProperty(key, preferredProps.getProperty(key));
            }
        }
        // if there was no output method specified, specify html
        if ((impl != null) && (impl.getOutputPropertyNoDefault("method") == null)) {
            // Applies only to Xalan transformers; other implementations keep their default method.
            transformer.setOutputProperty("method", "html");
        }
    }

    /**
     * Sets the output properties derived from the requested method and publishes the resulting media type
     * and encoding to the request and response.
     */
    private void setMediaOutputProperties(Map<String, Object> params, final Transformer transformer) {
        // A null or void method skips the method-specific settings, but preferred properties and
        // the media reporting below still run.
        final String method = (String) params.get("method");
        if (!Utils.isVoid(method)) {
            transformer.setOutputProperty(OutputKeys.METHOD, method);
            // The media type follows from the method, so the response and "content-type" below
            // report it unless preferred properties replace it.
            transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, XMLUtils.findMediaType(method));
            // fine tune the output based on the method.
            if (method.equalsIgnoreCase("xhtml")) {
                // Hide all XML headers.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                // Indent with two spaces.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Relies on INDENT being "yes", which the line above sets.
                transformer.setOutputProperty(INDENT_KEY, "2");
                // Declare the XHTML 1.0 Transitional doctype.
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, XHTML_PUBLIC);
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, XHTML_SYSTEM);
            }
        }

        // Runs after the method settings; on Xalan transformers it fills only keys the stylesheet
        // leaves unset.
        setPreferredProperties(transformer, params);

        // Report the resulting media type.
        params.put("content-type", transformer.getOutputProperty(OutputKeys.MEDIA_TYPE));
        getLog().debug(
                "XSL method (" + method + ") - media-type (" + transformer.getOutputProperty(OutputKeys.MEDIA_TYPE)
                        + ")");
        // The charset attribute is set only when an encoding exists, while the response below
        // receives the encoding even when it is null.
        if (transformer.getOutputProperty(OutputKeys.ENCODING) != null) {
            final HttpServletRequest request = (HttpServletRequest) params.get("transformer.request");
            if (request != null) {
                // put the charset
                request.setAttribute("EF_CHARSET", transformer.getOutputProperty(OutputKeys.ENCODING));
            }
        }
        final HttpServletResponse response = (HttpServletResponse) params.get("transformer.response");
        if (response != null) {
            // Set the media type.
            response.setContentType(transformer.getOutputProperty(OutputKeys.MEDIA_TYPE));
            response.setCharacterEncoding(transformer.getOutputProperty(OutputKeys.ENCODING));
        }
    }

    private List<Source> getXslSource(Map<String, Object> params, final DOMSource xmlSource,
            final boolean isMulti) throws Exception {
        List<Source> listSource;
        // An explicit stylesheet skips the processing-instruction lookup and yields a one-element
        // list, even in multi mode.
        final Source xslSource = (Source) params.get("transformer.xsl");
        if (xslSource != null) {
            getLog().debug("Using XSL Source defined in param \"transformer.xsl\"");
            listSource = new ArrayList<Source>();
            listSource.add(xslSource);
        } else {
            getLog().debug("Using XSL sources referred from file (" + xmlSource.getSystemId() + ")");
            listSource = createXslSource(xmlSource, isMulti);
        }
        return listSource;
    }

    /**
     * "transformer.doc.in" wins when present, and the doc argument is then ignored. Otherwise a
     * request is required, and doc is wrapped with the request's base path as its system ID so
     * relative stylesheet hrefs resolve against it.
     */
    private DOMSource getXmlSource(Node doc, Map<String, Object> params) throws TransformerException {
        // the HttpServletRequest is optional property into map
        final HttpServletRequest request = (HttpServletRequest) params.get("transformer.request");

        final DOMSource in = (DOMSource) params.get("transformer.doc.in");

        final DOMSource xmlSource;
        if (in == null) {
            if (request == null) {
                throw new TransformerException("Input Request is necessary if Document is missing");
            }
            final String docBase = ServerUtils.getBasepath(request);
            if (getLog().isDebugEnabled()) {
                getLog().debug("docBase (" + docBase + ")");
            }
            xmlSource = new DOMSource(doc, docBase);
        } else {
            xmlSource = in;
        }
        return xmlSource;
    }

    private List<Source> createXslSource(final DOMSource source, final boolean isMulti) throws Exception {
        List<Source> listSource;
        // Multi mode scans for every matching instruction itself; single mode lets the factory
        // pick one stylesheet.
        if (isMulti) {
            // Multi Transform.
            if (getLog().isDebugEnabled()) {
                getLog().debug("finding style sheet by myself");
            }
            listSource = getAssociatedStylesheet(source);
            if (listSource.isEmpty()) {
                // A null placeholder keeps the list non-empty, so the chain runs once with a null
                // stylesheet passed to the cache.
                listSource.add(null);
                getLog().debug("document (" + source.getSystemId() + ") does not have a style sheet, giving up");
            }
        } else {
            // Single Transform.
            if (getLog().isDebugEnabled()) {
                getLog().debug("asking factory to find stylesheet");
            }
            listSource = new ArrayList<Source>();
            // The factory returns null when no suitable instruction exists, and that null is
            // passed on to the cache.
            listSource.add(transformerFactory.getAssociatedStylesheet(source, null, null, null));
        }
        return listSource;
    }

    /**
     * this method provides a list of:<br>
     * a. all URLs referenced by the "xml-stylesheet" processing instructions (alternate or primary) b. no URL
     * is present if no "xml-stylesheet" is present in xml file
     * 
     * @param source
     * @return A list of Sources.
     * @throws Exception
     */
    private List<Source> getAssociatedStylesheet(final DOMSource source) throws Exception {
        List<Source> result = new ArrayList<Source>();

        final List<XMLStylesheetProcessingInstructionWrapper> pis = findStyleSheetPI(source);

        // Null signals that no xml-stylesheet instruction was found, giving an empty list that
        // createXslSource then pads.
        if (pis == null) {
            return result;
        }
        // A factory URI resolver takes precedence; without one, each href is made absolute against
        // the document's system ID and opened as a SAXSource.
        final URIResolver resolver = transformerFactory.getURIResolver();
        for (XMLStylesheetProcessingInstructionWrapper pi : pis) {
            try {
                if (resolver != null) {
                    result.add(resolver.resolve(pi.getHref(), source.getSystemId()));
                } else {
                    final String href = SystemIDResolver.getAbsoluteURI(pi.getHref(), source.getSystemId());
                    result.add(new SAXSource(new InputSource(href)));
                }
            } catch (TransformerException te) {
                // Resolution failures stop the whole list and leave as SAXException, through the
                // callers' throws Exception.
                throw new SAXException(te);
            }
        }
        return result;
    }

    /**
     * Returns a list of xml-stylesheet processing instruction
     * 
     * @param source
     * @return A list of xml-stylesheet processing instruction, or null if there is none
     * @throws SAXException
     */
    private List<XMLStylesheetProcessingInstructionWrapper> findStyleSheetPI(final DOMSource source)
            throws SAXException {
        final List<XMLStylesheetProcessingInstructionWrapper> res = new ArrayList<XMLStylesheetProcessingInstructionWrapper>();
        // Only direct children of the source node are scanned: for a Document this means top-level
        // instructions, and for an element only the instructions directly inside it.
        final NodeList nodeList = source.getNode().getChildNodes();
        for (int i = 0, length = nodeList.getLength(); i < length; i++) {
            final Node node = nodeList.item(i);
            if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {

                final ProcessingInstruction pi = (ProcessingInstruction) node;
                if (pi.getTarget().equalsIgnoreCase(STYLESHEET_PI)) {
                    res.add(new XMLStylesheetProcessingInstructionWrapper(pi));
                }
            }
        }
        if (res.isEmpty()) {
            getLog().debug("could not find associated stylesheets for (" + source.getSystemId() + ")");
            return null;
        }
        // The wrapper's ordering sets the order of the returned list, which is the order in which
        // stylesheets are chained.
        Collections.sort(res);
        if (getLog().isDebugEnabled()) {
            getLog().debug("List of stylesheets in (" + source.getSystemId() + "):");
            for (XMLStylesheetProcessingInstructionWrapper x : res) {
                getLog().debug(" - " + x);
            }
        }
        return res;
    }

    /**
     * Custom values are put after the request values, so a custom key overrides a request
     * parameter of the same name.
     */
    private void addCustomParameters(final Map<String, String> params, final Properties xslParams) {
        if (xslParams != null) {
            for (String key : xslParams.stringPropertyNames()) {
                params.put(key, xslParams.getProperty(key));
            }
        }
    }

    /**
     * Adds the system parameters.
     */
    private void addSystemParameters(final Map<String, String> map) {
        // System parameters are added last in addParameters, so they override request or custom
        // values of the same name.
        map.put("_root_context", getRootContext());
        map.put("_ef_cache_timestamp", String.valueOf(Utils.getCacheTimestamp()));
    }

    /**
     * Protected, so a subclass can supply a different root context value.
     */
    protected String getRootContext() {
        return Utils.getRootContext();
    }

    /**
     * Sets the request, custom and system parameters on the transformer.
     */
    private void addParameters(final Transformer transformer, final HttpServletRequest request,
            final Properties xslParams) {
        // The merge order is request parameters, then custom ones, then system ones, with later
        // entries replacing earlier ones of the same name.
        final Map<String, String> map = getParameters(request);
        addCustomParameters(map, xslParams);
        addSystemParameters(map);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The data structure is a <name,value>
            transformer.setParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only names that pass isValidXSLTParameterName are kept; getParameter gives the first value
     * of a multi-valued parameter.
     */
    private Map<String, String> getParameters(final HttpServletRequest request) {
        final Map<String, String> params = new HashMap<String, String>();
        if (request != null) {
            // Extract all the request parameters in the specific map.
            final Enumeration<String> parameters = request.getParameterNames();
            if (parameters != null) {
                while (parameters.hasMoreElements()) {
                    final String name = parameters.nextElement();
                    // Rejected names are only logged, at info level, and never reach the
                    // transformer.
                    if (isValidXSLTParameterName(name)) {
                        params.put(name, request.getParameter(name));
                    } else if (getLog().isInfoEnabled()) {
                        getLog().info("name (" + name + ") is not valid");
                    }
                }
            }
        }
        return params;
    }

    /**
     * The first character must be a letter or '_', and the rest letters, digits, '-', '_' or '.'.
     * For example "page.size" and "_x-1" pass, while "2col" and "a b" fail. An empty name gives
     * DONE from first(), which is not a letter, so it fails.
     */
    private boolean isValidXSLTParameterName(final String name) {
        char c;

        final StringCharacterIterator iter = new StringCharacterIterator(name);
        // check first character
        c = iter.first();
        final boolean isFirstCharOk = Character.isLetter(c) || (c == '_');
        if (!isFirstCharOk) {
            return false;
        }
        // check rest character
        for (c = iter.next(); c != CharacterIterator.DONE; c = iter.next()) {
            final boolean isNextCharOk = Character.isLetterOrDigit(c) || (c == '-') || (c == '_') || (c == '.');
            if (!isNextCharOk) {
                return false;
            }
        }
        return true;
    }
}
