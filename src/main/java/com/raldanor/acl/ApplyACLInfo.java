package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class models the content of an EF tag having
 * the selection attributes:
 * <ul>
 *    <li><em>select</em></li>
 *    <li><em>selectorType</em></li>
 *    <li><em>priority</em></li>
 * </ul>                             
 * <p> If the selector type is simple  the selection string must consist of
 * a comma separated string representing the ids of the ACLs the
 * resource (file, folder or job) must adhere to.
 * <br>
 * In order to be processed, the resource must be protected by one of
 * the ACLs in this list.
 * <p>Example:
 * <br>
 * If select="admins" then the acl admins.xml will be processed.
 * 
 */
public class ApplyACLInfo
implements Serializable {
	/**
	 * The unique identifier for this class.
	 */
	private static final long serialVersionUID = 5966517068275836370L;
    
    /**
     * The name of the 'select' attribute in the XML tag. This property
     * holds the acl XML path to apply.
     */
    public static final String SELECT = "select";
    
    /**
     * The name of the 'selectorType' attribute in the XML tag. Valid values are
     * 'simple','xpath'
     */
    public static final String SELECTOR_TYPE = "selectorType";
    
    /**
     * The name of the 'priority' attribute in the XML tag. Valid values are
     * 'allow','deny'
     */
    public static final String PRIORITY = "priority";
    
    /**
     * Tag names include the ef: prefix and are compared with getTagName, so the prefix in the
     * document must match exactly.
     */
    public static final String APPLY_ACL_TAG = "ef:apply-acl";
    public static final String CHOOSE_ACL_TAG = "ef:choose-acl";
    public static final String WHEN_ACL_TAG = "ef:when-acl";
    public static final String OTHERWISE_TAG = "ef:otherwise";

    /**
     * These are the tags isACLable recognises. choose-acl is deliberately not among them.
     */
    private static final String [] APPLY_ACL_TAGS = {
        APPLY_ACL_TAG, WHEN_ACL_TAG, OTHERWISE_TAG
    };
    
    /**
     * Only these tags carry the select, selectorType and priority attributes.
     */
    private static final String [] SELECTION_TAGS = {
        APPLY_ACL_TAG, WHEN_ACL_TAG
    };
    
    /**
     * A selector with this type allows to use a simple string as ACL selector, maybe
     * using indirection token
     * <br>
     * Example: "admin"
     */
    public static final String APPLY_ACL_SELECTOR_SIMPLE = "simple";
    
    public static final String APPLY_ACL_SELECTOR_XPATH = "xpath";
    
    /**
     * Default selector type is simple
     */
    public static final String APPLY_ACL_SELECTOR_DEFAULT = APPLY_ACL_SELECTOR_SIMPLE;
    
    private static final String[] APPLY_ACL_SELECTOR_TYPES = {
        APPLY_ACL_SELECTOR_SIMPLE,
        APPLY_ACL_SELECTOR_XPATH
        };
        
    
    public static final String APPLY_ACL_PRIORITY_ALLOW = "allow";
    public static final String APPLY_ACL_PRIORITY_DENY = "deny";
    /**
     * Deny is the default. A tag without a valid priority attribute therefore evaluates with deny
     * priority.
     */
    public static final String APPLY_ACL_PRIORITY_DEFAULT = APPLY_ACL_PRIORITY_DENY;
    
    private static final String[] APPLY_ACL_PRIORITIES = {
        APPLY_ACL_PRIORITY_ALLOW,
        APPLY_ACL_PRIORITY_DENY
    };
    
    private String pattern;
    private String selectorType = APPLY_ACL_SELECTOR_DEFAULT;
    private String priority = APPLY_ACL_PRIORITY_DEFAULT;
    private String itsSource;
    private List <Node> chooseElements;
    private List <Element> otherwiseSiblings; // a sequence of when elements
    private List <Element> otherwiseParentGuards; // parent elements which represent the invocation endpoint
    private Element otherwiseElement;
    // ------------------------------
    // constructors
    // ------------------------------
    /**
     * The default constructor.
     */
    ApplyACLInfo() {
        super();
        // reset sets the defaults that the other constructors then override.
        reset();
    }
    /**
     * Create an ApplyACLInfo for an element with a pattern.
     * @param pattern A string.
     */
    ApplyACLInfo(final String pattern) {
        this();
        setPattern(pattern);
    }
    /**
     * Create an ApplyACLInfo for an tag with a pattern and a 
     * selector type.
     * @param pattern A string.
     * @param selectorType A string.
     */
    ApplyACLInfo(final String pattern, final String selectorType) {
        this(pattern);
        setSelectorType(selectorType);
    }
    public ApplyACLInfo(final String pattern, final String selectorType, final String priority) {
        this(pattern, selectorType);
        setPriority(priority);
    }
    /**
     * The element must be non-null.
     */
    public ApplyACLInfo(Element applyaclElement) {
        this();
        // choose-acl and otherwise are compared ignoring case here. The child and selection checks
        // further down compare exactly.
        if( applyaclElement.getTagName().equalsIgnoreCase( CHOOSE_ACL_TAG ) ) {
            handleChooseAclTag( applyaclElement );
        }else if( applyaclElement.getTagName().equalsIgnoreCase( OTHERWISE_TAG ) ) {
            handleOtherwiseTag(applyaclElement);
        } else {
            // Any other tag falls through to selection handling. An unknown tag, or an empty
            // select, leaves every default in place.
            handleSelectionTags(applyaclElement);
        }
    }
    // ------------------------------
    // methods
    // ------------------------------
    public static boolean isACLable( String tagName ) {
        // This is an exact, case-sensitive match including the ef: prefix.
        return ArrayUtils.contains(APPLY_ACL_TAGS, tagName);
    }
    /**
     * Return the ACL pattern.
     * @return A string.
     */
    public String getPattern() {
    	return pattern;
    }
    public String getSelectorType() {
        return selectorType;
    }
    public String getPriority() {
        return priority;
    }
    /**
    * Set the source for this rule.
    * @param source A string.
    */
   public void setSource(final String source) {
       this.itsSource = source;
   }
   /**
    * Return the source for this rule.
    * @return source A string.
    */
   public String getSource() {
       return this.itsSource;
   }
    /**
     * Provide a human-readable representation of this object.
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        return "ApplyACLInfo[pattern=" + getPattern() + "]";
    }
    List <Node> chooseElements() {
        // Never returns null; the list is empty for anything other than a choose-acl.
        return (chooseElements == null) ? Collections.<Node>emptyList() : chooseElements;
    }
    boolean isChoose() {
        // True only when a choose-acl has at least one direct when-acl child.
        return (chooseElements!= null) && !chooseElements.isEmpty();
    }
    boolean isOtherwise() {
        // An otherwise with no preceding when-acl siblings reports false, even though
        // otherwiseElement is set.
        return (otherwiseSiblings != null) && !otherwiseSiblings.isEmpty();
    }
    Element otherwiseElement() {
        return otherwiseElement;
    }
    List <Element> otherwiseSiblings() {
        return (otherwiseSiblings == null) ? (Collections.<Element>emptyList()) : otherwiseSiblings;
    }
    List <Element> otherwiseParentGuards() {
        return (otherwiseParentGuards == null) ? (Collections.<Element>emptyList()) : otherwiseParentGuards;
    }
    private void handleChooseAclTag(Element element) {
        this.chooseElements = fillChooseElements( element );
        // Throws IllegalArgumentException if the choose-acl has more than one direct otherwise
        // child.
        setOtherwiseElement(element);
    }
    private void setOtherwiseElement(Element element) {
        final NodeList nodes = element.getChildNodes();
        final int count = nodes.getLength();
        for ( int i = 0; i < count; i++ ) {
            // Only direct children are inspected; an otherwise nested deeper is ignored.
            if ( nodes.item(i).getNodeType() == Node.ELEMENT_NODE ) {
                final Element child = (Element) nodes.item(i);
                if ( child.getTagName().equals(OTHERWISE_TAG) ) {
                    if ( otherwiseElement != null ) {
                        throw new IllegalArgumentException("Only one '" + OTHERWISE_TAG + "' tag can be specified inside '" + CHOOSE_ACL_TAG + "' tag");
                    } else {
                        this.otherwiseElement = child;
                    }
                }
            }
        }
    }
    private void handleOtherwiseTag(Element element) {
        this.otherwiseSiblings = fillOtherwiseSiblings( element );
        this.otherwiseParentGuards = fillOtherwiseParentGuards(element);
        this.otherwiseElement = element;
    }
    private void handleSelectionTags(Element element) {
        if( isSelectionTag( element ) ) {
            setPattern( element.getAttribute( SELECT ) );
            setSelectorType( element.getAttribute( SELECTOR_TYPE ) );
            setPriority( element.getAttribute( PRIORITY ) );
        }
    }
    private boolean isSelectionTag(Element element) {
        // DOM getAttribute returns "" for an absent attribute, so a missing or empty select leaves
        // the tag with its defaults.
        return isValidSelectionTag( element ) && !element.getAttribute( SELECT ).equals("");
    }
    private boolean isValidSelectionTag(Element element) {
        return ArrayUtils.contains(SELECTION_TAGS, element.getTagName());
    }
    private List <Node> fillChooseElements ( Element chooseElement ) {
        final List <Node> result = new ArrayList <Node> ();
        // getElementsByTagName returns all descendants in document order. The parent check keeps
        // only direct children, so a nested choose-acl does not contribute its when-acl elements.
        final NodeList listOfWhenElements = chooseElement.getElementsByTagName( WHEN_ACL_TAG );
        for ( int i = 0, len = listOfWhenElements.getLength(); i < len; i++ ) {
            final Node whenAcl = listOfWhenElements.item(i);
            if ( chooseElement.equals( whenAcl.getParentNode() ) )
                result.add( whenAcl );
        }
        return result;
    }
    private List <Element> fillOtherwiseSiblings(Element element) {
        final List <Element> result = new ArrayList <Element> ();
        // Walks backwards and inserts at index 0, keeping document order. Siblings when A, when B,
        // otherwise give [A, B]; elements after the otherwise are ignored.
        Node prev = element.getPreviousSibling();
        while ( prev != null ) {
            if ( prev.getNodeType() == Node.ELEMENT_NODE ) {
                final Element whenacl = (Element)prev;
                if ( whenacl.getTagName().equals(WHEN_ACL_TAG) )
                    result.add(0, whenacl );
            }
            prev = prev.getPreviousSibling();
        }
        return result;
    }
    private List <Element> fillOtherwiseParentGuards(Element element) {
        final List <Element> result = new ArrayList <Element> ();
        Node parent = element.getParentNode();
        // Ancestors are visited nearest first and inserted at index 0, so the outermost guard ends
        // up first. The walk ends when getParentNode returns null above the document.
        while ( parent != null ) {
            if ( parent.getNodeType() == Node.ELEMENT_NODE ) {
                final Element parentElement = (Element)parent;
                if ( isACLable(parentElement.getTagName() ) )
                    result.add(0, parentElement );
            }
            parent = parent.getParentNode();
        }
        return result;
    }
    private void reset() {
        this.pattern = null;
        this.selectorType = APPLY_ACL_SELECTOR_DEFAULT;
        this.priority = APPLY_ACL_PRIORITY_DEFAULT;
        this.chooseElements = null;
        this.otherwiseSiblings = null;
        this.otherwiseElement = null;
    }
    private boolean checkSelectorType( String selectorType ){
        return ArrayUtils.contains(APPLY_ACL_SELECTOR_TYPES, selectorType);
    }
    private void setSelectorType( String selectorType ){
        // A void selector type keeps the current one without any message. An unknown type logs a
        // warning and also keeps the current one.
        if( !Utils.isVoid( selectorType ) ) {
            if( checkSelectorType( selectorType ) ) {
                this.selectorType = selectorType;
            }else{
                // During construction setSource has not been called yet, so the source logs as
                // null.
                getLog().warn("Invalid ACL selector type (" + selectorType +
                        ") in document (" +
                        getSource() +
                        "). Using selector (" +
                        this.selectorType +
                        ")");
            }
        }
    }
    private boolean checkPriority( String priority ){
        return ArrayUtils.contains(APPLY_ACL_PRIORITIES, priority);
    }
    private void setPriority( String priority ){
        // An empty or unknown priority keeps the current value without any message. The match is
        // case-sensitive.
        if( checkPriority( priority ) ) {
            this.priority = priority;
        }
    }
    private void setPattern( String pattern ) {
    	this.pattern = pattern;
    }
    private final Log getLog() {
        return LogFactory.getLog( getClass() );
    }
}
