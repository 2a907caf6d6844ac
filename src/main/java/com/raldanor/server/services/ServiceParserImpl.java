package com.raldanor.server.services;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.ServiceParser;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds store entries from one SDF document. It keeps state between calls, so service URIs seen
 * in earlier parse calls also count as duplicates.
 */
public class ServiceParserImpl implements ServiceParser
{
    static final String LOCATION      = "ef:location";
    private static final String LOCATION_LIST = "ef:location-list";
    private static final String SPOOLER       = "ef:spooler";
    private static final String SERVICE       = "ef:service";
    private static final String OPTION        = "ef:option";
    private static final String METADATA      = "ef:metadata";
    private static final String ACTION        = "ef:action";
    private static final String AGENT         = "ef:agent";
    private static final String EF_INCLUDE    = "ef:include";

    private static final String AUTHORITY     = "authority";
    private static final String ID            = "id";
    private static final String XML           = "xml";

    private static final String INLUDE_ERROR_MSG = "Could not parse included SDF: %s";

    private final ServiceDefinitionStore    serviceDefinitionStore;

    private boolean                   foundLocations;
    private String                    agentName;
    private String                    agentFile;
    private String                    agentAuthority;

    private SpoolerInfoImpl           defaultSpooler;
    private final Map<Node,SpoolerInfoImpl>  spoolerMap        = new HashMap<Node,SpoolerInfoImpl>();
    private final Map<String, Boolean> parsedServices          = new HashMap<String,Boolean>();
    
    public ServiceParserImpl(ServiceDefinitionStore serviceDefinitionStore)
    {
        if(serviceDefinitionStore == null)
            throw new IllegalArgumentException("Null store");
        this.serviceDefinitionStore = serviceDefinitionStore;
    }

    /**
     * Walks from the element up towards the root, so the nearest ancestor with a saved spooler
     * wins. Falls back to the default spooler when no ancestor has one.
     */
    private SpoolerInfoImpl currentSpoolerInfoImpl(Node element) 
    {
        SpoolerInfoImpl spoolerInfo = null;
        Node node = element;
        while(node != null && spoolerInfo == null)
        {
            spoolerInfo = spoolerMap.get(node);
            node = node.getParentNode(); // move backward towards root
        }
        if( spoolerInfo == null )
            spoolerInfo = defaultSpooler;
        return spoolerInfo;
    }

    private void saveSpooler(Node node, SpoolerInfoImpl spoolerInfo) 
    {
        // node owning the spooler...
        node = findSpoolerNode(node);
        spoolerMap.put(node, spoolerInfo);
    }

    /**
     * A spooler element with children is keyed on itself and covers only its own subtree. An empty
     * one is keyed on its parent, so it covers its siblings and everything under that parent.
     */
    private Node findSpoolerNode(Node node) 
    {
        Node result = node.getParentNode();
        if(node.getChildNodes().getLength() > 0)
            result = node;
        return result;
    }
    
