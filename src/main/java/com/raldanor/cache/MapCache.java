/*
 * HashMap-backed Cache that rejects null keys with IllegalArgumentException in every operation,
 * and treats adding a null value as removing that key.
 */
package com.raldanor.cache;

import java.util.HashMap;
import java.util.Map;

public class MapCache implements Cache {

  private final Map<Object, Object> cache = new HashMap<Object, Object>();

  @Override
  public final void add(Object key, Object value) {

    if (null == key) {
      throw new IllegalArgumentException("Null key");
    }

    // Storing null deletes the entry, so a later get returns null just as it would for a key never
    // added.
    if (null == value) {
      this.remove(key);
    } else {
      this.cache.put(key, value);
    }

  }

  @Override
  public final void clear() {
    this.cache.clear();
  }

  @Override
  public final Object get(Object key) {

    if (null == key) {
      throw new IllegalArgumentException("Null key");
    }

    return this.cache.get(key);
  }

  @Override
  public final void remove(Object key) {

    if (null == key) {
      throw new IllegalArgumentException("Null key");
    }

    this.cache.remove(key);
  }
}
