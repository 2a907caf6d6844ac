/*
 * Replaces each list-all-spoolers element with a list-spoolers element that, when requested, holds
 * one child per spooler the user may read. execute gathers the tags and, given a user,
 * newProcessing builds a fresh output element for each one and expands it when its expanded
 * attribute reads false. expand builds a predicate from the query and type attributes,
 * querySpoolers filters the repository result by visibility and read access, and the remaining
 * spoolers are wrapped as SpoolerData and appended. With no user the tags are left unchanged.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class lists all visible spoolers the specified user is authorized to
 * read.
 */
public class ListAllSpoolers extends AbstractCommand {

	private static final String EF_LIST_ALL_SPOOLERS = "ef:list-all-spoolers";

	private static final String QUERY = "query";
	private static final String TYPE = "type";

	@Override
	public Document execute(Document document, Map<String, Object> environment) {
		NodeList listSpoolersList = document
				.getElementsByTagName(EF_LIST_ALL_SPOOLERS);
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"found (" + listSpoolersList.getLength()
							+ ") ef:list-all-spoolers tags");
		}

		// Extract the "user" information
		User user = getUser(environment);

		if (user == null) {
			getLog().warn("user is NULL!");
		} else {
			if (getLog().isDebugEnabled()) {
				getLog().debug("found user(" + user.getUsername() + ")");
			}

			SpoolerRepository repository = (SpoolerRepository) environment
					.get("repository");

			newProcessing(document, repository, listSpoolersList, user);
		}
		if (getLog().isDebugEnabled()) {
			try {
				getLog().debug(XMLUtils.nodeToString(document));
			} catch (Exception e) {
			}
		}
		return document;
	}

	private void newProcessing(Document document,
			SpoolerRepository repository, NodeList listSpoolers, User user) {

		// getElementsByTagName returns a live NodeList, so the elements are copied out first;
		// replacing them with list-spoolers elements would otherwise shrink the list while it is
		// being walked.
		List<Element> items = new ArrayList<Element>();
		for (int i = 0; i < listSpoolers.getLength(); i++) {
			items.add((Element) listSpoolers.item(i));
		}
		for (Element item : items) {
			Element listSpoolersElement = getOutputElement(item);
			// true is passed as the default, and only an element whose expanded attribute reads
			// false gets spooler children. Otherwise the output element keeps its copied
			// attributes and has no children.
			if (!XMLUtils.getAttributeAsBoolean(item, "expanded", true,
					getLog())) {
				expand(document, repository, user, listSpoolersElement);
			}

			// A new element has already been created, so we have to replace it
			if (listSpoolersElement != item) {
				// The original tag is swapped for the new element, which carries the original
				// attributes plus expanded="true" and version="2".
				XMLUtils.replaceNodeWithNode(item, listSpoolersElement);
			}
		}
	}

	private void logNode(Node element) {
		if (getLog().isDebugEnabled()) {
			try {
				getLog().debug(
						"found empty " + EF_LIST_ALL_SPOOLERS + ": "
								+ XMLUtils.nodeToString(element));
			} catch (Exception e) {
			}
		}
	}

	private void expand(Document document, SpoolerRepository repository,
			User user, Element listSpoolersElement) {

		logNode(listSpoolersElement);

		SpoolerDataSet spoolerSet = new SpoolerDataSet();
		processListSpoolers(listSpoolersElement, spoolerSet, user, repository);

		if (getLog().isDebugEnabled()) {
			getLog().debug("spooler set contents (" + spoolerSet + ")");
		}

		addSpoolersToListSpoolers(document, listSpoolersElement, spoolerSet);
	}

	private void addSpoolersToListSpoolers(Document doc, Element listSpoolers,
			SpoolerDataSet spoolerSet) {

		for (SpoolerData sd : spoolerSet) {
			Element element = sd.toNode(doc);
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"Adding spooler (" + sd.getUri()
								+ ") to resulting "
								+ EF_LIST_ALL_SPOOLERS);
			}
			listSpoolers.appendChild(element);
		}
	}

	private void processListSpoolers(Element listSpoolersElement,
			SpoolerDataSet spoolerSet, User user, SpoolerRepository repository) {

		// pattern and locale are passed unchanged to each SpoolerData built below.
		String pattern = listSpoolersElement.getAttribute("pattern");
		String locale = listSpoolersElement.getAttribute("locale");
		String query = listSpoolersElement.getAttribute(QUERY);
		String type = listSpoolersElement.getAttribute(TYPE);

		// initialise default predicate: Visible items
		Predicate<Spooler> predicate = SpoolerPredicates.isVisible();

		// check query parameter: if query is missing filter only data spoolers
		if (Utils.isVoid(query)) {
			// Filters combine with and: with no query and type="report" the predicate is visible
			// and type "data" and type "report". A query instead replaces the data-type filter
			// with the predicate that SpoolerPredicateBuilder parses from it.
			predicate = predicate.and(SpoolerPredicates.hasType("data"));
		} else {
			Predicate<Spooler> queryPredicate = SpoolerPredicateBuilder
					.toPredicate(query);
			predicate = predicate.and(queryPredicate);
		}

		// check TYPE parameter: add filter by type
		if (!Utils.isVoid(type)) {
			predicate = predicate.and(SpoolerPredicates.hasType(type));
		}

		List<Spooler> spoolers = querySpoolers(repository, user, predicate);
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					String.format("found %s spoolers for user: %s", spoolers
							.size(), user.getUsername()));
		}

		for (Spooler spooler : spoolers) {
			// Each readable spooler becomes one SpoolerData, with false as its second argument
			// plus the element's pattern and locale.
			SpoolerData sd = new SpoolerData(spooler, false, pattern, locale);
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						String.format("created spooler: %s with %d files",
								sd.getUri(), sd.getItems()));
			}
			spoolerSet.add(sd);
		}
	}

	/**
	 * Asks the repository for spoolers matching the predicate, then drops hidden ones and ones the
	 * user may not read, logging each refusal. The caller gets a read-only list, which is empty
	 * when nothing qualifies.
	 */
	List<Spooler> querySpoolers(SpoolerRepository repository, User user,
			Predicate<Spooler> predicate) {
		List<Spooler> result = new ArrayList<Spooler>();

		for (Spooler spooler : repository.querySpoolers(predicate)) {
			try {
				// make hidden spoolers invisible
				if (!spooler.isHidden()) {
					AuthorizationChecks.checkReadAuthorizationOnSpooler(user,
							spooler);
					result.add(spooler);
				}
			} catch (UnauthorizedOperationException ignore) {
				getLog().warn(
						String.format(
								"User: %s is not authorized to read spooler: %s",
								user.getUsername(), spooler.getURI()));
			}
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Creates the output element, forcing the attribute expanded="true"
	 * (result version: 2)
	 * 
	 * @return a new Element defined as below: &lt;ef:list-spoolers
	 *         xmlns:ef="http://www.raldanor.com/2000/RaldaNor"
	 *         expanded="true" version="2" /&gt; with all attributes from input
	 *         Element
	 */
	Element getOutputElement(Element listSpoolersElement) {
		// The element is built in the input element's own document, so only the attributes need
		// importing. Each attribute is copied before expanded and version are set, so those two
		// always override input attributes of the same name.
		Document doc = listSpoolersElement.getOwnerDocument();
		Element element = doc
				.createElementNS(
						"http://www.raldanor.com/2000/RaldaNor",
						"ef:list-spoolers");
		// copy attributes from origin Element
		NamedNodeMap attributes = listSpoolersElement.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			element
					.setAttributeNode((Attr) doc.importNode(attribute, true));
		}
		// create its specific attributes
		element.setAttribute("expanded", String.valueOf(true));
		element.setAttribute("version", "2");

		return element;
	}
}
