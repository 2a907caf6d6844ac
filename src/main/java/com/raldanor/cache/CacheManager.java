/*
 * Tracks one current Cache that callers can fetch, replace, or detach.
 */
package com.raldanor.cache;

public interface CacheManager {
  public Cache get();

  public void set(Cache cache);

  public void remove(Cache cache);
}
