/*
 * Builds a serializable description of one service from its SDF element. The constructor does all
 * of the parsing: an id of the form "//agent/serviceId", the name from the first ef:name, an
 * HTML-like description from the first ef:info, and options from ef:option and ef:output-option.
 * It also collects actions from ef:action and a metadata map from ef:metadata. Afterwards the
 * setters and getters only read or replace fields, except metadata, which is fixed.
 */
package com.raldanor.rest.system.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceDescription implements Serializable {

    private static final long serialVersionUID = 4557559804750991442L;

    private static final String EF_INFO = "ef:info";
    private static final String EF_NAME = "ef:name";
    private final static String EF_METADATA = "ef:metadata";
    private final static String ATTRIBUTE = "attribute";

    private String id;
    private String sdf;

    /* not null */private String name = "";
    private String description;

    private OptionDescription[] options;
    private ActionDescription[] actions;

    private final Map<String, String> metadata;

    /* (package visibility) */ServiceDescription(final Element element,
            final String agentID,
            final String sdf) {
        // For example, agent "a1" and service id "copy" give the id "//a1/copy".
        setId("//" + agentID + "/" + element.getAttribute("id"));
        setSdf(sdf);

        // The search covers the whole subtree, so the first ef:name in document order is used. An
        // empty or missing text node falls into the catch and leaves the name as "".
        final NodeList names = element.getElementsByTagName(EF_NAME);
        if (names.getLength() > 0) {
            final Element e = (Element) names.item(0);
            try {
                name = e.getFirstChild().getNodeValue().trim();
            } catch (final Exception exc) {
                name = "";
            }
        }

        setDescription(getDescription(element));
        setOptions(getOptions(element));
        setActions(getActionsFromElement(element));
        // Metadata is final and can be set only here.
        metadata = findMetadata(element);
    }

    /**
     * A later element with the same attribute key overwrites an earlier one. A missing attribute
     * maps to "" because DOM getAttribute returns an empty string. The returned map is an
     * immutable copy.
     */
    private Map<String, String> findMetadata(final Element element) {
        final Map<String, String> metadata = new HashMap<>();
        final NodeList nodes = element.getElementsByTagName(EF_METADATA);
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element metadataElement = (Element) nodes.item(i);
            metadata.put(metadataElement.getAttribute(ATTRIBUTE), metadataElement.getTextContent().trim());
        }
        return Map.copyOf(metadata);
    }

    /**
     * Child elements are serialized as markup and text nodes are trimmed, and all pieces are
     * joined without separators. For example, "Hi ", <b>x</b>, " there" gives "Hi" + markup +
     * "there". If any child throws, the buffer is reset, so earlier pieces are lost but later
     * children are still appended.
     */
    private String getDescription(final Element element) {
        final NodeList infos = element.getElementsByTagName(EF_INFO);
        if (infos.getLength() <= 0) {
            return "";
        }
        final Element info = (Element) infos.item(0);
        StringBuilder desc = new StringBuilder();
        final NodeList infoNodeList = info.getChildNodes();

        final int length = infoNodeList.getLength();
        Node n;
        for (int i = 0; i < length; ++i) {
            n = infoNodeList.item(i);
            try {
                if (n instanceof Element) {
                    desc.append(ServiceUtils.nodeToString(n));
                } else {
                    desc.append(n.getNodeValue().trim());
                }
            } catch (final Exception exc) {
                desc = new StringBuilder();
            }
        }

        return desc.toString();
    }

    /**
     * Input options always come before output options, and the result is never null, though it may
     * be empty.
     */
    private OptionDescription[] getOptions(final Element element) {
        final List<OptionDescription> inputOptions = getInputOptions(element);
        final List<OptionDescription> outputOptions = getOutputOptions(element);

        if (outputOptions.isEmpty()) {
            return inputOptions.toArray(new OptionDescription[0]);
        }
        if (inputOptions.isEmpty()) {
            return outputOptions.toArray(new OptionDescription[0]);
        } else {
            final List<OptionDescription> result = new ArrayList<>(inputOptions);
            result.addAll(outputOptions);
            return result.toArray(new OptionDescription[0]);
        }
    }

    private List<OptionDescription> getInputOptions(final Element element) {
        // This finds ef:option at every depth, including choices nested inside other options,
        // which isSubOption filters out.
        final NodeList optionNodeList = element.getElementsByTagName("ef:option");
        final int length = optionNodeList.getLength();
        if (length <= 0) {
            return Collections.emptyList();
        } else {
            final List<OptionDescription> result = new ArrayList<>();
            for (int i = 0; i < length; ++i) {
                final Node nodeTmp = optionNodeList.item(i);

                if (!isSubOption(nodeTmp)) {
                    result.add(new OptionDescription((Element) nodeTmp));
                }
            }
            return result;
        }
    }

    /**
     * Walks up the ancestors until it meets an ef:option (true), an ef:service (false) or the top
     * of the tree (false). For service > option > option, the inner option's parent is an option,
     * so it is a sub-option.
     */
    private boolean isSubOption(final Node node) {
        // make sure the node is not a sub-option of another option
        boolean isSubOption = false;
        boolean isRootOption = false;
        Node parentNode = node.getParentNode();
        while (parentNode != null && !(isSubOption || isRootOption)) {

            isSubOption = parentNode.getNodeName().equals("ef:option");
            if (!isSubOption) {
                
                isRootOption = parentNode.getNodeName().equals("ef:service");
            }
            parentNode = parentNode.getParentNode();
        }
        return isSubOption;
    }

    /**
     * Every ef:output-option at any depth is included, and each gets MODE_OUT from
     * OptionDescription.
     */
    private List<OptionDescription> getOutputOptions(final Element element) {
        final NodeList optionElements = element.getElementsByTagName("ef:output-option");
        final int length = optionElements.getLength();
        if (length <= 0) {
            return Collections.emptyList();
        } else {
            final List<OptionDescription> result = new ArrayList<>();
            for (int i = 0; i < length; ++i) {
                result.add(new OptionDescription((Element) optionElements.item(i)));
            }
            return result;
        }
    }

    /**
     * Returns an empty array rather than null when the service has no ef:action.
     */
    private ActionDescription[] getActionsFromElement(final Element element) {
        final NodeList nl = element.getElementsByTagName("ef:action");
        final int length = nl.getLength();
        if (length <= 0) {
            return new ActionDescription[0];
        } else {
            final ActionDescription[] result = new ActionDescription[length];

            for (int i = 0; i < length; ++i) {
                result[i] = new ActionDescription((Element) nl.item(i));
            }

            return result;
        }
    }

    @Override
    public String toString() {
        return "Service[id: " + id + ", description: " + description + "]";
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setSdf(final String sdf) {
        this.sdf = sdf;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setOptions(final OptionDescription[] options) {
        this.options = options;
    }

    public void setActions(final ActionDescription[] actions) {
        this.actions = actions;
    }

    public String getId() {
        return this.id;
    }

    public String getSdf() {
        return this.sdf;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public OptionDescription[] getOptions() {
        return this.options;
    }

    public ActionDescription[] getActions() {
        return this.actions;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
