/*
 * Hands out one FileUserPreferences per username, built on first request and reused afterwards, so
 * all callers for a user share the same in-memory Properties. Each instance reads its file once,
 * when it is built. get, put and remove change only memory, while update writes the whole set back
 * to the file. Every method of an instance is synchronized on that instance.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each user's persistent session variables in a properties file,
 * <code>${EF_DATA_ROOT}/preferences/&lt;username&gt;.properties</code>; changes stay in memory until
 * {@link UserPreferences#update()} saves them.
 */
public class DefaultUserPreferencesManager implements UserPreferencesManager {

  private final Map<String, UserPreferences> preferences = new ConcurrentHashMap<String, UserPreferences>();

  @Override
  public UserPreferences getPreferences(User user) {
    // computeIfAbsent on the concurrent map builds at most one object per username, even when
    // first calls arrive together. The file read happens inside that call.
    return preferences.computeIfAbsent(user.getUsername(), username -> new FileUserPreferences(
        new File(new File(Utils.getEfDataRoot(), "preferences"), username + ".properties")));
  }

  private static Log getLog() {
    return LogFactory.getLog(DefaultUserPreferencesManager.class);
  }

  /**
   * The preferences of one user, read from and saved to its file.
   */
  private static class FileUserPreferences implements UserPreferences {

    private final File file;
    private final Properties properties = new Properties();

    FileUserPreferences(File file) {
      this.file = file;
      // A missing file leaves the properties empty. A read error is logged and keeps whatever was
      // loaded, so the user still gets preferences instead of a failure.
      if (file.isFile()) {
        try (InputStream input = new FileInputStream(file)) {
          properties.load(input);
        } catch (IOException e) {
          getLog().error("Unable to read user preferences (" + file + ")", e);
        }
      }
    }

    @Override
    public synchronized Map<String, String> getAll() {
      // The copy lets callers iterate without holding the lock, and they don't see later changes.
      final Map<String, String> all = new HashMap<String, String>();
      for (String key : properties.stringPropertyNames()) {
        all.put(key, properties.getProperty(key));
      }
      return all;
    }

    @Override
    public synchronized String get(String key) {
      return properties.getProperty(key);
    }

    @Override
    public synchronized void update(Map<String, String> preferences) {
      // Keys absent from the map are kept. Properties rejects nulls, so a null key or value throws
      // NullPointerException before anything is saved.
      properties.putAll(preferences);
      update();
    }

    @Override
    public synchronized void put(String key, String value) {
      // Stays in memory until update() is called.
      properties.setProperty(key, value);
    }

    @Override
    public synchronized void remove(String key) {
      properties.remove(key);
    }

    @Override
    public synchronized void update() {
      // The file is rewritten in full each time. If the directory can't be created, opening the
      // stream fails and the error is logged.
      file.getParentFile().mkdirs();
      try (OutputStream output = new FileOutputStream(file)) {
        properties.store(output, "EF Portal user preferences");
      } catch (IOException e) {
        getLog().error("Unable to save user preferences (" + file + ")", e);
      }
    }
  }
}
