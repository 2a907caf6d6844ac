package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A command that sets the name of the spooler given by the <code>uri</code> attribute of its tag to the value
 * of its name attribute, when the user can write the spooler; the tag is removed.
 */
public abstract class SpoolerInfo extends AbstractCommand {

	/**
	 * @return the attribute holding the new spooler name
	 */
	protected abstract String getNameAttribute();

	/**
	 * @return the tag handled by this command
	 */
	protected abstract String getHandledTagName();

	@Override
	public Document execute(Document document, Map<String, Object> environment) {
		User user = getUser(environment);
		// Without a user nothing is renamed and the tags stay in the document.
		if (user == null) {
			getLog().warn("user is NULL!");
			return document;
		}
		SpoolerRepository repository = (SpoolerRepository) environment.get(REPOSITORY);
		for (Element element : getTags(document, getHandledTagName())) {
			String uri = element.getAttribute("uri");
			String name = element.getAttribute(getNameAttribute());
			// An empty uri is not looked up.
			Spooler spooler = Utils.isVoid(uri) ? null : repository.getSpooler(uri);
			if (spooler == null) {
				getLog().warn("no spooler found for uri (" + uri + ")");
			} else if (!Utils.isVoid(name)) {
				try {
					AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
					spooler.setName(name);
					repository.update(spooler);
					getLog().debug("spooler (" + uri + ") renamed to (" + name + ")");
				} catch (UnauthorizedOperationException e) {
					getLog().warn("user (" + user.getUsername() + ") is not authorized to rename the spooler (" + uri + ")");
				}
			}
			// Every handled tag is removed, whether or not its spooler was found or renamed.
			XMLUtils.removeNode(element);
		}
		return document;
	}
}
