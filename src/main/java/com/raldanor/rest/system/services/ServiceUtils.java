/*
 * Static helpers for the services package: tag and attribute names for the ef: discovery DOM,
 * log-friendly renderings of option values and credentials, conversions between an SDF URL, a full
 * service URI and the ID inside its SDF, and DOM-to-string wrappers that turn I/O and transform
 * errors into RaldaNorInternalException.
 */
package com.raldanor.rest.system.services;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ServiceUtils {
	static final String TAG_EF_SERVICE	  = "ef:service";
	static final String TAG_EF_OPTION	  = "ef:option";
	static final String TAG_EF_OUTPUT_OPTION  = "ef:output-option";
	static final String TAG_EF_ACTION	  = "ef:action";
	
	static final String ATTR_ID           = "id";
	static final String ATTR_LABEL        = "label";
   	static final String ATTR_TYPE         = "type";

	static final String EF_DISCOVERY = "ef:discovery";
	static final String TAG_EF_AGENT = "ef:agent";

	static final String CALL_WITHIN_RALDANOR = "call.within.raldanor";
	
	/**
	 * Output looks like "[(a: 1, 2)(b: )]"; a null or empty array gives "[]" and a null element
	 * gives "()".
	 */
	public static String toString(OptionValue opts[]) {
		if (opts == null || opts.length == 0) {
			return "[]";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		
		for (final OptionValue opt: opts) {
			sb.append('(');
			if (opt != null) {
				sb.append(opt.getId()).append(": ");
				final String values[] = opt.getValues();
				for (int j = 0; values != null && j < values.length; j++) {
					// Each value of a "_password" option prints as "<secret>", so the number of
					// values still shows.
					if ("_password".equals(opt.getId())){
						sb.append("<secret>");
					} else {
						sb.append(values[j]);
					}
					if (j < values.length - 1) {
						sb.append(", ");
					}
				}
			}
			sb.append(')');
		}
		sb.append(']');
		
		return sb.toString();
	}
	
	/**
	 * Each credential prints as "(type, name, description)"; entries follow each other with no
	 * separator.
	 */
	public static String toString(final Credentials creds[]) {
		if (creds == null || creds.length == 0) {
			return "[]";
		}
		
		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		
		 for (final Credentials c: creds) {
		 	sb.append('(');
		 	if (c != null) {
		 		sb.append(c.getType()).append(", ");
		 		sb.append(c.getName()).append(", ");
		 		sb.append(c.getDescription());
		 	}
		 	sb.append(')');
		 }
		 sb.append(']');
		 
		 return sb.toString();
	}

	
	public static String sdfURL2ServiceURI(final String sdfURL, final String serviceID) {
		// get the last portion of the path
		int idx = sdfURL.lastIndexOf('/');
		String sdfName = sdfURL;
		
		if (idx >= 0) {
			sdfName = sdfURL.substring(idx+1);
		}
		
		idx = sdfName.toLowerCase().lastIndexOf(".xml");
		// Because the test is idx > 0, a name that is only ".xml" is kept whole.
		if (idx > 0) {
			sdfName = sdfName.substring(0, idx);
		}
		
		return "//" + sdfName + "/" + serviceID;
	}
	
	static String fullServiceId2sdfServiceId(final String serviceId) {
		if (Utils.isVoid(serviceId)) {
			return serviceId;
		} else {
			// The search starts at index 2 to skip the leading "//"; with no later '/', indexOf
			// gives -1 and the whole ID is returned.
			return serviceId.substring(serviceId.indexOf('/',2) + 1);
		}
	}
	
	public static String documentToString(final Document document) throws RaldaNorInternalException {
		try {
			return XMLUtils.documentToString(document);
		} catch (IOException | TransformerException e) {
			throw new RaldaNorInternalException(e.getMessage());
		}
	}	
	
	public static String nodeToString(final Node node) throws RaldaNorInternalException {
		try {
			return XMLUtils.nodeToString(node);
		} catch (IOException | TransformerException e) {
			throw new RaldaNorInternalException(e.getMessage());
		}
	}	
}
