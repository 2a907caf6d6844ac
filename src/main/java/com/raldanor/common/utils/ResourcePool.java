/*
 * Exposes a resource list and a cursor that balancing policies read and advance; -1 marks that no
 * pick has been made yet.
 */
package com.raldanor.common.utils;

import java.util.List;

/**
 * A list of resources 
 */
public interface ResourcePool {
	public final static int UNINITIALIZED_CURSOR = -1;
	
	public void setCursor(int cursor);
	public int getCursor();
	public int getSize();
	public List<Object> getResourceList();
}
