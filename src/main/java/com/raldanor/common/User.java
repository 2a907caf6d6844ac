/*
 * Holds a user's base credentials, per-authority credential mappings and named session settings.
 * bind and rebind copy the base username, password and domain into a Mapping stored under an
 * authority. use makes one of those mappings current, and from then on getUsername, getPassword
 * and getDomain read from it instead of the base fields. unbind removes mappings and moves the
 * current selection to a remaining mapping when its own authority is gone. readUser wraps
 * deserialization so that mappings stored without an authority get one restored from their map
 * key.
 */
package com.raldanor.common;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * User
 * 
 *
 */
public final class User implements Serializable {

	public static final String WEBSERVER_HTTP_AUTHORITY = "http";
	public static final String USER_ID = "user";
	private static final long serialVersionUID = 4140949133758257500L;

	private String username;
	private String password;
	private String domain;

	/**
	 * Keys are authority names; values hold the credentials copied at bind time, so later
	 * base-field setters do not change existing mappings.
	 */
	private final Map<String, Mapping> authorityToMapping = new ConcurrentHashMap<String, Mapping>();
	/**
	 * Null until use finds a matching authority; while null, the credential getters fall back to
	 * the base fields.
	 */
	private Mapping currentMapping;

	/**
	 * getSessionSettings returns a HashMap copy of this map, so callers cannot change it through
	 * the returned map.
	 */
	private Map<String, SessionValue> sessionSettings = new ConcurrentHashMap<String, SessionValue>();
	private String itsLoginName;
	/**
	 * Turns a raw string into a SessionValue for addSessionSetting; the three-argument constructor
	 * passes SessionValue::new.
	 */
	private transient Function<String, SessionValue> sessionValueFactory;

	public User(String username, String password, String domain) {
		this(username, password, domain, SessionValue::new);
	}

	public User(String username, String password, String domain,
			Function<String, SessionValue> sessionValueFactory) {
		setUsername(username);
		setPassword(password);
		setDomain(domain);
		// The login name starts as the constructor username and later changes only through
		// setLoginName or unbind.
		this.itsLoginName = username;
		this.sessionSettings = new ConcurrentHashMap<String, SessionValue>();
		this.sessionValueFactory = sessionValueFactory;
	}

	private void readObject(ObjectInputStream inputStream) throws IOException,
			ClassNotFoundException {
		inputStream.defaultReadObject();
		// inject sessionValueFactory field since it is transient
		this.sessionValueFactory = SessionValue::new;
	}

	public User(String username) {
		// Password and domain default to empty strings.
		this(username, "", "");
	}

	/**
	 * Copies the credentials, login name, current mapping and bindings, sharing the same Mapping
	 * objects; session settings are not copied.
	 */
	public User duplicate() {

		final User user = new User(this.username, this.password, this.domain);
		user.setLoginName(this.itsLoginName);
		user.currentMapping = this.currentMapping;
		user.authorityToMapping.putAll(this.authorityToMapping);
		return user;
	}

	/**
	 * Builds a user under the new name with an empty password and this domain, and re-creates
	 * every mapping and the current mapping with that name and an empty password, keeping each
	 * authority and domain. The login name becomes the new username, and session settings are not
	 * copied.
	 */
	public User duplicate(String username) {

		final User user = new User(username, "", this.domain);
		user.currentMapping = (this.currentMapping != null) ? this.currentMapping
				.duplicate(username) : null;

		for (Mapping mapping : authorityToMapping.values()) {
			user.authorityToMapping.put(mapping.authority,
					mapping.duplicate(username));
		}

		return user;
	}

	public void addSessionSetting(String name, String sessionSetting) {
		addSessionSetting(name, this.sessionValueFactory.apply(sessionSetting));
	}

	public void addSessionSetting(String name,
			SessionValue sessionValue) {
		// A name that Utils.isVoid rejects is dropped without any error.
		if (!Utils.isVoid(name)) {
			this.sessionSettings.put(name, sessionValue);
		}
	}

