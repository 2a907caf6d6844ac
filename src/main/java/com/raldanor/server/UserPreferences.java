/*
 * String key/value preferences that can be read, changed singly or in bulk, and updated.
 */
package com.raldanor.server;

import java.util.Map;

public interface UserPreferences {

  Map<String, String> getAll();

  String get(String key);

  void update(Map<String, String> preferences);

  void put(String key, String value);

  void remove(String key);

  void update();
}
