package com.raldanor.common.utils;

/**
 * Locates objects by their type.
 */
public interface ServiceLocator {
	/**
	 * Returns the object found for the given type, typed to that class.
	 */
	public <T> T locate(Class<T> type);
	public void init();
}