	public synchronized Map<String, SessionValue> getSessionSettings() {
		return new HashMap<String,SessionValue>(sessionSettings);
	}

	public void removeSessionSetting(String name) {
		this.sessionSettings.remove(name);
	}

	public void clearSessionSettings() {
		this.sessionSettings.clear();
	}

	/**
	 * Only the first comma-separated token counts, and it is not trimmed, so "ldap,db" selects
	 * "ldap". An unknown authority is logged at debug level and leaves the current mapping
	 * unchanged.
	 */
	public void use(String authority) {
		if (!Utils.isVoid(authority)) {
			StringTokenizer st = new StringTokenizer(authority, ",");
			if (st.hasMoreTokens()) {
				authority = st.nextToken();
			}
			Mapping mapping = authorityToMapping.get(authority);
			if (mapping == null) {
				LogFactory.getLog(User.class).debug(
						String.format(
								"Authority: %s does NOT have a valid mapping",
								authority));
			} else {
				currentMapping = mapping;
			}
		}
	}

	public void dump(Log log) {

		if (log.isDebugEnabled()) {
			log.debug("BEGIN");
			log.debug("authority2Mappings[" + authorityToMapping
					+ "], username[" + getUsername() + "]");
			log.debug("END");
		}
	}

	public void bind(String authority) {

		// An existing binding keeps its earlier credentials; rebind is the path that overwrites
		// them.
		if (!authorityToMapping.containsKey(authority)) {
			authorityToMapping.put(authority, createMapping(authority));
		}
	}

	public boolean hasNoBindings() {
		return authorityToMapping.isEmpty();
	}

	/**
	 * Each comma-separated token is trimmed and replaced with a fresh mapping, so " a , b" binds
	 * "a" and "b" from the base fields and never from the current mapping.
	 */
	public void rebind(String authority) {

		StringTokenizer st = new StringTokenizer(authority, ",");

		while (st.hasMoreTokens()) {
			Mapping mapping = createMapping(st.nextToken().trim());
			authorityToMapping.put(mapping.authority, mapping);
		}
	}

	/**
	 * Removes every trimmed token and then the whole string as a key, so "a,b" removes "a", "b"
	 * and any key "a,b". If the current mapping's authority is gone and others remain, the first
	 * one in iteration order becomes current and its username becomes the login name. If none
	 * remain, the current mapping stays as it was.
	 */
	public void unbind(String authority) {

		StringTokenizer st = new StringTokenizer(authority, ",");

		while (st.hasMoreTokens()) {
			authorityToMapping.remove(st.nextToken().trim());
		}

		authorityToMapping.remove(authority);

		if ((currentMapping != null)
				&& (!authorityToMapping.containsKey(currentMapping.authority))) {
			if (!authorityToMapping.isEmpty()) {
				currentMapping = authorityToMapping.values().iterator().next();
				itsLoginName = currentMapping.username;
			}
		}
	}

	public boolean isAuthenticated(String authority) {
		if (Utils.isVoid(authority)) {
			return false;
		}
		// An "eftoken" binding counts as authenticated for any non-void authority. Unlike use, the
		// authority is trimmed before the lookup.
		return (authorityToMapping.containsKey("eftoken")
				|| authorityToMapping.containsKey(authority.trim()));
	}

	private Mapping createMapping(String authority) {

		return new Mapping(authority, username, password, domain);
	}

	public String getUsername() {

		return (currentMapping != null) ? currentMapping.username : username;
	}

	public String getPassword() {

		return (currentMapping != null) ? currentMapping.password : password;
	}

	public String getDomain() {

		return (currentMapping != null) ? currentMapping.domain : domain;
	}

	public String getLoginName() {

		return itsLoginName;
	}

	/**
	 * A null argument leaves the login name unchanged.
	 */
	public void setLoginName(String loginName) {

		if (loginName != null) {
			this.itsLoginName = loginName;
		}
	}

