package com.raldanor.server.processor;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An abstract command. Contains building methods to facilitate the implementation of user-friendly
 * commands
 * 
 */
public abstract class AbstractCommand implements EFSPCommand {
	
	/** The ef command attribute for page uri */
	protected static final String URI = "uri";
	/** The ef command attribute for encoded page uri */
	protected static final String ENCODED_URI = "enc-uri";
	/** The ef command attribute for display name */
	protected static final String NAME = "name";
	/** The ef command attribute for expanded */
	protected static final String EXPANDED = "expanded";
	/** The ef command attribute for locale */
	protected static final String LOCALE = "locale";
	/** The ef command attribute for pattern */
	protected static final String PATTERN = "pattern";
	/** The ef command attribute for life time */
	protected static final String LIFE_TIME = "life-time";
	
	/**
	 * Captured once at class load, so later changes to the JVM default zone do not reach the
	 * default formatter.
	 */
	private static final TimeZone DEFAULT_TZ = TimeZone.getDefault();
	private static final String DEFAULT_PATTERN = "MMM dd, yyyy HH:mm:ss";
	/**
	 * Any of these characters separates language, country and variant, so "en_US" and "en-US"
	 * parse alike.
	 */
	private static final String LOCALE_DELIMITER = "_-@.";
		
	private Properties properties;
	
    @Override
    public void init(final Properties properties) {
        
    	this.properties = properties;
    	
    }

    /**
     * Gets the value of the property
     * 
     * @param prop the name of the property
     * @return the value, if defined, or <tt>null</tt> if it is not
     */
    protected String getProperty(final String prop) {
        
    	return properties.getProperty(prop);
    	
    }
	
	/**
	 * Gets the time formatter
	 * 
	 * @param pattern the date pattern, or empty for the default pattern
	 * @param locale the locale used with a custom pattern
	 * @return the formatter
	 */
	protected DateFormat getTimeFormatter(final String pattern, final String locale) {

		final DateFormat formatter;
		
		// With the default pattern the locale argument is ignored and the default locale applies.
		if (Utils.isVoid(pattern)) {
			
			formatter = new SimpleDateFormat(DEFAULT_PATTERN);
			formatter.setTimeZone(DEFAULT_TZ);
			
		} else {
			
			// A new formatter on every call: SimpleDateFormat is not thread-safe, so each caller
			// owns its instance.
			formatter = new SimpleDateFormat(pattern, getLocale(locale));
			
		}
		
	    return formatter; 
	    
	}
	
    /**
     * Tries to obtain the authenticated user. If the user is not present
     * in the environment, this method tries to retrieve the system user
     *  
     * @param environment the environment where looking for the User object
     * @return the authenticated user or the current system user
     */
    protected User getUser(final Map<String, Object> environment) {
        
    	User user = (User) environment.get(EFSPCommand.USER);
    	
    	// A user in the environment takes precedence over the context user.
    	if (user == null) {
    		
    		user = ContextUtils.getContext().getUser();
    		
    	}
    	
    	return user;
    	
    }

	/**
	 * Examples: "it_IT" gives it/IT/""; "en-US-POSIX" gives en/US/POSIX; extra tokens are ignored.
	 * A void value returns the JVM default locale unchanged.
	 */
	private static Locale getLocale(final String locale) {
		
 	    Locale defaultLocale = Locale.getDefault();
 	    
 	    if (!Utils.isVoid(locale)) {
 	    	 		    	
 			StringTokenizer st = new StringTokenizer(locale, LOCALE_DELIMITER);
 			
 			String l;
 			
 			if (st.hasMoreElements()) {
 				
 				l = st.nextToken();
 				
 			} else {
 				
 				// Only reached when the string holds nothing but delimiters; the default country
 				// is not kept.
 				l = defaultLocale.getLanguage();
 				
 			}
 			
 			String c;
 			
 			if (st.hasMoreElements()) {
 				
 				c = st.nextToken();
 				
 			} else {
 				
 				c = "";
 				
 			}
 			
 			String v;
 			
 			if (st.hasMoreElements()) {
 				
 				v = st.nextToken();
 				
 			} else {
 				
 				v = "";
 				
 			}
 			
 			defaultLocale = new Locale(l, c, v);
 			
 	    }
 		
 		return defaultLocale;  
 		
	}
    
	/**
	 * Adds the uri to the element
	 * 
	 * @param element the element where to add uri
	 * @param uri the uri
	 */
	protected void addURI(final Element element, final String uri) {
		
		if (element != null && !Utils.isVoid(uri)) {
			
			element.setAttribute(URI, uri);
			// Form encoding in UTF-8, so a space becomes '+', not "%20".
			element.setAttribute(ENCODED_URI, URLEncoder.encode(uri, StandardCharsets.UTF_8));
			
		}
		
	}
	
    /**
     * Retrieve from the document the tags with the select name
     * 
     * @param document the document to search
     * @param tagName the name of the tag to retrieve
     * @return the found elements
     */
    protected Iterable<Element> getTags(final Document document, final String tagName) {
    	
    	// getElementsByTagName returns a live list; the copy below keeps the result fixed if the
    	// document changes later.
    	final NodeList tags = document.getElementsByTagName(tagName);
    	final int length = tags.getLength();
    	
    	if (getLog().isDebugEnabled()) {
    		
    		getLog().debug("found ("+ length +") "+ tagName +" tags");
    		
    	}
    	
    	final List<Element> elements = new Vector<Element>(length);
    	
    	for (int i=0; i<length; i++) {
    		
    		elements.add((Element) tags.item(i));
    		
    	}
    	
    	return elements;
    	
    }
		
    @Override
    public boolean requireClientSession() {
    	
    	// Commands that can run without an HTTP request must override this to return false.
    	return true;
    	
    }
    
    protected final Log getLog() {
        
    	return LogFactory.getLog(getClass());
    	
    }
      
}