    @Override
    public void parse(File sdf, Document document) throws IOException, SAXException
    {
        if (getLog().isDebugEnabled())
            getLog().debug("BEGIN: parsing SDF ("+ sdf +")");
        NodeList agentList = document.getElementsByTagName(AGENT);
        if( agentList.getLength() <= 0 )
        {
            getLog().fatalError("The EF Portal SDF ("+ sdf.getAbsolutePath() +") must always have '"+ AGENT +"' as root element");
            throw new SAXException("The EF Portal Service Definition File must have the '" + AGENT +"' tag as root element");
        }
        // Set before includes are processed so that their log messages name this file.
        agentFile = sdf.getAbsolutePath();
        List<String> includeErrorList = new ArrayList<String>();
        // Included SDFs go into the store before anything from this document. Any include failure
        // aborts the whole parse, and nothing from this document is added.
        parseIncludedFiles(sdf.getParentFile(), document, includeErrorList);
        if(includeErrorList.isEmpty())
        {
            Element agent = (Element) agentList.item(0);
            agentName = agent.getAttribute(ID);
            agentAuthority = agent.getAttribute(AUTHORITY);
            if (getLog().isDebugEnabled())
                getLog().debug("agentName ("+ agentName +"), authority ("+ agentAuthority +")");
            // Must come after agentName is read, because the spooler records the agent name.
            defaultSpooler = defaultSpooler();
            parseSpoolers(document.getElementsByTagName(SPOOLER));
            // With no explicit spooler, the agent element is keyed to the default spooler.
            if(spoolerMap.isEmpty())
                saveSpooler(agent, defaultSpooler);
            continueParsing(agent.getChildNodes());
            // An agent entry built from the root attributes is added only when no location or
            // location-list element was found.
            if( !foundLocations )
            {
                serviceDefinitionStore.add(new AgentInfoImpl(agentName, agentAuthority, agentFile));
            }
            if (getLog().isDebugEnabled())
                getLog().debug("END: parsing SDF ("+ sdf +")");
            return;
        }
        // Reports every failed include, one per line, in a single exception.
        StringBuilder errorMessage = new StringBuilder();
        String separator = "";
        for(String file : includeErrorList)
        {
            String msg = String.format(INLUDE_ERROR_MSG, file);
            errorMessage.append(separator).append(msg);
            separator = "\n";
        }///:~ for
        throw new SAXException(errorMessage.toString());
    }

    private SpoolerInfoImpl defaultSpooler() 
    {
        String defaultSpoolerDir = expand(getProperty("EF_SPOOLER_DIR"));
        if( Utils.isVoid(defaultSpoolerDir) )
            defaultSpoolerDir = Utils.getTempDir().getAbsolutePath();
        return new SpoolerInfoImpl(agentName, defaultSpoolerDir);
    }

    private String expand(String s) 
    {
        return Utils.expand(s);
    }

    private String getProperty(String s) 
    {
        return Utils.getProperty(s);
    }
    
    private void parseIncludedFiles(File base, Document document, List<String> includeErrorList)
    {
        NodeList includedList = document.getElementsByTagName(EF_INCLUDE);
        int length = includedList.getLength();
        for(int i=0; i < length; i++)
        {
            Element includedElement = (Element) includedList.item(i);
            String xmlUri = includedElement.getAttribute(XML);
            if (getLog().isDebugEnabled())
                getLog().debug("("+ xmlUri +") included by ("+ agentFile +")");
            // A void result counts as a failed include.
            String toParse = findFileToParse(base, xmlUri);
            if(Utils.isVoid(toParse))
            {
                includeErrorList.add(xmlUri);
                getLog().warn("("+ agentFile +") could not include ("+ xmlUri +")");
            }
            else
            {
                try
                {
                    serviceDefinitionStore.parseSDF(toParse);
                }
                catch(SdfParsingException spe)
                {
                    // The store is cleared on a failed include. The dependency is still recorded
                    // below, even on failure.
                    serviceDefinitionStore.clearOnError();
                    includeErrorList.add(toParse);
                    getLog().warn("("+ agentFile +") could not include ("+ toParse +")", spe);
                }
                serviceDefinitionStore.addDependsOn(toParse);
            }
        }///:~ for
    }

    /**
     * Expands the name first. Absolute paths are normalised. A name starting with the separator
     * but not absolute is kept as is. A relative name is resolved against the SDF's directory only
     * if that file exists; otherwise the expanded name is returned unchanged.
     */
    private String findFileToParse(File base, String filename) 
    {
        String filteredFilename = expand(filename);
        File parse = new File(filteredFilename);
        if(parse.isAbsolute())
            filteredFilename = parse.getAbsolutePath();
        else if(filteredFilename.startsWith(File.separator))
        {
            // rooted but not absolute: kept as is
        }
        else// relative to sdf
        {
            parse = new File(base, filteredFilename);
            parse = parse.getAbsoluteFile();
            if(parse.exists())
                filteredFilename = parse.getAbsolutePath();
        }
        return filteredFilename;
    }

