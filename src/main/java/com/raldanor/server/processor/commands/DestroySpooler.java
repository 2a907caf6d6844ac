/*
 * Removes the spoolers named by the uri attribute of each destroy-spooler element, on behalf of
 * the user found in the environment. Each URI is looked up in the repository taken from the
 * environment under "repository", the user's write access is checked, and the spooler is deleted.
 * Missing URIs, unknown spoolers, refused access and delete failures are only logged. The elements
 * stay in the document, and with no user nothing is done.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This command allows to delete any existing spooler the user is authorized
 * to write.
 */
public class DestroySpooler extends AbstractCommand {

	private static final String EF_DESTROY_SPOOLER = "ef:destroy-spooler";

	@Override
	public Document execute(Document document, Map<String, Object> environment) {
		// Extract the "user" information
		User user = getUser(environment);

		if (user == null) {
			if (getLog().isWarnEnabled()) {
				getLog().warn("user is NULL!");
			}
		} else {
			if (getLog().isDebugEnabled()) {
				getLog().debug("found user (" + user.getUsername() + ")");
			}
			SpoolerRepository repository = (SpoolerRepository) environment
					.get("repository");

			for (Element element : getTags(document, EF_DESTROY_SPOOLER)) {
				String uri = element.getAttribute("uri");
				// An empty or missing uri attribute is only logged, and the element is left as it
				// is.
				if (!Utils.isVoid(uri)) {
					Spooler spooler = repository.getSpooler(uri);
					if (spooler != null) {
						if (getLog().isDebugEnabled()) {
							getLog().debug("found spooler (" + spooler
									+ ") for uri (" + uri + ")");
						}
						try {
							AuthorizationChecks
									.checkWriteAuthorizationOnSpooler(user,
											spooler);
							if (getLog().isDebugEnabled()) {
								getLog().debug("removing spooler");
							}
							// Reached only after the write check passes; an
							// UnauthorizedOperationException skips deletion and is logged as a
							// warning.
							destroySpooler(element, repository, spooler);
						} catch (UnauthorizedOperationException e) {
							getLog().warn(
									"user (" + user.getUsername()
											+ ") is not authorized to destroy the spooler ("
											+ uri + ")");
						}
					} else {
						if (getLog().isWarnEnabled()) {
							getLog().warn("no spooler found for uri (" + uri
									+ ")");
						}
					}
				} else {
					if (getLog().isWarnEnabled()) {
						getLog().warn("no URI specified");
					}
				}
			}
		}
		return document;
	}

	private void destroySpooler(Element element, SpoolerRepository repository,
			Spooler spooler) {
		try {
			// A repository delete that returns false or throws ServiceExecuteException is logged
			// and leaves the element unchanged.
			boolean removed = repository.delete(spooler);
			if (removed) {
				// On success the element's uri attribute is overwritten with the spooler's name,
				// so the output shows what was removed.
				element.setAttribute("uri", spooler.getName());
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"removed spooler (" + spooler.getURI() + ")");
				}
			} else {
				if (getLog().isInfoEnabled()) {
					getLog().info(
							"couldn't remove spooler (" + spooler.getURI()
									+ ")");
				}
			}
		} catch (ServiceExecuteException see) {
			getLog().warn("removing spooler", see);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.raldanor.server.processor.AbstractCommand#requireClientSession()
	 */
	@Override
	public boolean requireClientSession() {
		return false;
	}
}
