/*
 * Unchecked exception that carries only a message and is visible within this package.
 */
package com.raldanor.server;

class RaldaNorProcessException extends RuntimeException {

  RaldaNorProcessException(String message) {
    super(message);
  }
}
