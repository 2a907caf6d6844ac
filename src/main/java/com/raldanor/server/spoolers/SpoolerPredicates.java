package com.raldanor.server.spoolers;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;

import java.util.function.Predicate;

/**
 * This class offers a container for {@link Predicate}s used for filter
 * operations on spoolers
 */
public final class SpoolerPredicates {

	private SpoolerPredicates() {

	}

	public static Predicate<Spooler> hasType(String type) {
		return s -> s.getType().equals(type);
	}

	public static Predicate<Spooler> belongsTo(final User user) {
		return s -> s.belongsTo(user);
	}

	public static Predicate<Spooler> isAccessibleBy(final User user) {
		return isAccessibleBy(user.getUsername());
	}

	/**
	 * @param username
	 * @return a {@link Predicate} that selects only spoolers that can be read by
	 *         given user
	 */
	public static Predicate<Spooler> isAccessibleBy(final String username) {
		// Matches the owner, any current guest, or a user allowed to read all spoolers.
		return s -> s.getOwnerName().equals(username) || s.hasGuest(username)
				|| AuthorizationChecks.isAllowedToReadAllSpoolers(username);
	}

	public static Predicate<Spooler> isIn(final String project) {
		// A project is stored as the "EF_SPOOLER_PROJECT" metadata entry.
		return hasMetadata("EF_SPOOLER_PROJECT", project);
	}

	public static Predicate<Spooler> hasMetadata(final String key, final String value) {
		// Spoolers without the key never match. The value comparison is exact and case-sensitive.
		return s -> s.getMetadata(key) != null && s.getMetadata(key).getValue().equals(value);
	}

	public static Predicate<Spooler> hasSame(String uri) {
		return s -> s.getURI().equals(uri);
	}

	public static Predicate<Spooler> isVisible() {
		return s -> !s.isHidden();
	}

}
