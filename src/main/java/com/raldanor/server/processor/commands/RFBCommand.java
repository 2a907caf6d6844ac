/*
 * Rewrites each ef:rfb element in place so that its directories reflect the spoolers the current
 * user may see. For every directory under the first spooler child, a URI is built from the spooler
 * path and the directory name and looked up in the repository held in the environment under
 * "repository". A spooler owned by the user sets the directory's alias to the spooler name, a
 * spooler owned by someone else drops the directory, and no spooler keeps the directory with its
 * name as a fallback alias. Without a user the document is returned untouched.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.processor.AbstractCommand;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RFBCommand extends AbstractCommand{
    private static final String EF_RFB          = "ef:rfb";
    private static final String SPOOLER         = "spooler"; 
    private static final String PATH            = "path";
    private static final String DIR             = "directory";
    private static final String NAME            = "name";
    private static final String ALIAS           = "alias";

    @Override
    public Document execute(Document inputDocument, Map<String, Object> environment) {

	User user = getUser(environment);
	if (user != null) {
	    if (getLog().isDebugEnabled()) {
		getLog().debug("found user (" + user.getUsername() + ")");
	    }
	    Iterable<Element> rfbElements = getTags(inputDocument, EF_RFB);
	    for(Element rfbElement : rfbElements) {
		// Only the first spooler element is read; any further spooler elements in the same ef:rfb
		// tag are ignored.
		Element spoolerElement = (Element) rfbElement.getElementsByTagName(SPOOLER).item(0);
		String spoolerPath = spoolerElement.getAttribute(PATH);
		if (getLog().isDebugEnabled()) {
		    getLog().debug("spooler path (" + spoolerPath + ")");
		}
		if (!Utils.isVoid(spoolerPath)) {
		    // getElementsByTagName matches all descendants of the spooler element, not just its
		    // direct children.
		    NodeList dirList= spoolerElement.getElementsByTagName(DIR);
		    if (dirList != null) {
			SpoolerRepository repository = (SpoolerRepository)environment.get("repository");
			// iterate backwards since directories may be removed from the live node list
			for (int ii = dirList.getLength() - 1; ii >= 0; ii--) {
			    Element dir = (Element) dirList.item(ii);
			    String name =  dir.getAttribute(NAME);
			    String uri = "spooler://" + spoolerPath + File.separator + name;
			    Spooler spooler = repository.getSpooler(uri);
			    if (spooler != null) {
				if (getLog().isDebugEnabled()) {
				    getLog().debug("found spooler (" + spooler + ") for uri (" + uri + ")");
				}	
				if(spooler.belongsTo(user)) {
				    if (getLog().isDebugEnabled()) {
					getLog().debug("Expanding RFB spooler name (" + spooler.getName() + ")");
				    }
				    // An alias already present on the element is overwritten with the spooler
				    // name.
				    dir.setAttribute(ALIAS, spooler.getName());
				} else {
				    Node parent = dir.getParentNode();
				    if(parent!=null){
					parent.removeChild(dir);
				    }
				}
			    } else {
				if (getLog().isDebugEnabled()) {
				    getLog().debug("no spooler found for uri (" + uri + ")");
				}
				// An alias supplied in the input wins over the plain directory name when no
				// spooler backs the directory.
				if(!dir.hasAttribute(ALIAS)) {
				    dir.setAttribute(ALIAS, name);
				}
			    }
			}
		    }
		}
	    }
	} else {
	    if (getLog().isWarnEnabled()) {
		getLog().warn("user is NULL!");
	    }
	}
	return inputDocument;
    }
    
    @Override
    public boolean requireClientSession() {
	return false;
    }
}
