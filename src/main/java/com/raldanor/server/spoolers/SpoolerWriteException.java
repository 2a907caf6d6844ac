/*
 * Unchecked exception naming a directory that cannot be written to.
 */
package com.raldanor.server.spoolers;

class SpoolerWriteException extends RuntimeException {

	SpoolerWriteException(String directory) {
		super("Unable to write in [" + directory + "] directory");
	}
}
