package com.ef.spoolers;

import com.ef.EfUtils;

import org.owasp.encoder.Encode;

public class Spooler {
	
	/**
	 * Passes null for TTL and expiration time, so the only optional value set is the name.
	 */
	public static String rename(String uri, String s_name) {
		return Spooler.reset(uri,s_name,null,null);
	}
	
	/** Convenience method that composes and returns the appropriate RaldaNor tags to 
	 * reset the TTL for a given spooler.
	 * 
	 * @param uri : the spooler uri.
	 * @param s_name : the name to assign to the spooler. Can be null.
	 * @param s_ttl : the TTL (retention time) to assign to the spooler. Can be null.
	 * @param s_exptime : the expiration time to assign to the sgiven spooler. Can be null.
	 * @return the String representation of the specific RaldaNor tag
	 */
	public static String reset(String uri, String s_name, String s_ttl, String s_exptime) {

		// The uri attribute is always emitted. TTL is also an attribute, so it must be appended
		// before the '>' that closes the start tag.
		StringBuilder ret = new StringBuilder("<ef:reset-spooler xmlns:ef='http://www.raldanor.com/2000/RaldaNor' uri='" + 
				Encode.forXmlAttribute(uri) + "'"); 
		if(! EfUtils.isVoid(s_ttl))
			ret.append(" ttl='" + Encode.forXmlAttribute(s_ttl)+"'");
		ret.append(">");

		// Name and expiration time are child elements, so they use content encoding rather than
		// attribute encoding.
		if(! EfUtils.isVoid(s_name))
			ret.append("<ef:name>" + Encode.forXmlContent(s_name) + "</ef:name>");		
		if(! EfUtils.isVoid(s_exptime))
			ret.append("<ef:expiration-time>" + Encode.forXmlContent(s_exptime) + "</ef:expiration-time>");
		ret.append("</ef:reset-spooler>");
		
		return ret.toString();
	}

	
	public static String showSpooler(String spooler_uri) {
		return Spooler.showSpooler(spooler_uri, true);
	}

	public static String showSpooler(String spooler_uri, boolean b_redirect) {
		StringBuilder ret = new StringBuilder();
			
		if(b_redirect)
		{
			ret.append("<ef:redirect xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>");
			// Encoding happens twice: the uri is made safe as a query parameter, then the whole
			// query is escaped for XML content so '&' stays valid.
			ret.append(Encode.forXmlContent("?_uri=//com.raldanor.system/show.spooler&_spooler="+Encode.forUriComponent(spooler_uri)));
			ret.append("</ef:redirect>");
		}
		else {
			// TODO: do _NOT_ REDIRECT
			ret.append("<ef:error xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>");
			ret.append("Not yet implemented");
			ret.append("</ef:error>");
		}

		return ret.toString();
	}

}