    private void continueParsing(NodeList nodes)
    {
        for(int i=0,l=nodes.getLength(); i<l; i++)
        {
            // Only elements are dispatched. Location and service elements are not descended into,
            // so a service nested inside a location is never parsed. Any other element is searched
            // recursively.
            if( nodes.item(i).getNodeType() != Node.ELEMENT_NODE )
                continue;
            Element element = (Element) nodes.item(i);
            String tag = element.getTagName();
            if( tag.equals(LOCATION_LIST) )
                parseLocationList(element);
            else if( tag.equals(LOCATION) )
                parseLocation(element);
            else if( tag.equals(SERVICE) )
                parseService(element);
            else
                continueParsing(element.getChildNodes());
        }///:~ for
    }
    
    private void parseSpoolers(NodeList nodes)
    {
        // The list comes from getElementsByTagName, so it holds spoolers at any depth, in document
        // order.
        for(int i=0,l=nodes.getLength(); i<l; i++)
        {
            Node node = nodes.item(i);
            if( node.getNodeType() != Node.ELEMENT_NODE )
                continue;
            if( !SPOOLER.equals(node.getNodeName()) )
                continue;
            parseSpooler((Element) node);
        }///:~ for
    }

    private void parseSpooler(Element element)
    {
        SpoolerInfoImpl spoolerInfo = new SpoolerInfoImpl(agentName, element);
        saveSpooler(element, spoolerInfo);
    }

    private void parseService(Element element)
    {
        // The spooler is resolved from the element's ancestors at the time the service is parsed.
        ServiceInfo service = new ServiceInfoImpl(agentFile, agentName, currentSpoolerInfoImpl(element), element);
        // A repeated URI throws before anything from this service reaches the store.
        if( parsedServices.get(service.getURI()) != null )
            throw new DuplicateServiceException(service.getURI());
        parsedServices.put(service.getURI(), Boolean.TRUE);
        // This matches action elements at any depth below the service, not just its direct
        // children.
        NodeList actions = element.getElementsByTagName(ACTION);
        for(int i=0,l=actions.getLength(); i<l; i++ )
        {
            Element actionElement = (Element) actions.item(i);
            ActionInfo action = parseAction(actionElement);
            service.add(action);
        }///:~ for
        parseServiceOptions(service, element.getChildNodes());
        serviceDefinitionStore.add(service);
    }
    
    /**
     * Options and metadata at any depth are attached to the service, including those under action
     * elements, since every other element is recursed into.
     */
    private void parseServiceOptions(ServiceInfo service, NodeList children)
    {
        for(int i=0,l=children.getLength(); i<l; i++)
        {
            if( children.item(i).getNodeType() != Node.ELEMENT_NODE )
                continue;
            Element elem = (Element) children.item(i);
            if( elem.getTagName().equals(OPTION) )
            {
                OptionInfo option = parseOption(elem, service.getURI());
                service.add(option);
            }
            else if( elem.getTagName().equals(METADATA) )
            {
                MetadataInfo metadata = parseMetadata(elem);
                service.add(metadata);
            }
            else
                parseServiceOptions(service, elem.getChildNodes());
        }///:~ for
    }

    private ActionInfo parseAction(Element element)
    {
        // Merges adjacent text nodes before ActionInfoImpl reads the element.
        element.normalize();
        return new ActionInfoImpl(element, agentFile);
    }

    private OptionInfo parseOption(Element  element, String serviceUri)
    {
        return new OptionInfoImpl(element, agentFile, serviceUri);
    }

    private MetadataInfo parseMetadata(Element element)
    {
        return new MetadataInfoImpl(element, agentFile);
    }

    private void parseLocation(Element element)
    {
        serviceDefinitionStore.add(new AgentInfoImpl(element, agentName, agentAuthority, agentFile));
        foundLocations = true;
    }

    private void parseLocationList(Element element)
    {
        serviceDefinitionStore.add(new CompositeAgentInfoImpl(element, agentName, agentAuthority, agentFile));
        foundLocations = true;
    }

    /**
     * The logger is looked up on every call rather than cached.
     */
    private Log getLog() 
    {
        return LogFactory.getLog(getClass());
    }
}
