/*
 * Two connection kinds, BROWSER and FILE, with no attached data.
 */
package com.raldanor.rest.vdi;

public enum ConnectionType {
	BROWSER, FILE
}
