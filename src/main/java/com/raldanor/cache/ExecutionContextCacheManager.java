/*
 * Keeps the current Cache as one entry in the object returned by ContextUtils.getContext(), so
 * get, set and remove all read or write that single entry.
 */
package com.raldanor.cache;

import com.raldanor.common.context.ContextUtils;

public class ExecutionContextCacheManager implements CacheManager {

  /**
   * The key is the fully qualified class name plus ".cache_key", e.g.
   * "com.raldanor.cache.ExecutionContextCacheManager.cache_key".
   */
  private static final String CACHE_KEY = String.format("%s.cache_key", ExecutionContextCacheManager.class.getName());

  @Override
  public Cache get() {
    return (Cache) ContextUtils.getContext().get(CACHE_KEY);
  }

  @Override
  public void remove(Cache cache) {
    ContextUtils.getContext().remove(CACHE_KEY);
  }

  @Override
  public final void set(Cache cache) {
    ContextUtils.getContext().put(CACHE_KEY, cache);
  }

}