	@Override
	public boolean equals(Object obj) {

		boolean equals = false;

		if (obj instanceof User) {

			final User other = (User) obj;

			// First tries the current mapping against the other user's mapping for the same
			// authority, which compares authority, username and domain but not password. Otherwise
			// it compares the base username and domain.
			equals = (currentMapping != null && checkMappingEquality(
					currentMapping, other.getMapping(currentMapping.authority)));

			if (!equals) {
				equals = checkStringEquality(this.username, other.username);
				equals &= checkStringEquality(this.domain, other.domain);
			}
		}

		return equals;
	}

	private Mapping getMapping(String authority) {

		return authorityToMapping.get(authority);
	}

	@Override
	public int hashCode() {

		// Only the base username and domain feed the hash, not the current mapping.
		HashCodeBuilder builder = new HashCodeBuilder(3, 5);
		return builder.append(username).append(domain).toHashCode();
	}

	private static boolean checkMappingEquality(Mapping a, Mapping b) {

		if (a == null || b == null) {
			return false;
		}

		return a.equals(b);
	}

	private static boolean checkStringEquality(String a, String b) {

		if (a == null) {
			return b == null;
		}

		if (b == null) {
			return false;
		}

		return a.equals(b);
	}

	@Override
	public String toString() {
		return getUsername();
	}

	/**
	 * Credentials for one authority. Every field except authority is final, so
	 * restoreMissingAuthorities can still fill that one in after deserialization.
	 */
	public static class Mapping implements Serializable {

		private static final long serialVersionUID = 604753058755855773L;

		// non-final for backwards compatibility with users serialized before Mapping had an authority
		String authority;

		final String username;
		final String domain;
		final String password;

		Mapping(String auth, String user, String pass, String dmn) {

			this.authority = auth;
			this.username = user;
			this.password = pass;
			this.domain = dmn;
		}

		@Override
		public boolean equals(Object obj) {

			if (obj instanceof Mapping) {
				final Mapping other = (Mapping) obj;
				// The password is not part of equality.
				return this.authority.equals(other.authority)
						&& this.username.equals(other.username)
						&& checkStringEquality(this.domain, other.domain);
			} else {
				return false;
			}
		}

		/**
		 * Used when restoring the current mapping's authority, which cannot take part in the
		 * comparison while it is null.
		 */
		private boolean equalsIgnoringAuthority(Mapping other) {
			return this.username.equals(other.username)
					&& checkStringEquality(this.domain, other.domain);
		}

		@Override
		public int hashCode() {

			// Hashes the concatenation of username and authority; a null username gives -1.
			return (username != null) ? (username + authority).hashCode() : -1;
		}

		private Mapping duplicate(String username) {
			// Keeps the authority and domain but clears the password for the new username.
			return new Mapping(this.authority, username, "", this.domain);
		}
	}

	// ////////////// for backwards compatibility with users serialized before Mapping had an authority

	public static User readUser(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// A plain readObject can leave older mappings with a null authority, so they are repaired
		// before the user is returned.
		User user = (User) in.readObject();
		user.restoreMissingAuthorities();
		return user;
	}
	
	/**
	 * Fills each null authority from its map key. If the current mapping still has no authority,
	 * it takes the authority of the first mapping with an equal username and domain.
	 */
	private void restoreMissingAuthorities() {
		// fields added to Mapping later may be null
		for (Map.Entry<String, Mapping> entry: authorityToMapping.entrySet()) {
			Mapping mapping = entry.getValue();
			if (mapping.authority==null) {
				mapping.authority = entry.getKey();
			}
		}
		if (currentMapping != null && currentMapping.authority==null) {
			for (Mapping mapping: authorityToMapping.values()) {
				if (currentMapping.equalsIgnoringAuthority(mapping)) {
					currentMapping.authority = mapping.authority;
					break;
				}
			}
		}		
	}
	
	Function<String, SessionValue> getSessionValueFactory() {
		return sessionValueFactory;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

}
