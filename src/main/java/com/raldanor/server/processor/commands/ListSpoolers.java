/*
 * Expands ef:list-spoolers tags in a request document into lists of the current user's spoolers.
 * execute picks one of two modes for the whole document. If any tag has a version above 1, each
 * tag not yet expanded is filled in place with elements built by SpoolerData. Otherwise all tags
 * are merged into one new ef:list-spoolers element that takes the place of the last one. Both
 * modes collect entries in a SpoolerDataSet through processListSpoolers, which turns the tag's
 * query and type attributes into a spooler predicate. The environment must hold the
 * SpoolerRepository under "repository".
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.processor.commands.listspoolers.SpoolerData;
import com.raldanor.server.processor.commands.listspoolers.SpoolerDataSet;
import com.raldanor.server.processor.commands.listspoolers.SpoolerPredicateBuilder;
import com.raldanor.server.spoolers.SpoolerPredicates;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListSpoolers
    extends AbstractCommand
{
    // ===========================================================================
    // CONSTANTS
    // ===========================================================================

    static private final String COUNT_HIDDEN_FILES = "countHiddenFiles";
    static private final String EF_LIST_SPOOLERS = "ef:list-spoolers";
    static private final String EF_SPOOLER = "ef:spooler";
    static private final String USER = "user";
    static private final String ITEMS = "items";
    static private final String CREATION_TIME = "creation-time";

    static private final String LAST_MODIFIED = "last-modified";

    static private final String QUERY = "query";
    static private final String TYPE = "type";

    /**
     * Read by isNewVersion; a value above 1 on any single tag switches every tag in the document
     * to in-place expansion.
     */
    public static final String VERSION = "version";

    // ===========================================================================
    // METHODS
    // ===========================================================================

    @Override
    public Document execute(Document document, Map<String, Object> environment)
    {
        // The NodeList is live, so elements that classicProcessing replaces or removes change what
        // it holds; that is why the classic loop walks it backwards.
        NodeList listSpoolersList = document.getElementsByTagName(EF_LIST_SPOOLERS);
        if(getLog().isDebugEnabled())
        {
            getLog().debug("found (" + listSpoolersList.getLength() + ") ef:list-spoolers tags");
        }
        
        // retrieving user ..
        User user = getUser(environment);
        // Without a user nothing is expanded and the tags are returned as they came.
        if (user != null)
        {
            if(getLog().isDebugEnabled())
            {
                getLog().debug("found user(" + user.getUsername() + ")");
            }
            SpoolerRepository repository = (SpoolerRepository)environment.get("repository");
            if(isNewVersion(listSpoolersList))
            {
                newProcessing(document, repository, listSpoolersList, user);
            }
            else
            {
                classicProcessing(document, repository, listSpoolersList, user);
            }
        }
        else
        {
            getLog().warn("user is NULL");
        }
        
        if(getLog().isDebugEnabled())
        {
            try
            {
                getLog().debug(XMLUtils.nodeToString(document));
            }
            catch (Exception e) {}
        }
        return document;
    }

    private void newProcessing(Document document, SpoolerRepository repository, NodeList listSpoolers, User user)
    {
        int length = listSpoolers.getLength();
        for (int i=0; i < length; ++i)
        {
            Element listSpoolersElement = (Element)listSpoolers.item(i);
            // Tags that the helper reads as already expanded are skipped, so a second pass over
            // the same document does not add their spoolers again.
            if(needsExpansionInNewVersion(listSpoolersElement))
            {
                expand(document, repository, user, listSpoolersElement);
            }
        }
    }

    /**
     * Fills one tag in place. It queries the repository with the tag's own attributes, then stamps
     * the tag with the user name and expanded="true" so needsExpansionInNewVersion skips it later.
     * Last, it appends one element per SpoolerData, keeping spoolers with zero items.
     */
    private void expand(Document document, SpoolerRepository repository, User user, Element listSpoolersElement)
    {
        logNode(listSpoolersElement);

        SpoolerDataSet spoolerSet = new SpoolerDataSet();
        
        // process the empty ef:list-spoolers
        processListSpoolers(listSpoolersElement, spoolerSet, user, repository);
        if(getLog().isDebugEnabled())
        {
            getLog().debug("spooler set contents (" + spoolerSet + ")");
        }
        // update the attribute @user
        listSpoolersElement.setAttribute(USER, user.getUsername());
        // mark as expanded
        listSpoolersElement.setAttribute("expanded", String.valueOf(true));
        // for all the SpoolerData create an ef:spooler element
        addSpoolersToListSpoolers(document, listSpoolersElement, spoolerSet);
    }

    private boolean needsExpansionInNewVersion(Element listSpoolersElement)
    {
        return(!XMLUtils.getAttributeAsBoolean(listSpoolersElement, "expanded", true, getLog()));
    }

    private void logNode(Node element)
    {
        if(getLog().isDebugEnabled())
        {
            try
            {
                getLog().debug("found empty ef:list-spoolers: " + XMLUtils.nodeToString(element));
            }
            catch (Exception e) {}
        }
    }

    /**
     * Collapses every ef:list-spoolers tag into one new element. Expanded tags contribute the
     * spoolers they already list, looked up again in the repository. Only one unexpanded tag, the
     * last in document order, is queried; any other unexpanded tags contribute nothing. Entries
     * with zero items are dropped when writing.
     */
    private void classicProcessing(Document document, SpoolerRepository repository, NodeList listSpoolersList, User user)
    {
        Element listSpoolers = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LIST_SPOOLERS);

        int length = listSpoolersList.getLength();
        SpoolerDataSet spoolerSet = new SpoolerDataSet();
        // added makes sure the new element is inserted once, in place of the first tag visited;
        // alreadyProcessed limits the repository query to one unexpanded tag.
        boolean added = false;
        boolean alreadyProcessed = false;
        // Walking from the end means that replacing or removing item i leaves items 0..i-1 at
        // their indices. For example, with three tags, index 2 is replaced by the new element, and
        // then 1 and 0 are removed.
        for (int i=length-1; i>=0; --i)
        {
            Element element = (Element)listSpoolersList.item(i);
            
            getLog().debug("processing ef:list-spoolers element at position (" + (i+1) + "/" + length + ")");
            
            if(XMLUtils.getAttributeAsBoolean(element, "expanded", false, getLog()))
            {
                processListSpoolersExpanded(element, spoolerSet, repository);
            }
            else if(!alreadyProcessed)
            {
                processListSpoolers(element, spoolerSet, user, repository);
                // Only a queried tag sets the user attribute, so a document with only expanded
                // tags yields a merged element without it.
                listSpoolers.setAttribute(USER, user.getUsername());
                alreadyProcessed = true;
            }
            Node parent = element.getParentNode();
            if(added)
            {
                parent.removeChild(element);
            }
            else
            {
                parent.replaceChild(listSpoolers, element);
                added = true;
            }
        }
        if(getLog().isDebugEnabled())
        {
            getLog().debug("spooler set (" + spoolerSet  + ")");
        }
        // Writing waits until after the loop so the set already holds entries from every tag
        // before any ef:spooler child is appended.
        addSpoolersToListSpoolersOld(document, listSpoolers, spoolerSet);
    }

    private boolean isNewVersion(NodeList listSpoolers)
    {
        int length = listSpoolers.getLength();
        for (int i=0; i < length; ++i)
        {
            Element current = (Element)(listSpoolers.item(i));
            
            // 1 is passed as the fallback, so tags without a version stay classic. For example,
            // versions 1, absent and 2 in one document select the new mode for all three tags.
            if(XMLUtils.getAttributeAsInt(current, VERSION, 1, getLog()) > 1)
            {
                return(true);
            }
        }
        
        return(false);
    }

    private void addSpoolersToListSpoolersOld(Document doc, Element listSpoolers, SpoolerDataSet spoolerSet)
    {
        for(SpoolerData sd : spoolerSet)
        {
            // Spoolers with no items are left out of classic output, while
            // addSpoolersToListSpoolers writes every entry.
            if(sd.getItems() > 0)
            {
                Element element = createSpoolerElementOld(doc, sd); 
                if(getLog().isDebugEnabled())
                {
                    getLog().debug("Adding spooler (" + sd.getUri() + ") to resulting ef:list-spoolers");
                }
                listSpoolers.appendChild(element);
            }
        }
    }

    private void addSpoolersToListSpoolers(Document doc, Element listSpoolers, SpoolerDataSet spoolerSet)
    {
        for(SpoolerData sd : spoolerSet)
        {
        	Element element = sd.toNode(doc);
            if(getLog().isDebugEnabled())
            {
                getLog().debug("Adding spooler (" + sd.getUri() + ") to resulting ef:list-spoolers");
            }
            listSpoolers.appendChild(element);
        }
    }

    private Element createSpoolerElementOld(Document doc, SpoolerData sd)
    {
        Element element = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_SPOOLER);
        
        element.setAttribute("uri", sd.getUri());
        try
        {
            // URL encoding turns a space into "+" and "/" into "%2F". UTF-8 is a standard charset,
            // so the catch would only leave enc-uri unset.
            element.setAttribute("enc-uri", URLEncoder.encode(sd.getUri(), "UTF-8"));
        }
        catch(UnsupportedEncodingException ex)
        {
            // should never happen ...
            getLog().warn("UTF-8 encoding not supported.");
        }
        element.setAttribute(ITEMS, Integer.toString(sd.getItems()));
        element.setAttribute("name", sd.getName());
        DateFormat df = getTimeFormatter(sd.getPattern(), sd.getLocale());
        
        // build creation-time
        Date date = sd.getCreationTime();
        element.setAttribute(CREATION_TIME, df.format(date));
        element.setAttribute(CREATION_TIME+"-long", Long.toString(date.getTime()));
        
        // last-modified is written only for spoolers whose isData is true, and life-time only for
        // spoolers that do not live forever; creation-time is always present.
        if(sd.isData())
        {
            // build last modified attribute
            date = sd.getModificationTime();
            element.setAttribute(LAST_MODIFIED, df.format(date));
            element.setAttribute(LAST_MODIFIED+"-long", Long.toString(date.getTime()));
        }
        
        if(!sd.livesForever())
        {
            // build life time attribute 
            date = sd.getExpirationTime();
            element.setAttribute("life-time", df.format(date));
            element.setAttribute("life-time-long", Long.toString(date.getTime()));
        }
        
        return element;
    }

    private void processListSpoolersExpanded(Element element, SpoolerDataSet spoolerSet, SpoolerRepository repository)
    {
        // The list is live, and each processed ef:spooler is removed at the end of its iteration,
        // which is why the index runs downward.
        NodeList spoolers = element.getElementsByTagName(EF_SPOOLER);
        int len = spoolers.getLength();
        
        if(getLog().isDebugEnabled())
        {
            getLog().debug("expanded ef:list-spoolers contains (" + len + ") ef:spooler tags");
        }

        String pattern = element.getAttribute("pattern");
        String locale = element.getAttribute("locale");

        for(int i=len-1; i>=0; --i)
        {
            if(getLog().isDebugEnabled())
            {
                getLog().debug("expanding ef:spooler nr (" + (i+1) + ")");
            }

            Element spoolerElement = (Element)spoolers.item(i);
            String uri = spoolerElement.getAttribute("uri");
            // A child with no uri, or whose uri matches no spooler, is logged and dropped, but it
            // is still removed from the tag at the end of the iteration.
            if(! Utils.isVoid(uri))
            {
                Spooler spooler = repository.getSpooler(uri);
                
                if(spooler != null)
                {
                    if(getLog().isDebugEnabled())
                    {
                        getLog().debug("found spooler (" + spooler.getURI() + ") for expanded ef:list-spoolers");
                    }
                    
                    // The count comes from what the earlier expansion wrote into the tag and is
                    // not worked out again from the spooler.
                    int items = parseItems(spoolerElement, spooler);
                    
                    if(getLog().isDebugEnabled())
                    {
                        getLog().debug("expanded ef:list-spoolers/ef:spooler items (" + items  + ")");
                    }
                    
                    spoolerSet.add(new SpoolerData(spooler, items, pattern, locale));
                }
                else if(getLog().isWarnEnabled())
                {
                    getLog().warn("no spooler found for URI (" + uri + ")");
                }
            }
            else
            {
                getLog().warn("no URI attribute defined");
            }
            element.removeChild(spoolerElement);
        }
    }

    /**
     * Reads the count from the items attribute, falling back to the text of the first ef:items
     * descendant. A negative value becomes 0, and non-numeric text logs a warning and yields 0.
     * For example, "7" gives 7, while "-3" and "abc" both give 0. A 0 makes
     * addSpoolersToListSpoolersOld skip the spooler.
     */
    private int parseItems(Element spoolerElement, Spooler spooler)
    {
        int items = 0;
        String itemsStr = spoolerElement.getAttribute(ITEMS);
        if( Utils.isVoid(itemsStr))
        {
            NodeList nodes = spoolerElement.getElementsByTagName("ef:items");
            if(nodes.getLength() > 0)
            {
                itemsStr = nodes.item(0).getTextContent();
            }
        }

        if(! Utils.isVoid(itemsStr))
        {
            try
            {
                items = Integer.parseInt(itemsStr);
                items = Math.max(items, 0);
            }
            catch(NumberFormatException ex)
            {
                getLog().warn("spooler (" +  spooler.getURI() + ") has an invalid items attribute or sub-element", ex);
            }
        }
        return items;
    }

    private void processListSpoolers(Element listSpoolersElement, SpoolerDataSet spoolerSet, User user, SpoolerRepository repository)
    {
        // The flag is handed unchanged to every SpoolerData built below.
        boolean countHiddenFiles = XMLUtils.getAttributeAsBoolean(listSpoolersElement, COUNT_HIDDEN_FILES, true, getLog()); 
        if(getLog().isDebugEnabled())
        {
            getLog().debug("count hidden files? " + countHiddenFiles);
        }
        String pattern = listSpoolersElement.getAttribute("pattern");
        String locale = listSpoolersElement.getAttribute("locale");
        String query = listSpoolersElement.getAttribute(QUERY);
        String type = listSpoolersElement.getAttribute(TYPE);

        // Every query starts from visible spoolers, and later conditions only narrow it with and.
        Predicate<Spooler> predicate = SpoolerPredicates.isVisible();
        
        // Without a query, the list is limited to type "data"; a query replaces that default. A
        // type attribute adds one more hasType either way, so type="x" with no query needs both
        // hasType("data") and hasType("x") to pass.
        if(Utils.isVoid(query))
        {
            predicate = predicate.and(SpoolerPredicates.hasType("data"));
        }
        else
        {
            predicate = predicate.and(SpoolerPredicateBuilder.toPredicate(query));
        }
        if( ! Utils.isVoid(type) )
        {
            predicate = predicate.and(SpoolerPredicates.hasType(type));
        }
        
        List<Spooler> spoolers = repository.querySpoolers(user, predicate);
        if(getLog().isDebugEnabled())
        {
            getLog().debug("found (" + spoolers.size()  + ") spoolers for user (" + user.getUsername() + ")");
        }
        for (Spooler spooler : spoolers)
        {
            SpoolerData sd = new SpoolerData(spooler, countHiddenFiles, pattern, locale);
            if(getLog().isDebugEnabled())
            {
                getLog().debug("created spooler(" + sd.getUri() + ") with (" + sd.getItems() + ") files");
            }
            spoolerSet.add(sd);
        }
    }

    @Override
    public String toString()
    {
        return("ListSpoolers");
    }

    @Override
    public boolean requireClientSession()
    {
        return(false);
    }
}
