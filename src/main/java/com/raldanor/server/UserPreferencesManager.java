/*
 * Supplies the UserPreferences held for a given User.
 */
package com.raldanor.server;

import com.raldanor.common.User;

public interface UserPreferencesManager {

  UserPreferences getPreferences(User user);

}
