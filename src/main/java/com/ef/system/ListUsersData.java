package com.ef.system;

import com.ef.AbstractScriptlet;
import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for retrieving the html needed for users page table.
 * It uses the scriptlet <com.raldanor.system:store.users.cache.file>
 *
 */
public class ListUsersData extends AbstractScriptlet
{
	private static final String EF_LIST_USERS_CACHE_FILE = "EF_LIST_USERS_CACHE_FILE";
	private static final String EF_LIST_USERS_CACHE_SID = "//com.raldanor.system/store.users.cache.file";
	private static final String EF_LIST_USERS_XSL = "/lib/xsl/com.raldanor.users.filter.xsl";
	
	public ListUsersData(final ScriptletEnvironment raldanor)
	{
		super(raldanor);
	}

	/**
	 * Uses the configured cache file when it is readable. Otherwise it runs the store scriptlet
	 * for every repository user and uses the path that scriptlet returns. It then tags the root
	 * with the search term and returns the XSL output.
	 */
	public final String run() throws Exception
	{
		// try to get file
		final String cacheFilename = getProperty(EF_LIST_USERS_CACHE_FILE);
		final File cacheFile;
		// An unset property counts as unreadable, because isFileReadable returns false on null.
		if( ! this.isFileReadable(cacheFilename)) {
			// cache file does not exists or is not readable:
			// we need to get it running the scriptlet
			final Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("usernames", this.getLoggedUsernames() );
			final Node result = raldanor().execute(EF_LIST_USERS_CACHE_SID, parameters);
			final EFError error = EfUtils.getFirstEFError(result);
			if( error != null ) {
				throw new Exception("Callservice to (" + EF_LIST_USERS_CACHE_SID +") failed: " + error.getMessage(), error.toException());
			}
			// get the filename retured from the scriptlet
			cacheFile = new File(XMLUtils.getEfOutputText(result).trim());
		} else {
			cacheFile = new File(cacheFilename);
		}
		
		// parse the xml
		final Document document = XMLUtils.parseAsDocument(cacheFile);
		
		// get the search string and add the search information as an attribute to the root element
		String search = this.getProperty("search","");
		// The cache document's first child must be its root element, or this cast fails.
		final Element root = (Element) document.getFirstChild();
		// The XSL reads the filter from this attribute. It is an empty string when no search is
		// given.
		root.setAttribute("search", search);
		
		// run the xsl with the filter/search parameter
		final String xslFilename = this.efRoot() + EF_LIST_USERS_XSL;
		final StreamSource xslStream = new StreamSource(xslFilename);
		final Transformer transformer = TransformerFactory.newInstance().newTransformer(xslStream);
		final DOMSource source = new DOMSource(document);
		final StreamResult result = new StreamResult(new ByteArrayOutputStream());
		transformer.transform(source, result);
		// Decodes the transformed bytes with the platform default charset.
		return result.getOutputStream().toString();
	}
	
	/**
	 * Return the EF_ROOT environment property 
	 * @return the EF_ROOT
	 */
	private String efRoot()
	{
		return this.raldanor().getEnvironment().getProperty("EF_ROOT");
		
	}
	
	/**
	 * Checks if a file exists AND is readable
	 * @param filename the full path to a file
	 * @return true if the file exists and it's readable
	 */
	private boolean isFileReadable(final String filename)
	{
		if (filename != null) {
			// check if it exists and readable
			return Files.isReadable(FileSystems.getDefault().getPath(filename));
		}
		return false;
	}
	
	/**
	 * Return all usernames list
	 * @return a | separated name of usernames
	 * @throws Exception
	 */
	private String getLoggedUsernames() throws Exception 
	{
		// Each visible subdirectory of the repository dir is one username. For example,
		// directories "admin" and "guest" give "admin|guest".
		final String repositoryDir = Utils.getRepositoryDir().getPath();
		if(EfUtils.isVoid(repositoryDir)) {
			throw new Exception("System property (ef.repository.dir) is null!");
		}
		final File[] usernameDirs = new File(repositoryDir).listFiles(new FileFilter() {
			   public boolean accept(File file) {
			       // Plain files and hidden entries are not usernames.
			       return file.isDirectory() && !file.isHidden();
			   }
		});
		final StringBuilder sb = new StringBuilder();
        for (final File usernameDir : usernameDirs) {
        	sb.append(usernameDir.getName() + "|");
        }
        if(sb.length() > 0) {
        	// Removes the trailing '|'. With no directories there is nothing to remove, and the
        	// result is empty.
        	sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
	}
}
