package com.raldanor.common.license;

import java.util.Arrays;

/**
 * A utility class for blacklisting reserved plugin names.
 *
 * <p>
 * This class provides a method to check if a plugin name is blacklisted. Blacklisted plugin names are reserved.
 */
public final class BlackList {

  /** Private constructor to prevent instantiation. */
  private BlackList() {}

  /** An array containing the names of reserved plugins (blacklisted). */
  private static final String[] RESERVED_PLUGINS = { "lmstat", "bqueues", "applications", "interactive", "ekminteractive" };

  /**
   * Checks if a given plugin name is blacklisted (reserved), ignoring case.
   *
   * @param pluginName The name of the plugin to check.
   * @return {@code true} if the plugin name is on the blacklist, {@code false} otherwise.
   */
  public static boolean isBlackListed(final String pluginName) {
    // A null name is never reserved. Case is ignored, so "LMSTAT" matches, but the whole name must
    // match, so "lmstat2" does not.
    return pluginName != null && Arrays.stream(RESERVED_PLUGINS).anyMatch(pluginName::equalsIgnoreCase);
  }

}
