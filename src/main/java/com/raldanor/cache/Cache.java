/*
 * Contract for a key-value store where entries can be added, looked up, removed singly, or cleared
 * all at once.
 */
package com.raldanor.cache;

public interface Cache {


  public void add(Object key, Object value);

  public Object get(Object key);

  public void remove(Object key);

  public void clear();
}
