/*
 * A guest of a spooler, identified by a username and carrying free-form string attributes. Guests
 * come either from a bare username or from an XML element whose text is the id and whose
 * attributes are copied in. The comma-separated "groups" attribute is parsed into a set at
 * construction, and addGroup and removeGroup rewrite that attribute from the set, so both stay in
 * step. Equality and hash code depend only on the id.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Spooler guest
 */
public class SpoolerGuest implements Serializable {

	private static final long serialVersionUID = 6708070114779587468L;

	private final String id;
	private final Map<String, String> attributes = new HashMap<>();

	/**
	 * Derived from the "groups" attribute when the object is built; getGroups hands out this same
	 * mutable set.
	 */
	private final Set<String> groups;

	private SpoolerGuest(String id, Map<String, String> attributes) {

		this.id = id;
		if (attributes != null) {
			this.attributes.putAll(attributes);
		}

		groups = parseGroupString(this.attributes
				.get("groups"));
	}

	public static SpoolerGuest newSpoolerGuest(String username) {

		// Rejects void usernames, so every guest built this way has a non-null id for hashCode.
		if (Utils.isVoid(username)) {
			throw new IllegalArgumentException("Invalid username for SpoolerGuest");
		}

		return new SpoolerGuest(username, null);
	}

	public static SpoolerGuest newSpoolerGuest(Element tag) {

		Map<String, String> attributes = new HashMap<>();
		NamedNodeMap xmlAttributes = tag.getAttributes();
		for (int i = 0; i < xmlAttributes.getLength(); i++) {
			Attr item = (Attr) xmlAttributes.item(i);
			attributes.put(item.getName(), item.getValue());
		}

		// The element's text becomes the id, and every XML attribute, including "groups", is kept.
		return new SpoolerGuest(tag.getTextContent(), attributes);
	}

	private static Set<String> parseGroupString(String restrictVisibilityTo) {
		Set<String> result = new HashSet<>();
		if (!Utils.isVoid(restrictVisibilityTo)) {
			// Each part is trimmed: "a, b" yields {"a", "b"}.
			String[] split = restrictVisibilityTo.split(",");
			for (String group : split) {
				if (!Utils.isVoid(group)) {
					result.add(group.trim());
				}
			}
		}
		return result;
	}

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		SpoolerGuest rhs = (SpoolerGuest) obj;
		// Attributes and groups are ignored, so two guests with the same username compare equal.
		return new EqualsBuilder().append(id, rhs.id).isEquals();
	}

	// we generate hashcode based only on 'id' field!
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return String.format("username (%s), attributes (%s)", id, attributes);
	}

	/**
	 * Returns the guest's full name.
	 * 
	 * @return
	 * @xgen.none
	 */
	public String getName() {

		final String name = attributes.get("name");

		return name != null ? name : "";
	}

	/**
	 * @xgen.none
	 * @param name
	 */
	public void setName(String name) {
		if (name != null) {
			attributes.put("name", name);
		}
	}

	public void addGroup(String group) {
		groups.add(group);
		// The set has no fixed order, so the joined string may list groups in any order; once the
		// last group is removed, StringUtils.join writes an empty string.
		attributes.put("groups",
				StringUtils.join(groups, ","));
	}

	public void removeGroup(String group) {
		groups.remove(group);
		attributes.put("groups",
				StringUtils.join(groups, ","));
	}

	public String getId() {
		return id;
	}

	public Set<String> getGroups() {
		return groups;
	}

}
